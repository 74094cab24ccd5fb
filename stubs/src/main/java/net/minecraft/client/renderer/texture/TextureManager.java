// Stand-in for Minecraft's TextureManager, not the game's code: textures by location, a texture for a
// resource being made on first use.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /**
     * register.
     */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    /**
     * getTexture.
     */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, key -> new AbstractTexture() {
            @Override
            public String toString() {
                return key.toString();
            }
        });
    }
}
