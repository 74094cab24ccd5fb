/*
 * Mixin accessor that exposes the private GlyphRenderTypes of a FontTexture, the render types used
 * to draw glyphs from that texture.
 */
package com.calneto.specialeffectstext.mixin;

import net.minecraft.client.gui.font.FontTexture;
import net.minecraft.client.gui.font.GlyphRenderTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FontTexture.class)
public interface FontTextureAccessor {

    @Accessor("renderTypes")
    GlyphRenderTypes specialeffectstext$getRenderTypes();
}
