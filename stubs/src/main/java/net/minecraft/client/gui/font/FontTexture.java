// Stand-in for Minecraft's FontTexture, not the game's code: one atlas page of a font set.
package net.minecraft.client.gui.font;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

public class FontTexture extends AbstractTexture {
    private final GlyphRenderTypes renderTypes;
    private final ResourceLocation name;

    public FontTexture(GlyphRenderTypes renderTypes, ResourceLocation name) {
        this.renderTypes = renderTypes;
        this.name = name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
