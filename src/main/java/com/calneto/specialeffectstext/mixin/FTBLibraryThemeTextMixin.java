/*
 * Hooks FTB Library's Theme line wrapping so that text with effect directives is split by
 * EffectTextRenderer and not by the theme.
 */
package com.calneto.specialeffectstext.mixin;

import com.calneto.specialeffectstext.client.text.EffectTextRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.ftb.mods.ftblibrary.ui.Theme", remap = false)
public abstract class FTBLibraryThemeTextMixin {

    @Inject(
            method = {"listFormattedStringToWidth(Lnet/minecraft/network/chat/FormattedText;I)Ljava/util/List;"},
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void specialeffectstext$splitEffectText(
            FormattedText formattedText,
            int width,
            CallbackInfoReturnable<List<FormattedText>> cir
    ) {
        // Only text carrying an effect directive is taken over. Setting the return value cancels
        // the original method at its head. All other text falls through to the theme's own
        // splitting.
        if (EffectTextRenderer.hasEffectDirective(formattedText)) {
            cir.setReturnValue(EffectTextRenderer.splitEffectFormattedText(
                    Minecraft.m_91087_().f_91062_,
                    formattedText,
                    width
            ));
        }
    }
}
