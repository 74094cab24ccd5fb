/*
 * Declares the Forge mod entry class and the mod id that the other classes register under.
 */
package com.calneto.specialeffectstext;

import net.minecraftforge.fml.common.Mod;

@Mod(SpecialEffectsText.MOD_ID)
public final class SpecialEffectsText {
    public static final String MOD_ID = "special_effects_text";
}
