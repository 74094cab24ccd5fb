// Stand-in for Minecraft's client, not the game's code: one instance holding the Font, the texture
// manager, a resource manager over the class path's assets/ and the current level.
package net.minecraft.client;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font f_91062_;
    /**
     * The current level; null until a level is joined.
     */
    public ClientLevel f_91073_;
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = location -> Optional.ofNullable(Minecraft.class.getClassLoader()
            .getResource("assets/" + location.namespace() + "/" + location.path())).map(Resource::new);

    private Minecraft() {
        f_91062_ = new Font(textureManager);
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }
}
