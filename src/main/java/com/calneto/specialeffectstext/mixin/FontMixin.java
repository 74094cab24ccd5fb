/*
 * Sends Font's text drawing, width measuring and line splitting to EffectTextRenderer by injecting
 * at the head of each target method, passing the Font instance and the original arguments. For the
 * methods that return an int, any result other than Integer.MIN_VALUE becomes the return value,
 * which in Mixin also cancels the call, so the game's body never runs; MIN_VALUE lets the game's
 * method continue unchanged. The outline draw returns nothing, so it is cancelled outright, and
 * splitting is decided beforehand by hasEffectDirective. The injections share no state and depend
 * on no order of calls.
 */
package com.calneto.specialeffectstext.mixin;

import com.calneto.specialeffectstext.client.text.EffectTextRenderer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands Font's draw, width and split calls to EffectTextRenderer; where it returns NOT_HANDLED
 * (Integer.MIN_VALUE), the game's own method runs.
 */
@Mixin(Font.class)
public abstract class FontMixin {

    /**
     * The String draw. HEAD with cancellable = true lets the renderer answer before any of the
     * game's work, and remap = false keeps the target name as written.
     */
    @Inject(method = "m_272078_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$drawString(String text, float x, float y, int color, boolean dropShadow,
                                               Matrix4f matrix, MultiBufferSource buffer, Font.DisplayMode mode,
                                               int backgroundColor, int lightInt, boolean bidirectional,
                                               CallbackInfoReturnable<Integer> cir) {
        // The double cast passes the Font this mixin is applied to; the mixin class itself is not
        // a Font at compile time.
        specialeffectstext$returnHandled(EffectTextRenderer.renderString((Font) (Object) this, text, x, y, color,
                dropShadow, matrix, buffer, mode, backgroundColor, lightInt, bidirectional), cir);
    }

    /**
     * The Component draw has no bidirectional flag, so renderComponent gets one argument fewer
     * than renderString.
     */
    @Inject(method = "m_272077_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$drawComponent(Component component, float x, float y, int color, boolean dropShadow,
                                                  Matrix4f matrix, MultiBufferSource buffer, Font.DisplayMode mode,
                                                  int backgroundColor, int lightInt,
                                                  CallbackInfoReturnable<Integer> cir) {
        specialeffectstext$returnHandled(EffectTextRenderer.renderComponent((Font) (Object) this, component, x, y,
                color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt), cir);
    }

    /**
     * The FormattedCharSequence draw, the same type that the split below returns.
     */
    @Inject(method = "m_272191_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$drawSequence(FormattedCharSequence sequence, float x, float y, int color,
                                                 boolean dropShadow, Matrix4f matrix, MultiBufferSource buffer,
                                                 Font.DisplayMode mode, int backgroundColor, int lightInt,
                                                 CallbackInfoReturnable<Integer> cir) {
        specialeffectstext$returnHandled(EffectTextRenderer.renderSequence((Font) (Object) this, sequence, x, y,
                color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt), cir);
    }

    /**
     * This draw takes the background colour before the matrix and returns void, hence
     * CallbackInfo. It calls the shorter renderSequence overload, which takes both colours but no
     * shadow flag or display mode.
     */
    @Inject(method = "m_168645_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$drawOutline(FormattedCharSequence sequence, float x, float y, int color,
                                                int backgroundColor, Matrix4f matrix, MultiBufferSource buffer,
                                                int lightInt, CallbackInfo ci) {
        // The effect text is drawn in place of the game's eight-way outline.
        if (EffectTextRenderer.renderSequence((Font) (Object) this, sequence, x, y, color, backgroundColor,
                matrix, buffer, lightInt) != Integer.MIN_VALUE) {
            // Cancelling skips the game's outline; without it, the outline would be drawn as well
            // as the effect glyphs.
            ci.cancel();
        }
    }

    /**
     * The three width methods, for String, FormattedText and FormattedCharSequence, follow the
     * same not-handled rule as the draws.
     */
    @Inject(method = "m_92895_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$widthString(String text, CallbackInfoReturnable<Integer> cir) {
        specialeffectstext$returnHandled(EffectTextRenderer.widthString((Font) (Object) this, text), cir);
    }

    @Inject(method = "m_92852_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$widthFormattedText(FormattedText text, CallbackInfoReturnable<Integer> cir) {
        specialeffectstext$returnHandled(EffectTextRenderer.widthFormattedText((Font) (Object) this, text), cir);
    }

    @Inject(method = "m_92724_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$widthSequence(FormattedCharSequence sequence, CallbackInfoReturnable<Integer> cir) {
        specialeffectstext$returnHandled(EffectTextRenderer.widthSequence((Font) (Object) this, sequence), cir);
    }

    /**
     * There is no not-handled value here: the choice is made by hasEffectDirective before
     * splitEffectText runs.
     */
    @Inject(method = "m_92923_", at = @At("HEAD"), cancellable = true, remap = false)
    private void specialeffectstext$split(FormattedText text, int width,
                                          CallbackInfoReturnable<List<FormattedCharSequence>> cir) {
        // Only text with a directive is split by visible characters; other text takes the game's split.
        if (EffectTextRenderer.hasEffectDirective(text)) {
            // setReturnValue cancels the game's split, so the list from splitEffectText is
            // returned as it is.
            cir.setReturnValue(EffectTextRenderer.splitEffectText((Font) (Object) this, text, width));
        }
    }

    @Unique
    private static void specialeffectstext$returnHandled(int result, CallbackInfoReturnable<Integer> cir) {
        // Any other value, zero included, replaces the game's return value.
        if (result != Integer.MIN_VALUE) {
            cir.setReturnValue(result);
        }
    }
}
