/*
 * Mixin invoker that exposes Font's private getFontSet method, so code can obtain the FontSet that
 * the font uses for a given ResourceLocation name.
 */
package com.calneto.specialeffectstext.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Font.class)
public interface FontAccessor {

    @Invoker("getFontSet")
    FontSet specialeffectstext$getFontSet(ResourceLocation name);
}
