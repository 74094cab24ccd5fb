/*
 * Mixin accessor that exposes private fields of BakedGlyph to this mod: its render types, texture
 * coordinates u0, u1, v0 and v1, and the glyph quad edges.
 */
package com.calneto.specialeffectstext.mixin;

import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BakedGlyph.class)
public interface BakedGlyphAccessor {

    @Accessor("renderTypes")
    GlyphRenderTypes specialeffectstext$getRenderTypes();

    @Accessor("u0")
    float specialeffectstext$getU0();

    @Accessor("u1")
    float specialeffectstext$getU1();

    @Accessor("v0")
    float specialeffectstext$getV0();

    @Accessor("v1")
    float specialeffectstext$getV1();

    /**
     * These four edges give the glyph's quad bounds, relative to where the glyph is drawn.
     */
    @Accessor("left")
    float specialeffectstext$getLeft();

    @Accessor("right")
    float specialeffectstext$getRight();

    @Accessor("up")
    float specialeffectstext$getUp();

    @Accessor("down")
    float specialeffectstext$getDown();
}
