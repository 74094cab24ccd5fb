/*
 * Mixin accessor that exposes FontSet's private name and its list of FontTexture instances. This
 * lets the mod identify a font set and reach the textures that hold its glyphs.
 */
package com.calneto.specialeffectstext.mixin;

import java.util.List;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.FontTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FontSet.class)
public interface FontSetAccessor {

    @Accessor("name")
    ResourceLocation specialeffectstext$getName();

    @Accessor("textures")
    List<FontTexture> specialeffectstext$getTextures();
}
