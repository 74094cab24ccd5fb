/*
 * Draws and measures text that carries inline effect directives, which give glyphs a vertical
 * wave, a rotation, a colour gradient or a tiled background texture. A directive is a §{...}
 * marker anywhere in the text; at the very start it may also be a bare or brace-wrapped key=value
 * body. Each entry point parses the raw string into logical glyphs tagged with the effects in
 * force and collects the styled visual glyphs the game would produce, then pairs the two lists
 * index by index. When counts or code points disagree it retries with the directive-free text in
 * an empty style, and returns NOT_HANDLED if that also fails, leaving the caller to its own path.
 * A thread-local flag marks a running pass, a shared map keeps one animation clock per raw text,
 * and a concurrent map caches background texture sizes. The line-split helpers wrap each split
 * line in a sequence that carries its own slice of the parse, so later draws and measures reuse
 * that slice without parsing again.
 */
package com.calneto.specialeffectstext.client.text;

import com.calneto.specialeffectstext.mixin.BakedGlyphAccessor;
import com.calneto.specialeffectstext.mixin.FontAccessor;
import com.calneto.specialeffectstext.mixin.FontSetAccessor;
import com.calneto.specialeffectstext.mixin.FontTextureAccessor;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.FontTexture;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix4f;

public final class EffectTextRenderer {
    /**
     * Section sign that starts both the legacy two-char format codes and the canonical §{...}
     * directive markers.
     */
    private static final char FORMAT_CHAR = '\u00a7';
    /**
     * Sentinel that every public entry point returns when it declines, so the caller uses its own
     * drawing or measuring; render and measure also return it internally to trigger the retry.
     */
    private static final int NOT_HANDLED = Integer.MIN_VALUE;
    /**
     * Tolerance below which angles, texture sizes, alpha, range widths and remaining tile extents
     * count as zero.
     */
    private static final double EPSILON = 1.0E-7D;
    private static final double FULL_TURN = 360.0D;
    /**
     * A text not drawn for longer than this restarts its animation at time zero, and the periodic
     * sweep in animationTime drops its state.
     */
    private static final long ANIMATION_RESET_AFTER_MILLIS = 500L;
    /**
     * Per-thread re-entry guard; it is true only while render or measure is running on this
     * thread.
     */
    private static final ThreadLocal<Boolean> RENDERING = ThreadLocal.withInitial(() -> false);
    /**
     * Caches each background location's pixel size; a failed load is stored as INVALID, so the
     * same location is not read again.
     */
    private static final Map<ResourceLocation, TextureInfo> TEXTURES = new ConcurrentHashMap<>();
    /**
     * One animation clock per raw text string, so identical strings drawn at once share one clock.
     */
    private static final Map<String, AnimationState> ANIMATION_STATES = new HashMap<>();
    /**
     * Time of the last sweep of ANIMATION_STATES; it starts at zero, so the first call always
     * sweeps.
     */
    private static long lastAnimationCleanupMillis;
    /**
     * While this is null, drawTexturedGlyph declines, so every background effect falls back to the
     * plain glyph draw.
     */
    private static ShaderInstance texturedGlyphShader;

    private EffectTextRenderer() {
    }

    /**
     * Lets outside code tell that a glyph draw or width query comes from inside this class's own
     * per-glyph loop.
     */
    public static boolean isRendering() {
        return Boolean.TRUE.equals(RENDERING.get());
    }

    /**
     * The shader must declare the FontSampler and BackgroundSampler samplers that
     * drawTexturedGlyph binds before each textured glyph.
     */
    public static void setTexturedGlyphShader(ShaderInstance shader) {
        texturedGlyphShader = shader;
    }

    /**
     * Draws text containing at least one directive and returns its right edge, otherwise
     * NOT_HANDLED. Visual glyphs come from the directive-free text as the game visits a String, so
     * a § code gives its style and no glyph. If those cannot be aligned with the parse, every char
     * is drawn with an empty style instead.
     */
    public static int renderString(Font font, String text, float x, float y,
                                   int color, boolean dropShadow, Matrix4f matrix,
                                   MultiBufferSource buffer, Font.DisplayMode mode,
                                   int backgroundColor, int lightInt, boolean reverse) {
        // Returning NOT_HANDLED during a pass keeps the per-glyph font calls made by render and
        // measure from being parsed again here.
        if (isRendering() || text == null) {
            return NOT_HANDLED;
        }
        ParsedText parsed = parse(text);
        // Text with no recognised directive is left wholly to the caller, including its § codes.
        if (!parsed.hasDirective()) {
            return NOT_HANDLED;
        }
        // parse leaves no logical glyph for a § code pair, so this first pairing lines up only
        // when the visual list also has no glyph for those pairs.
        int result = render(font, parsed, collect(sink -> StringDecomposer.m_14346_(parsed.vanillaText(), Style.f_131099_, sink)),
                x, y, color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt);
        // The retry pairs the same parse with glyphs built from the directive-free text in an
        // empty style; if its counts or code points still differ, NOT_HANDLED reaches the caller.
        return result == NOT_HANDLED ? render(font, parsed, collect(FormattedCharSequence.m_13714_(parsed.vanillaText(), Style.f_131099_)), x, y,
                color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt) : result;
    }

    public static int renderComponent(Font font, Component component, float x, float y,
                                      int color, boolean dropShadow, Matrix4f matrix,
                                      MultiBufferSource buffer, Font.DisplayMode mode,
                                      int backgroundColor, int lightInt) {
        if (isRendering() || component == null) {
            return NOT_HANDLED;
        }
        // getString flattens the component, so the parse sees plain text; styles come back only
        // through the visual glyphs collected next.
        ParsedText parsed = parse(component.getString());
        if (!parsed.hasDirective()) {
            return NOT_HANDLED;
        }
        // Directive text still present in the component's own glyph stream is removed here, so the
        // remaining glyphs line up one to one with the parsed glyphs.
        List<VisualGlyph> visual = stripRecoveredControlGlyphs(collect(component.m_7532_()));
        int result = render(font, parsed, visual, x, y, color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt);
        return result == NOT_HANDLED ? render(font, parsed, collect(FormattedCharSequence.m_13714_(parsed.vanillaText(), Style.f_131099_)),
                x, y, color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt) : result;
    }

    public static int renderSequence(Font font, FormattedCharSequence sequence, float x, float y,
                                     int color, boolean dropShadow, Matrix4f matrix,
                                     MultiBufferSource buffer, Font.DisplayMode mode,
                                     int backgroundColor, int lightInt) {
        if (isRendering() || sequence == null) {
            return NOT_HANDLED;
        }
        // A line made by wrapSplitLines already carries its paired parse and visual glyphs, so
        // nothing is parsed again and no retry is attempted.
        if (sequence instanceof EffectLineSequence effectLine) {
            return render(font, effectLine.parsed(), effectLine.visual(), x, y, color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt);
        }
        // A bare sequence has no string form, so its code points are joined into text and any
        // directive that survived as plain characters is rewritten into §{...} form before
        // parsing.
        List<VisualGlyph> visual = collect(sequence);
        String raw = visualText(visual);
        ParsedText parsed = parse(recoverSequenceDirectives(raw));
        if (!parsed.hasDirective()) {
            return NOT_HANDLED;
        }
        // The same marker text is then dropped from the visual list, so its indices match the
        // parsed glyphs.
        visual = stripRecoveredControlGlyphs(visual);
        int result = render(font, parsed, visual, x, y, color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt);
        return result == NOT_HANDLED ? render(font, parsed, collect(FormattedCharSequence.m_13714_(parsed.vanillaText(), Style.f_131099_)),
                x, y, color, dropShadow, matrix, buffer, mode, backgroundColor, lightInt) : result;
    }

    /**
     * Convenience overload with no drop shadow and the NORMAL display mode.
     */
    public static int renderSequence(Font font, FormattedCharSequence sequence, float x, float y,
                                     int color, int backgroundColor, Matrix4f matrix,
                                     MultiBufferSource buffer, int lightInt) {
        return renderSequence(font, sequence, x, y, color, false, matrix,
                buffer, Font.DisplayMode.NORMAL, backgroundColor, lightInt);
    }

    /**
     * Width counterpart of renderString, with the same two attempts and the same NOT_HANDLED
     * rules.
     */
    public static int widthString(Font font, String text) {
        if (isRendering() || text == null) {
            return NOT_HANDLED;
        }
        ParsedText parsed = parse(text);
        if (!parsed.hasDirective()) {
            return NOT_HANDLED;
        }
        int result = measure(font, parsed, collect(sink -> StringDecomposer.m_14346_(parsed.vanillaText(), Style.f_131099_, sink)));
        return result == NOT_HANDLED ? measure(font, parsed, collect(FormattedCharSequence.m_13714_(parsed.vanillaText(), Style.f_131099_))) : result;
    }

    public static int widthFormattedText(Font font, FormattedText text) {
        if (isRendering() || text == null) {
            return NOT_HANDLED;
        }
        ParsedText parsed = parse(text.getString());
        if (!parsed.hasDirective()) {
            return NOT_HANDLED;
        }
        // Only a Component supplies styled glyphs; any other FormattedText is measured from its
        // directive-free text in an empty style.
        List<VisualGlyph> visual = text instanceof Component component
                ? stripRecoveredControlGlyphs(collect(component.m_7532_()))
                : collect(FormattedCharSequence.m_13714_(parsed.vanillaText(), Style.f_131099_));
        int result = measure(font, parsed, visual);
        return result == NOT_HANDLED ? measure(font, parsed, collect(FormattedCharSequence.m_13714_(parsed.vanillaText(), Style.f_131099_))) : result;
    }

    public static int widthSequence(Font font, FormattedCharSequence sequence) {
        if (isRendering() || sequence == null) {
            return NOT_HANDLED;
        }
        // A split line is measured with its stored slice, so its width matches what render draws
        // for it.
        if (sequence instanceof EffectLineSequence effectLine) {
            return measure(font, effectLine.parsed(), effectLine.visual());
        }
        List<VisualGlyph> visual = collect(sequence);
        String raw = visualText(visual);
        ParsedText parsed = parse(recoverSequenceDirectives(raw));
        if (!parsed.hasDirective()) {
            return NOT_HANDLED;
        }
        visual = stripRecoveredControlGlyphs(visual);
        int result = measure(font, parsed, visual);
        return result == NOT_HANDLED ? measure(font, parsed,
                collect(FormattedCharSequence.m_13714_(parsed.vanillaText(), Style.f_131099_))) : result;
    }

    /**
     * Walks the logical and visual lists in step and draws one glyph at a time, each with its own
     * matrix so it can move and turn alone. Layout uses only the unrotated advances, so effects
     * never change spacing. The result is the rounded rightmost x reached on any line; for
     * example, x = 10 with two glyphs of advance 6 gives 22. A length mismatch returns NOT_HANDLED
     * before anything is drawn.
     */
    private static int render(Font font, ParsedText parsed, List<VisualGlyph> visual,
                              float x, float y, int color, boolean dropShadow,
                              Matrix4f matrix, MultiBufferSource buffer,
                              Font.DisplayMode mode, int backgroundColor, int lightInt) {
        if (parsed.glyphs().size() != visual.size()) {
            return NOT_HANDLED;
        }
        // The flag is set before any font call and cleared in finally, so early returns and
        // exceptions also clear it.
        RENDERING.set(true);
        try {
            float cursorX = x;
            float cursorY = y;
            float lineRight = x;
            // The offset starts at the line's position in the whole text, which is nonzero for
            // later split lines, so waves and gradients carry on across wrapped lines; after an
            // explicit newline it restarts at zero.
            int lineOffset = parsed.characterOffset();
            // Held at 1 or more so the wave scale and the rotation centre never collapse to zero.
            float lineHeight = Math.max(1.0f, font.f_92714_);
            // One time value is read for the whole draw, so all glyphs of this text animate in
            // step.
            double time = animationTime(parsed.animationKey());
            for (int index = 0; index < parsed.glyphs().size(); index++) {
                LogicalGlyph logical = parsed.glyphs().get(index);
                VisualGlyph renderedGlyph = visual.get(index);
                if (logical.codePoint() != renderedGlyph.codePoint()) {
                    return NOT_HANDLED;
                }
                // A newline draws nothing: it records the line's right edge, returns the cursor to
                // x and moves down one line height.
                if (logical.codePoint() == '\n') {
                    lineRight = Math.max(lineRight, cursorX);
                    cursorX = x;
                    cursorY += lineHeight;
                    lineOffset = 0;
                    continue;
                }

                // Measured with the glyph's own style, so styled widths match the game's layout of
                // the same text.
                int advance = glyphWidth(font, renderedGlyph);
                float baseY = cursorY;
                ActiveEffects effects = logical.effects();

                double characterOffset = lineOffset;
                // The wave is given in line heights: y = 0.5 with a line height of 9 moves the
                // glyph 4.5 units toward smaller y.
                double vertical = evaluateVertical(effects.wave(), characterOffset, time, lineHeight);
                baseY -= (float) vertical;

                double angle = evaluateAngle(effects.rotation(), characterOffset, time);
                // The glyph turns about the centre of a box whose width is at least the line
                // height; for example, advance 6, line height 9 and cursor 10 put the centre at x
                // = 14.5, 4.5 below baseY.
                float centerX = cursorX + Math.max(advance, lineHeight) * 0.5f;
                float centerY = baseY + lineHeight * 0.5f;
                Matrix4f glyphMatrix = transformedMatrix(matrix, centerX, centerY, angle);
                int gradientColor = color;
                Style style = renderedGlyph.style();
                boolean textureHandled = false;
                // A background texture takes precedence over a colour gradient
                if (effects.background() == null && effects.gradient() != null) {
                    // The gradient colour is opaque, only its RGB goes into the style, and the
                    // full value also becomes the draw colour.
                    gradientColor = gradientColor(effects.gradient(), characterOffset, lineOffset, time, color);
                    style = style.m_131148_(TextColor.m_131266_(gradientColor & 0x00FFFFFF));
                }
                if (effects.background() != null) {
                    textureHandled = drawTexturedGlyph(font, renderedGlyph, effects.background(),
                            cursorX, baseY, characterOffset, time, glyphMatrix, color);
                }
                // When the textured draw declines, the glyph is drawn normally. That happens with
                // no shader, an unloadable texture or non-finite a or b. With a background active,
                // gradientColor is still the caller's colour.
                if (!textureHandled) {
                    // Each glyph is drawn alone as a one-char sequence at the cursor with its
                    // transformed matrix; because RENDERING is set, any re-entry into this class
                    // from that call declines.
                    String glyphText = new String(Character.toChars(renderedGlyph.codePoint()));
                    font.m_272191_(FormattedCharSequence.m_13714_(glyphText, style), cursorX, baseY, gradientColor,
                            dropShadow, glyphMatrix, buffer, mode, backgroundColor, lightInt);
                }
                // The cursor advances by the unrotated advance, so neither rotation nor wave moves
                // the next glyph.
                cursorX += advance;
                lineOffset++;
            }
            // Covers the last line, which has no newline to record its right edge.
            lineRight = Math.max(lineRight, cursorX);
            return Math.round(lineRight);
        } finally {
            RENDERING.set(false);
        }
    }

    /**
     * Returns the widest line as the sum of its glyph advances; effects never change the width.
     * For example, "ab\ncde" with advance 6 per glyph gives lines of 12 and 18, so the result is
     * 18. The guard is set as in render, so a nested width query that reaches this class declines.
     */
    private static int measure(Font font, ParsedText parsed, List<VisualGlyph> visual) {
        if (parsed.glyphs().size() != visual.size()) {
            return NOT_HANDLED;
        }
        RENDERING.set(true);
        try {
            int currentWidth = 0;
            int maxWidth = 0;
            for (int index = 0; index < parsed.glyphs().size(); index++) {
                LogicalGlyph logical = parsed.glyphs().get(index);
                VisualGlyph renderedGlyph = visual.get(index);
                if (logical.codePoint() != renderedGlyph.codePoint()) {
                    return NOT_HANDLED;
                }
                if (logical.codePoint() == '\n') {
                    maxWidth = Math.max(maxWidth, currentWidth);
                    currentWidth = 0;
                    continue;
                }
                currentWidth += glyphWidth(font, renderedGlyph);
            }
            return Math.max(maxWidth, currentWidth);
        } finally {
            RENDERING.set(false);
        }
    }

    /**
     * Measures one code point in its own style, in the same way render advances the cursor.
     */
    private static int glyphWidth(Font font, VisualGlyph glyph) {
        return font.m_92724_(FormattedCharSequence.m_13714_(new String(Character.toChars(glyph.codePoint())), glyph.style()));
    }

    /**
     * Samples the wave expression at the glyph's animated x and scales the result by the line
     * height; a non-finite sample or result gives no offset. For example, y = log(x) at x = 0
     * gives negative infinity, so the glyph stays on its line.
     */
    private static double evaluateVertical(WaveEffect effect, double characterOffset, double time, double lineHeight) {
        if (effect == null) {
            return 0.0D;
        }
        double sample = animatedX(effect.start(), effect.speed(), characterOffset, time, effect.range());
        if (!Double.isFinite(sample)) {
            return 0.0D;
        }
        double value = effect.expression().eval(sample);
        return Double.isFinite(value) ? value * lineHeight : 0.0D;
    }

    /**
     * Returns the rotation in degrees, folded into the range [0, 360); a non-finite sample or
     * result gives no rotation. For example, −30 becomes 330 and 725 becomes 5.
     */
    private static double evaluateAngle(RotationEffect effect, double characterOffset, double time) {
        if (effect == null) {
            return 0.0D;
        }
        double sample = animatedX(effect.start(), effect.speed(), characterOffset, time, effect.range());
        if (!Double.isFinite(sample)) {
            return 0.0D;
        }
        double degrees = effect.expression().eval(sample);
        if (!Double.isFinite(degrees)) {
            return 0.0D;
        }
        degrees %= FULL_TURN;
        return degrees < 0.0D ? degrees + FULL_TURN : degrees;
    }

    /**
     * Shared by wave, rotation and background: start + glyph offset + speed × ticks, wrapped into
     * the range if one is set. For example, start 0, offset 3, speed 2 and 10 ticks give 23, and a
     * range of [0, 10] folds that to 3.
     */
    private static double animatedX(double start, double speed, double characterOffset, double time, Range range) {
        double value = start + characterOffset + speed * time;
        return range == null ? value : range.wrap(value);
    }

    /**
     * Each glyph moves the phase by 1/n of a cycle for n colours, so neighbouring glyphs sit one
     * colour apart, and speed 1 moves one full cycle every 20 ticks. The last colour blends back
     * into the first. For example, with 3 colours, speed 0 and index 4, the phase is 1.333, its
     * fraction is 0.333, scaled 1.0 gives colour 1 with t = 0. The alpha is always forced to
     * opaque.
     */
    private static int gradientColor(GradientEffect effect, double characterOffset, int index, double time, int fallback) {
        int[] colors = effect.colors();
        if (colors.length == 0) {
            return fallback;
        }
        // The time is in ticks, so dividing by 20 makes speed the number of full cycles per 20
        // ticks.
        double phase = index / Math.max(1.0D, colors.length) + time * effect.speed() / 20.0D;
        phase -= Math.floor(phase);
        double scaled = phase * colors.length;
        int start = (int) Math.floor(scaled) % colors.length;
        int end = (start + 1) % colors.length;
        double t = scaled - Math.floor(scaled);
        return interpolateColor(colors[start], colors[end], t) | 0xFF000000;
    }

    /**
     * Blends each RGB channel linearly and rounds it; the alpha byte is dropped. For example, red
     * 0xFF0000 to blue 0x0000FF at t = 0.5 gives 0x800080.
     */
    private static int interpolateColor(int start, int end, double t) {
        int r = (int) Math.round(((start >> 16) & 0xFF) + (((end >> 16) & 0xFF) - ((start >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((start >> 8) & 0xFF) + (((end >> 8) & 0xFF) - ((start >> 8) & 0xFF)) * t);
        int b = (int) Math.round((start & 0xFF) + ((end & 0xFF) - (start & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    // Ticks since this text was first seen; restarts when the level changes or the text was not drawn recently
    private static double animationTime(String key) {
        // The time is in ticks of 50 ms. A new state is created when none exists, when the level
        // reference differs (a change to or from no level included), or after a gap of more than
        // 500 ms. Otherwise only the last-seen time moves. For example, a text drawn every frame
        // for 3 s returns 60.
        Minecraft client = Minecraft.m_91087_();
        long nowMillis = Util.m_137550_();
        double now = nowMillis / 50.0D;
        AnimationState state = ANIMATION_STATES.get(key);
        if (state == null || state.level != client.f_91073_ || nowMillis - state.lastSeenMillis > ANIMATION_RESET_AFTER_MILLIS) {
            state = new AnimationState(client.f_91073_, now, nowMillis);
            ANIMATION_STATES.put(key, state);
        } else {
            state.lastSeenMillis = nowMillis;
        }
        // At most once every 5 s, states not seen within the reset window are removed, which keeps
        // the map from growing with strings that are no longer drawn.
        if (nowMillis - lastAnimationCleanupMillis > 5000L) {
            lastAnimationCleanupMillis = nowMillis;
            ANIMATION_STATES.entrySet().removeIf(entry -> nowMillis - entry.getValue().lastSeenMillis > ANIMATION_RESET_AFTER_MILLIS);
        }
        return now - state.startTime;
    }

    /**
     * Always returns a copy, so the caller's matrix is never changed. It moves to the centre,
     * turns about the Z axis and moves back, so the glyph spins in place; angles within EPSILON
     * skip the rotation.
     */
    private static Matrix4f transformedMatrix(Matrix4f matrix, float centerX, float centerY, double angle) {
        Matrix4f result = new Matrix4f(matrix);
        if (Math.abs(angle) > EPSILON) {
            result.translate(centerX, centerY, 0.0f)
                    .rotateZ((float) Math.toRadians(angle))
                    .translate(-centerX, -centerY, 0.0f);
        }
        return result;
    }

    /**
     * Draws the glyph shape filled with a window of the background texture. a and b give the
     * window's top-left in texture pixels, and size is its side in pixels mapped across the glyph
     * quad; each glyph samples a and b at its own animated x, so the window shifts along the text.
     * Every check comes before any render state changes, and returning false makes render draw the
     * glyph normally.
     */
    private static boolean drawTexturedGlyph(Font font, VisualGlyph renderedGlyph, BackgroundEffect effect,
                                             float x, float y, double characterOffset, double time,
                                             Matrix4f matrix, int color) {
        ShaderInstance shader = texturedGlyphShader;
        if (shader == null) {
            return false;
        }
        double sample = animatedX(effect.start(), effect.speed(), characterOffset, time, effect.range());
        double a = effect.a().eval(sample);
        double b = effect.b().eval(sample);
        if (!Double.isFinite(sample) || !Double.isFinite(a) || !Double.isFinite(b)) {
            return false;
        }

        // Only the first load result per location is kept, valid or not.
        TextureInfo texture = TEXTURES.computeIfAbsent(effect.background(), EffectTextRenderer::loadTexture);
        if (!texture.valid()) {
            return false;
        }
        // The glyph's baked data and its atlas texture are needed because the quad carries the
        // glyph's atlas UVs and the atlas is bound as FontSampler.
        FontAtlasGlyph atlasGlyph = findFontGlyph(font, renderedGlyph);
        if (atlasGlyph == null) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        // Both textures are looked up by location, and either lookup returning null declines the
        // draw.
        AbstractTexture fontTexture = client.m_91097_().m_118506_(atlasGlyph.textureLocation());
        AbstractTexture backgroundTexture = client.m_91097_().m_118506_(effect.background());
        if (fontTexture == null || backgroundTexture == null) {
            return false;
        }
        double size = effect.size();
        if (!Double.isFinite(size) || size <= EPSILON) {
            return false;
        }
        // Alpha comes from the caller's colour. As in the plain draw, a colour with no alpha byte,
        // such as 0xFFFFFF, counts as opaque.
        float alpha = ((((color & 0xFC000000) == 0 ? color | 0xFF000000 : color) >>> 24) & 0xFF) / 255.0f;
        if (alpha <= EPSILON) {
            return false;
        }

        // Depth writing is off for this draw and switched back on after the upload.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        // The samplers are bound on this shader instance, and the supplier then hands over that
        // same instance.
        shader.m_173350_("FontSampler", fontTexture);
        shader.m_173350_("BackgroundSampler", backgroundTexture);
        RenderSystem.setShader(() -> shader);

        // Each textured glyph fills its own quad batch and uploads it at once, apart from the
        // buffer source used by plain glyphs.
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85821_);
        appendWrappedGlyphTexture(builder, matrix, atlasGlyph.glyph(), x, y, a, b, size,
                texture.width(), texture.height(), alpha, renderedGlyph.style().m_131161_());
        // When the style's m_131154_ flag is set, a second copy is added one unit to the right in
        // the same batch.
        if (renderedGlyph.style().m_131154_()) {
            appendWrappedGlyphTexture(builder, matrix, atlasGlyph.glyph(), x + 1.0f, y, a, b, size,
                    texture.width(), texture.height(), alpha, renderedGlyph.style().m_131161_());
        }
        BufferUploader.m_231202_(builder.m_231175_());
        RenderSystem.depthMask(true);
        return true;
    }

    // Finds the baked glyph and the atlas texture of the font set that holds it
    private static FontAtlasGlyph findFontGlyph(Font font, VisualGlyph renderedGlyph) {
        // The match uses the render-types object the glyph shares with one of the set's atlas
        // textures; that texture's list index is appended to the set name with m_266382_ to build
        // its location. Any RuntimeException from the casts or lookups gives null.
        try {
            FontSet set = ((FontAccessor) font).specialeffectstext$getFontSet(renderedGlyph.style().m_131192_());
            BakedGlyph glyph = set.m_95078_(renderedGlyph.codePoint());
            if (glyph == null) {
                return null;
            }
            Object renderTypes = ((BakedGlyphAccessor) glyph).specialeffectstext$getRenderTypes();
            List<FontTexture> textures = ((FontSetAccessor) set).specialeffectstext$getTextures();
            ResourceLocation setName = ((FontSetAccessor) set).specialeffectstext$getName();
            for (int index = 0; index < textures.size(); index++) {
                FontTexture texture = textures.get(index);
                Object textureRenderTypes = ((FontTextureAccessor) texture).specialeffectstext$getRenderTypes();
                // Identity is checked first and equals second.
                if (renderTypes == textureRenderTypes || renderTypes.equals(textureRenderTypes)) {
                    return new FontAtlasGlyph(glyph, setName.m_266382_("/" + index));
                }
            }
        } catch (RuntimeException exception) {
            return null;
        }
        return null;
    }

    /**
     * The image is read only to learn its width and height; try-with-resources closes both the
     * stream and the image. A missing resource, a read failure or a non-positive size gives
     * INVALID, which TEXTURES then keeps.
     */
    private static TextureInfo loadTexture(ResourceLocation location) {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(location);
        if (resource.isEmpty()) {
            return TextureInfo.INVALID;
        }
        try (InputStream input = resource.get().m_215507_();
             NativeImage image = NativeImage.m_85058_(input)) {
            if (image.m_84982_() <= 0 || image.m_85084_() <= 0) {
                return TextureInfo.INVALID;
            }
            return new TextureInfo(image.m_84982_(), image.m_85084_(), true);
        } catch (IOException | RuntimeException exception) {
            return TextureInfo.INVALID;
        }
    }

    // Tiles the background texture over the glyph quad, splitting it where the source region wraps around the texture edge
    private static void appendWrappedGlyphTexture(BufferBuilder builder, Matrix4f matrix, BakedGlyph glyph,
                                                  float x, float y, double sourceX, double sourceY,
                                                  double size, int textureWidth, int textureHeight,
                                                  float alpha, boolean italic) {
        // The quad edges come from the glyph's baked bounds, with both top and bottom shifted up 3
        // units. Italic slants each edge by 1 − 0.25·(edge − y); an edge 3 units below y moves
        // 0.25 to the right.
        BakedGlyphAccessor glyphAccessor = (BakedGlyphAccessor) glyph;
        float top = y + glyphAccessor.specialeffectstext$getUp() - 3.0f;
        float bottom = y + glyphAccessor.specialeffectstext$getDown() - 3.0f;
        float left = x + glyphAccessor.specialeffectstext$getLeft();
        float right = x + glyphAccessor.specialeffectstext$getRight();
        float topOffset = italic ? 1.0f - 0.25f * (top - y) : 0.0f;
        float bottomOffset = italic ? 1.0f - 0.25f * (bottom - y) : 0.0f;
        GlyphPoint topLeft = new GlyphPoint(left + topOffset, top);
        GlyphPoint bottomLeft = new GlyphPoint(left + bottomOffset, bottom);
        GlyphPoint bottomRight = new GlyphPoint(right + bottomOffset, bottom);
        GlyphPoint topRight = new GlyphPoint(right + topOffset, top);

        // In destination space the glyph quad is a square of side size, in texture pixels. Rows
        // are cut where the source region crosses the texture's bottom edge and columns where it
        // crosses the right edge. After the first row or column the source restarts at 0. For
        // example, width 16, a = 12 and size 8 give two columns of 4, from source 12–16 and 0–4,
        // meeting at the glyph's middle.
        double destinationY = 0.0D;
        double remainingHeight = size;
        double currentSourceY = wrap(sourceY, textureHeight);
        int heightGuard = 0;
        // Rows and columns are each capped at 128 pieces.
        while (remainingHeight > EPSILON && heightGuard++ < 128) {
            double bandHeight = Math.min(remainingHeight, textureHeight - currentSourceY);
            double destinationY1 = destinationY + bandHeight;
            double destinationX = 0.0D;
            double remainingWidth = size;
            double currentSourceX = wrap(sourceX, textureWidth);
            int widthGuard = 0;
            while (remainingWidth > EPSILON && widthGuard++ < 128) {
                double drawWidth = Math.min(remainingWidth, textureWidth - currentSourceX);
                double destinationX1 = destinationX + drawWidth;
                // The piece's corners are placed bilinearly inside the glyph quad, which may be
                // slanted, at the piece's fractions of the square.
                GlyphPoint p00 = interpolateGlyph(topLeft, bottomLeft, bottomRight, topRight, destinationX / size, destinationY / size);
                GlyphPoint p10 = interpolateGlyph(topLeft, bottomLeft, bottomRight, topRight, destinationX1 / size, destinationY / size);
                GlyphPoint p11 = interpolateGlyph(topLeft, bottomLeft, bottomRight, topRight, destinationX1 / size, destinationY1 / size);
                GlyphPoint p01 = interpolateGlyph(topLeft, bottomLeft, bottomRight, topRight, destinationX / size, destinationY1 / size);
                // The glyph's atlas UVs are cut at the same fractions, so the glyph shape and the
                // background stay aligned piece by piece.
                float glyphU0 = lerp(glyphAccessor.specialeffectstext$getU0(), glyphAccessor.specialeffectstext$getU1(), (float) (destinationX / size));
                float glyphU1 = lerp(glyphAccessor.specialeffectstext$getU0(), glyphAccessor.specialeffectstext$getU1(), (float) (destinationX1 / size));
                float glyphV0 = lerp(glyphAccessor.specialeffectstext$getV0(), glyphAccessor.specialeffectstext$getV1(), (float) (destinationY / size));
                float glyphV1 = lerp(glyphAccessor.specialeffectstext$getV0(), glyphAccessor.specialeffectstext$getV1(), (float) (destinationY1 / size));
                // Background UVs are the source pixels divided by the texture size, so each stays
                // within [0, 1].
                float u0 = (float) (currentSourceX / textureWidth);
                float v0 = (float) (currentSourceY / textureHeight);
                float u1 = (float) ((currentSourceX + drawWidth) / textureWidth);
                float v1 = (float) ((currentSourceY + bandHeight) / textureHeight);
                addGlyphTextureQuad(builder, matrix, p00, p10, p11, p01,
                        glyphU0, glyphV0, glyphU1, glyphV1, u0, v0, u1, v1, alpha);
                remainingWidth -= drawWidth;
                destinationX = destinationX1;
                // Every later column starts at the texture's left edge, because the first one ran
                // to the right edge.
                currentSourceX = 0.0D;
            }
            remainingHeight -= bandHeight;
            destinationY = destinationY1;
            currentSourceY = 0.0D;
        }
    }

    /**
     * u runs from the left edge to the right and v from the top to the bottom: u = v = 0 gives
     * topLeft and u = v = 1 gives bottomRight.
     */
    private static GlyphPoint interpolateGlyph(GlyphPoint topLeft, GlyphPoint bottomLeft,
                                               GlyphPoint bottomRight, GlyphPoint topRight, double u, double v) {
        float topX = lerp(topLeft.x(), topRight.x(), (float) u);
        float topY = lerp(topLeft.y(), topRight.y(), (float) u);
        float bottomX = lerp(bottomLeft.x(), bottomRight.x(), (float) u);
        float bottomY = lerp(bottomLeft.y(), bottomRight.y(), (float) u);
        return new GlyphPoint(lerp(topX, bottomX, (float) v), lerp(topY, bottomY, (float) v));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Vertices go out in top-left, bottom-left, bottom-right, top-right order, each with the glyph
     * UV and background UV for that corner.
     */
    private static void addGlyphTextureQuad(BufferBuilder builder, Matrix4f matrix,
                                            GlyphPoint p00, GlyphPoint p10,
                                            GlyphPoint p11, GlyphPoint p01,
                                            float glyphU0, float glyphV0, float glyphU1, float glyphV1,
                                            float u0, float v0, float u1, float v1, float alpha) {
        addGlyphVertex(builder, matrix, p00, glyphU0, glyphV0, u0, v0, alpha);
        addGlyphVertex(builder, matrix, p01, glyphU0, glyphV1, u0, v1, alpha);
        addGlyphVertex(builder, matrix, p11, glyphU1, glyphV1, u1, v1, alpha);
        addGlyphVertex(builder, matrix, p10, glyphU1, glyphV0, u1, v0, alpha);
    }

    /**
     * Each vertex carries its position through the matrix, the glyph atlas UV as floats, the
     * encoded background UV as integers, and white with the computed alpha.
     */
    private static void addGlyphVertex(BufferBuilder builder, Matrix4f matrix, GlyphPoint point,
                                       float glyphU, float glyphV, float u, float v, float alpha) {
        builder.m_252986_(matrix, point.x(), point.y(), 0.0f)
                .m_7421_(glyphU, glyphV)
                .m_7120_(encodeTextureCoordinate(u), encodeTextureCoordinate(v))
                .m_6122_(255, 255, 255, Math.round(alpha * 255.0f))
                .m_5752_();
    }

    // Background UVs travel in the integer UV2 attribute, scaled to the short range
    private static int encodeTextureCoordinate(float value) {
        // For example, 0.5 becomes 16384 and 1.0 becomes 32767; values outside [0, 1] are clamped
        // to the ends.
        return Math.max(0, Math.min(Short.MAX_VALUE, Math.round(value * Short.MAX_VALUE)));
    }

    /**
     * Floor-modulo into [0, size): wrap(−3, 16) is 13 and wrap(35, 16) is 3. The final check maps
     * a result that rounds up to exactly size, as a tiny negative input can, to 0.
     */
    private static double wrap(double value, double size) {
        double result = value - Math.floor(value / size) * size;
        return result >= size ? 0.0D : result;
    }

    /**
     * Real n-th root: a negative value is allowed only with an odd whole degree, so radical(−8, 3)
     * is −2 while radical(−8, 2) and any degree near zero give NaN.
     */
    private static double radical(double value, double degree) {
        if (!Double.isFinite(value) || !Double.isFinite(degree) || Math.abs(degree) < EPSILON) {
            return Double.NaN;
        }
        if (value < 0.0D) {
            double rounded = Math.rint(degree);
            if (Math.abs(degree - rounded) > EPSILON || Math.abs(rounded % 2.0D) < EPSILON) {
                return Double.NaN;
            }
            return -Math.pow(-value, 1.0D / degree);
        }
        return Math.pow(value, 1.0D / degree);
    }

    /**
     * Copies every code point and style the sequence emits; the sink always returns true, so
     * iteration never stops early.
     */
    private static List<VisualGlyph> collect(FormattedCharSequence sequence) {
        List<VisualGlyph> result = new ArrayList<>();
        sequence.m_13731_((index, style, codePoint) -> {
            result.add(new VisualGlyph(codePoint, style));
            return true;
        });
        return result;
    }

    private static String visualText(List<VisualGlyph> visual) {
        StringBuilder builder = new StringBuilder();
        for (VisualGlyph glyph : visual) {
            builder.appendCodePoint(glyph.codePoint());
        }
        return builder.toString();
    }

    /**
     * Rebuilds the text from the code points and walks it alongside the glyph list. The text is
     * indexed in chars and the list in code points, and skipCodePoints converts between the two.
     * Recovered directive markers and §-code pairs are dropped and all other glyphs are kept; for
     * example, "§{y=x}hi" keeps only h and i.
     */
    private static List<VisualGlyph> stripRecoveredControlGlyphs(List<VisualGlyph> visual) {
        String raw = visualText(visual);
        List<VisualGlyph> stripped = new ArrayList<>();
        int rawIndex = 0;
        int visualIndex = 0;
        while (rawIndex < raw.length() && visualIndex < visual.size()) {
            Marker marker = readRecoveredDirectiveMarker(raw, rawIndex);
            if (marker != null) {
                int rawLength = marker.endIndex() - rawIndex;
                rawIndex = marker.endIndex();
                visualIndex += skipCodePoints(raw, rawIndex - rawLength, rawLength);
                continue;
            }
            char current = raw.charAt(rawIndex);
            if (current == FORMAT_CHAR && rawIndex + 1 < raw.length() && isLegacyFormatCode(raw.charAt(rawIndex + 1))) {
                rawIndex += 2;
                visualIndex += skipCodePoints(raw, rawIndex - 2, 2);
                continue;
            }
            VisualGlyph glyph = visual.get(visualIndex);
            stripped.add(glyph);
            rawIndex += Character.charCount(glyph.codePoint());
            visualIndex++;
        }
        return stripped;
    }

    // Rewrites directives that survived as plain text back into their canonical marker form
    private static String recoverSequenceDirectives(String raw) {
        StringBuilder recovered = new StringBuilder(raw.length());
        int index = 0;
        while (index < raw.length()) {
            Marker marker = readRecoveredDirectiveMarker(raw, index);
            if (marker != null) {
                recovered.append(FORMAT_CHAR).append('{').append(marker.body()).append('}');
                index = marker.endIndex();
                continue;
            }
            int codePoint = raw.codePointAt(index);
            recovered.appendCodePoint(codePoint);
            index += Character.charCount(codePoint);
        }
        return recovered.toString();
    }

    /**
     * Accepts a marker only if its body yields at least one effect, so ordinary text stays text:
     * "y=2 is the answer" has no closing brace and is not read.
     */
    private static Marker readRecoveredDirectiveMarker(String text, int start) {
        if (!couldStartRecoveredDirective(text, start)) {
            return null;
        }
        // A § not followed by '{' is a legacy code; without this check, readRecoveredMarker would
        // read it as the start of a bare segment.
        if (text.charAt(start) == FORMAT_CHAR && (start + 1 >= text.length() || text.charAt(start + 1) != '{')) {
            return null;
        }
        Marker marker = readRecoveredMarker(text, start);
        if (marker == null) {
            // If a "&&" chain breaks, this still accepts the leading canonical marker alone.
            marker = readMarker(text, start);
        }
        return marker != null && !ActiveEffects.from(parseEffectBody(marker.body())).isEmpty() ? marker : null;
    }

    /**
     * Cheap filter before any scanning: only '{', § or the four keys that each effect requires can
     * start a directive, and the keys are matched in lowercase only.
     */
    private static boolean couldStartRecoveredDirective(String text, int start) {
        if (text == null || start < 0 || start >= text.length()) {
            return false;
        }
        char current = text.charAt(start);
        return current == FORMAT_CHAR || current == '{'
                || startsWith(text, start, "y=")
                || startsWith(text, start, "angle=")
                || startsWith(text, start, "color=")
                || startsWith(text, start, "a=");
    }

    private static boolean startsWith(String text, int start, String prefix) {
        return start + prefix.length() <= text.length() && text.regionMatches(start, prefix, 0, prefix.length());
    }

    /**
     * Counts the code points in a char span, so a surrogate pair counts once; the span is clamped
     * to the text length.
     */
    private static int skipCodePoints(CharSequence text, int start, int charLength) {
        int end = Math.min(text.length(), start + charLength);
        int count = 0;
        int index = start;
        while (index < end) {
            index += Character.charCount(Character.codePointAt(text, index));
            count++;
        }
        return count;
    }

    /**
     * Produces the text minus directive markers, with § codes kept, plus one logical glyph per
     * other code point carrying the effects then in force. A new directive replaces all active
     * effects rather than adding to them, and §r clears them. A §{...} whose body yields no effect
     * stays as literal chars. For example, "§{y=sin(x)}ab§rc" gives "ab§rc", waving a and b but
     * not c.
     */
    private static ParsedText parse(String raw) {
        StringBuilder vanillaText = new StringBuilder(raw.length());
        List<LogicalGlyph> glyphs = new ArrayList<>();
        ActiveEffects active = ActiveEffects.EMPTY;
        boolean hasDirective = false;
        int index = 0;
        while (index < raw.length()) {
            // Bare and brace-wrapped directives are recognised only at the very start of the text.
            if (index == 0) {
                Marker bare = readDirectiveMarker(raw, index);
                if (bare != null) {
                    ActiveEffects definitions = ActiveEffects.from(parseEffectBody(bare.body()));
                    if (!definitions.isEmpty()) {
                        active = definitions;
                        hasDirective = true;
                        index = bare.endIndex();
                        continue;
                    }
                }
            }
            char current = raw.charAt(index);
            if (current == FORMAT_CHAR && index + 1 < raw.length()) {
                char next = raw.charAt(index + 1);
                // The reset code is checked before the general legacy test, which also accepts r,
                // so that it clears the effects as well as passing through.
                if (next == 'r' || next == 'R') {
                    vanillaText.append(FORMAT_CHAR).append(next);
                    active = ActiveEffects.EMPTY;
                    index += 2;
                    continue;
                }
                // Legacy codes stay in the directive-free text for the game to style but get no
                // logical glyph, matching the visual lists that turn them into style.
                if (isLegacyFormatCode(next)) {
                    vanillaText.append(FORMAT_CHAR).append(next);
                    index += 2;
                    continue;
                }
                if (next == '{') {
                    Marker marker = readDirectiveMarker(raw, index);
                    if (marker != null) {
                        ActiveEffects definitions = ActiveEffects.from(parseEffectBody(marker.body()));
                        if (!definitions.isEmpty()) {
                            active = definitions;
                            hasDirective = true;
                            index = marker.endIndex();
                            continue;
                        }
                    }
                }
            }
            int codePoint = raw.codePointAt(index);
            vanillaText.appendCodePoint(codePoint);
            glyphs.add(new LogicalGlyph(codePoint, active));
            index += Character.charCount(codePoint);
        }
        return new ParsedText(vanillaText.toString(), glyphs, hasDirective, raw, 0);
    }

    /**
     * Canonical markers are read anywhere, but the bare form only at index 0, and only when it
     * yields an effect.
     */
    private static Marker readDirectiveMarker(String text, int start) {
        Marker canonical = readMarker(text, start);
        if (canonical != null) {
            return canonical;
        }
        if (start != 0) {
            return null;
        }
        Marker bare = readBareMarker(text);
        return bare == null || ActiveEffects.from(parseEffectBody(bare.body())).isEmpty() ? null : bare;
    }

    private static Marker readBareMarker(String text) {
        return readRecoveredMarker(text, 0);
    }

    // Reads one segment or several joined by "&&", fusing them into a canonical body
    private static Marker readRecoveredMarker(String text, int start) {
        if (text == null || start < 0 || start >= text.length()) {
            return null;
        }
        int segmentStart = text.charAt(start) == '{' ? start + 1 : start;
        Marker first = readRecoveredSegment(text, segmentStart);
        if (first == null) {
            return null;
        }
        int cursor = first.endIndex();
        if (!isFusionSeparator(text, cursor)) {
            return first;
        }
        StringBuilder fused = new StringBuilder();
        appendCanonicalMarker(fused, first.body());
        while (isFusionSeparator(text, cursor)) {
            cursor += 2;
            Marker next = readRecoveredSegment(text, cursor);
            if (next == null) {
                return null;
            }
            appendCanonicalMarker(fused, next.body());
            cursor = next.endIndex();
        }
        if (cursor < text.length() && text.charAt(cursor) == '}') {
            cursor++;
        }
        return new Marker(fused.toString(), cursor);
    }

    /**
     * Maps each split line's glyphs onto the full parse with one cursor that only moves forward,
     * skipping newlines and whitespace the splitter dropped at breaks. Any mismatch returns the
     * original lines untouched. The character offset counts the logical glyphs of earlier lines,
     * so lines "ab" and "cd" start at 0 and 2, and all lines share the full text as animation key.
     */
    public static List<FormattedCharSequence> wrapSplitLines(FormattedText original, List<FormattedCharSequence> splitLines) {
        if (original == null || splitLines == null || splitLines.isEmpty()) {
            return splitLines;
        }
        ParsedText fullText = parse(original.getString());
        if (!fullText.hasDirective()) {
            return splitLines;
        }

        List<FormattedCharSequence> result = new ArrayList<>(splitLines.size());
        int globalIndex = 0;
        int characterOffset = 0;
        for (FormattedCharSequence line : splitLines) {
            List<VisualGlyph> visual = collect(line);
            visual = stripRecoveredControlGlyphs(visual);
            List<LogicalGlyph> logical = new ArrayList<>(visual.size());
            for (VisualGlyph glyph : visual) {
                globalIndex = skipSplitWhitespaceAndNewlines(fullText.glyphs(), globalIndex, glyph.codePoint());
                if (globalIndex >= fullText.glyphs().size() || fullText.glyphs().get(globalIndex).codePoint() != glyph.codePoint()) {
                    return splitLines;
                }
                logical.add(fullText.glyphs().get(globalIndex++));
            }
            // The per-line parse has empty directive-free text because split lines are always
            // drawn from their stored slice and never retried.
            ParsedText lineParsed = new ParsedText("", logical, true, fullText.animationKey(), characterOffset);
            result.add(new EffectLineSequence(line, lineParsed, visual));
            characterOffset += logical.size();
        }
        return result;
    }

    public static boolean hasEffectDirective(FormattedText text) {
        return text != null && parse(text.getString()).hasDirective();
    }

    /**
     * Splits the directive-free view, so marker text takes no width, and then re-attaches the
     * effects; a null font or text gives an empty list.
     */
    public static List<FormattedCharSequence> splitEffectText(Font font, FormattedText text, int maxWidth) {
        if (font == null || text == null) {
            return List.of();
        }
        List<FormattedCharSequence> split = font.m_92923_(new SanitizedFormattedText(text), maxWidth);
        return wrapSplitLines(text, split);
    }

    /**
     * If any line is not an effect line, because mapping failed or the text has no directive, the
     * whole text comes back unsplit as one element; an empty split gives an empty list.
     */
    public static List<FormattedText> splitEffectFormattedText(Font font, FormattedText text, int maxWidth) {
        List<FormattedCharSequence> split = splitEffectText(font, text, maxWidth);
        List<FormattedText> result = new ArrayList<>(split.size());
        for (FormattedCharSequence line : split) {
            if (line instanceof EffectLineSequence effectLine) {
                result.add(effectLine);
            } else {
                return List.of(text);
            }
        }
        return result;
    }

    /**
     * Returns the input unchanged when it has no directive, so § codes and ordinary braces are
     * left alone.
     */
    private static String stripEffectControls(String raw) {
        ParsedText parsed = parse(raw);
        return parsed.hasDirective() ? parsed.vanillaText() : raw;
    }

    // Skips newlines and whitespace the line splitter dropped before the expected code point
    private static int skipSplitWhitespaceAndNewlines(List<LogicalGlyph> glyphs, int index, int targetCodePoint) {
        // Newlines are always skipped. A whitespace glyph is skipped only when the next glyph is
        // the target; for example, in "hello world" split into "hello" and "world", the space
        // before w is passed over. A run of two or more spaces stops at its first space, the next
        // check fails and the caller returns the plain lines.
        while (index < glyphs.size()) {
            int codePoint = glyphs.get(index).codePoint();
            if (codePoint == '\n') {
                index++;
                continue;
            }
            if (!Character.isWhitespace(codePoint)
                    || codePoint == targetCodePoint
                    || index + 1 >= glyphs.size()
                    || glyphs.get(index + 1).codePoint() != targetCodePoint) {
                return index;
            }
            index++;
        }
        return index;
    }

    /**
     * A segment is a canonical §{...} marker, a {...} block, or a bare body ending at the first
     * unmatched '}'.
     */
    private static Marker readRecoveredSegment(String text, int start) {
        if (start >= text.length()) {
            return null;
        }
        if (text.charAt(start) == FORMAT_CHAR && start + 1 < text.length() && text.charAt(start + 1) == '{') {
            return readMarker(text, start);
        }
        if (text.charAt(start) == '{') {
            return readBracedMarker(text, start);
        }
        return readBareSegment(text, start);
    }

    /**
     * Quoted text hides braces, and a quote preceded by a backslash does not close it. With no
     * closing brace the result is null; for example, "y=x}rest" gives the body "y=x", ending at
     * index 4.
     */
    private static Marker readBareSegment(String text, int start) {
        int braces = 0;
        char quote = 0;
        for (int index = start; index < text.length(); index++) {
            char current = text.charAt(index);
            if (quote != 0) {
                if (current == quote && (index == start || text.charAt(index - 1) != '\\')) {
                    quote = 0;
                }
                continue;
            }
            if (current == '\'' || current == '"') {
                quote = current;
            } else if (current == '{') {
                braces++;
            } else if (current == '}') {
                if (braces == 0) {
                    return new Marker(text.substring(start, index), index + 1);
                }
                braces--;
            }
        }
        return null;
    }

    /**
     * Braces balance, and braces inside quotes are ignored: "{a{b}c}x" gives the body "a{b}c",
     * ending at index 7.
     */
    private static Marker readBracedMarker(String text, int start) {
        if (start >= text.length() || text.charAt(start) != '{') {
            return null;
        }
        int depth = 1;
        char quote = 0;
        for (int index = start + 1; index < text.length(); index++) {
            char current = text.charAt(index);
            if (quote != 0) {
                if (current == quote && text.charAt(index - 1) != '\\') {
                    quote = 0;
                }
                continue;
            }
            if (current == '\'' || current == '"') {
                quote = current;
            } else if (current == '{') {
                depth++;
            } else if (current == '}') {
                depth--;
                if (depth == 0) {
                    return new Marker(text.substring(start + 1, index), index + 1);
                }
            }
        }
        return null;
    }

    private static boolean isFusionSeparator(String text, int index) {
        return index + 1 < text.length() && text.charAt(index) == '&' && text.charAt(index + 1) == '&';
    }

    /**
     * Joins canonical markers with "&&", the only separator parseEffectBody accepts between nested
     * markers.
     */
    private static void appendCanonicalMarker(StringBuilder target, String body) {
        if (target.length() > 0) {
            target.append("&&");
        }
        target.append(FORMAT_CHAR).append('{').append(body).append('}');
    }

    /**
     * Returns the body between §{ and its matching '}' plus the index just past it; quotes hide
     * braces, so "§{color=['}']}" keeps the quoted brace in its body. Unclosed markers give null.
     */
    private static Marker readMarker(String text, int start) {
        if (start + 1 >= text.length() || text.charAt(start) != FORMAT_CHAR || text.charAt(start + 1) != '{') {
            return null;
        }
        int depth = 1;
        char quote = 0;
        for (int index = start + 2; index < text.length(); index++) {
            char current = text.charAt(index);
            if (quote != 0) {
                if (current == quote && text.charAt(index - 1) != '\\') {
                    quote = 0;
                }
                continue;
            }
            if (current == '\'' || current == '"') {
                quote = current;
            } else if (current == '{') {
                depth++;
            } else if (current == '}') {
                depth--;
                if (depth == 0) {
                    return new Marker(text.substring(start + 2, index), index + 1);
                }
            }
        }
        return null;
    }

    /**
     * Reads one of two shapes. A chain of canonical markers joined by "&&" is parsed recursively
     * and concatenated, and any malformed piece empties the whole list. Otherwise comma-separated
     * key=value pairs are read at the top level, where parentheses, brackets and quotes protect
     * commas. Keys are lowercased, a later duplicate key wins, and parts with no '=' or an empty
     * key are skipped. speed, start and range are shared by every effect in one body.
     */
    private static List<EffectDefinition> parseEffectBody(String body) {
        String trimmed = body.trim();
        if (trimmed.startsWith(FORMAT_CHAR + "{")) {
            List<EffectDefinition> result = new ArrayList<>();
            int index = 0;
            while (index < trimmed.length()) {
                while (index < trimmed.length() && Character.isWhitespace(trimmed.charAt(index))) {
                    index++;
                }
                Marker nested = readMarker(trimmed, index);
                if (nested == null) {
                    return Collections.emptyList();
                }
                result.addAll(parseEffectBody(nested.body()));
                index = nested.endIndex();
                while (index < trimmed.length() && Character.isWhitespace(trimmed.charAt(index))) {
                    index++;
                }
                if (index == trimmed.length()) {
                    return result;
                }
                if (index + 1 >= trimmed.length() || trimmed.charAt(index) != '&' || trimmed.charAt(index + 1) != '&') {
                    return Collections.emptyList();
                }
                index += 2;
            }
            return result;
        }
        Map<String, String> values = new HashMap<>();
        // For example, "y=sin(x)*0.2, speed=0.5" gives a wave with speed 0.5, start 0 and no
        // range.
        for (String part : splitTopLevel(trimmed, ',')) {
            int equals = findTopLevel(part, '=');
            if (equals <= 0) {
                continue;
            }
            values.put(part.substring(0, equals).trim().toLowerCase(Locale.ROOT), part.substring(equals + 1).trim());
        }

        List<EffectDefinition> definitions = new ArrayList<>();
        Expression wave = expression(values.get("y"));
        if (wave != null) {
            // A speed or start that is present but unparsable drops the effect, whereas an
            // unparsable range only means no wrapping.
            Double speed = optionalNumber(values, "speed", 0.0D);
            Double start = optionalNumber(values, "start", 0.0D);
            Range range = optionalRange(values.get("range"));
            if (speed != null && start != null) {
                definitions.add(new WaveEffect(wave, speed, range, start));
            }
        }

        Expression rotation = expression(values.get("angle"));
        if (rotation != null) {
            Double speed = optionalNumber(values, "speed", 0.0D);
            Double start = optionalNumber(values, "start", 0.0D);
            Range range = optionalRange(values.get("range"));
            if (speed != null && start != null) {
                definitions.add(new RotationEffect(rotation, speed, range, start));
            }
        }

        int[] colors = parseColors(values.get("color"));
        if (colors != null) {
            Double speed = optionalNumber(values, "speed", 0.0D);
            if (speed != null) {
                definitions.add(new GradientEffect(colors, speed));
            }
        }

        Expression a = expression(values.get("a"));
        Expression b = expression(values.get("b"));
        String backgroundRaw = stripQuotes(values.get("background"));
        Double textureSize = number(values.get("size"));
        // The background effect needs all four keys: a, b, background and a finite, positive size.
        if (a != null && b != null && backgroundRaw != null && !backgroundRaw.isBlank() && textureSize != null
                && Double.isFinite(textureSize) && textureSize > 0.0D) {
            Double speed = optionalNumber(values, "speed", 0.0D);
            Double start = optionalNumber(values, "start", 0.0D);
            Range range = optionalRange(values.get("range"));
            // A null location from m_135820_ also drops the effect.
            ResourceLocation background = ResourceLocation.m_135820_(backgroundRaw);
            if (speed != null && start != null && background != null) {
                definitions.add(new BackgroundEffect(a, b, speed, range, start, background, textureSize));
            }
        }

        return definitions;
    }

    /**
     * Case-insensitive membership test against the listed code letters and digits.
     */
    private static boolean isLegacyFormatCode(char value) {
        return "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(value)) >= 0;
    }

    /**
     * Always returns at least one trimmed part, so an empty input yields one empty string;
     * parseColors then rejects "[]" because that empty token is not a colour.
     */
    private static List<String> splitTopLevel(String value, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int round = 0;
        int square = 0;
        char quote = 0;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (quote != 0) {
                if (current == quote && (index == 0 || value.charAt(index - 1) != '\\')) {
                    quote = 0;
                }
                continue;
            }
            if (current == '\'' || current == '"') {
                quote = current;
            } else if (current == '(') {
                round++;
            } else if (current == ')') {
                round--;
            } else if (current == '[') {
                square++;
            } else if (current == ']') {
                square--;
            } else if (current == separator && round == 0 && square == 0) {
                parts.add(value.substring(start, index).trim());
                start = index + 1;
            }
        }
        parts.add(value.substring(start).trim());
        return parts;
    }

    /**
     * Returns the first target char outside parentheses, brackets and quotes, or −1; for example,
     * "y=x==1" splits at index 1, leaving the value "x==1".
     */
    private static int findTopLevel(String value, char target) {
        int round = 0;
        int square = 0;
        char quote = 0;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (quote != 0) {
                if (current == quote && (index == 0 || value.charAt(index - 1) != '\\')) {
                    quote = 0;
                }
                continue;
            }
            if (current == '\'' || current == '"') {
                quote = current;
            } else if (current == '(') {
                round++;
            } else if (current == ')') {
                round--;
            } else if (current == '[') {
                square++;
            } else if (current == ']') {
                square--;
            } else if (current == target && round == 0 && square == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Parse errors give null, so a bad expression just omits its effect instead of failing the
     * whole body.
     */
    private static Expression expression(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return ExpressionParser.parse(value);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Double.parseDouble also accepts NaN and Infinity, and the finiteness check turns those into
     * null.
     */
    private static Double number(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            double parsed = Double.parseDouble(value.trim());
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * An absent key gives the default, while a key that is present but invalid gives null, which
     * callers treat as rejecting the effect.
     */
    private static Double optionalNumber(Map<String, String> values, String key, double defaultValue) {
        return values.containsKey(key) ? number(values.get(key)) : Double.valueOf(defaultValue);
    }

    /**
     * Needs exactly two finite numbers in brackets; reversed bounds are reordered, so "[10, 0]"
     * gives 0 to 10, and bounds closer than EPSILON give null, meaning no wrapping.
     */
    private static Range optionalRange(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            return null;
        }
        List<String> values = splitTopLevel(trimmed.substring(1, trimmed.length() - 1), ',');
        if (values.size() != 2) {
            return null;
        }
        Double min = number(values.get(0));
        Double max = number(values.get(1));
        if (min == null || max == null || Math.abs(max - min) < EPSILON) {
            return null;
        }
        return new Range(Math.min(min, max), Math.max(min, max));
    }

    /**
     * A single bad token rejects the whole list.
     */
    private static int[] parseColors(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            return null;
        }
        List<String> tokens = splitTopLevel(trimmed.substring(1, trimmed.length() - 1), ',');
        if (tokens.isEmpty()) {
            return null;
        }
        int[] result = new int[tokens.size()];
        for (int index = 0; index < tokens.size(); index++) {
            Integer color = parseColor(tokens.get(index));
            if (color == null) {
                return null;
            }
            result[index] = color;
        }
        return result;
    }

    /**
     * Accepts "#RRGGBB", "0x" hex and decimal, quoted or not, and keeps only the low 24 bits.
     * "#80FF0000" overflows Integer.parseInt and gives null, whereas "0x80FF0000" is read as a
     * long and masked to 0xFF0000.
     */
    private static Integer parseColor(String value) {
        String token = stripQuotes(value);
        if (token == null || token.isBlank()) {
            return null;
        }
        try {
            if (token.startsWith("#")) {
                return Integer.parseInt(token.substring(1), 16) & 0x00FFFFFF;
            }
            if (token.startsWith("0x") || token.startsWith("0X")) {
                return (int) (Long.parseLong(token.substring(2), 16) & 0x00FFFFFF);
            }
            return (int) (Long.parseLong(token) & 0x00FFFFFF);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Trims the value and removes one pair of matching single or double quotes; a value that is
     * only a lone quote is kept.
     */
    private static String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2
                && ((trimmed.charAt(0) == '\'' && trimmed.charAt(trimmed.length() - 1) == '\'')
                || (trimmed.charAt(0) == '"' && trimmed.charAt(trimmed.length() - 1) == '"'))) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Marker type for the four effect records that ActiveEffects.from sorts by kind.
     */
    private interface EffectDefinition {
    }

    @FunctionalInterface
    private interface Expression {
        double eval(double x);
    }

    @FunctionalInterface
    private interface DoubleBinary {
        double apply(double first, double second);
    }

    @FunctionalInterface
    private interface BooleanDouble {
        boolean apply(double first, double second);
    }

    @FunctionalInterface
    private interface DoubleTernary {
        double apply(double a, double b, double c);
    }

    /**
     * The marker's body text and the index just past its end in the scanned string.
     */
    private record Marker(String body, int endIndex) {
    }

    /**
     * animationKey is the raw source text, shared by every line of one split; characterOffset is
     * the first glyph's offset within the whole text.
     */
    private record ParsedText(String vanillaText, List<LogicalGlyph> glyphs, boolean hasDirective,
                              String animationKey, int characterOffset) {
    }

    /**
     * A visible code point from the raw text with the effects in force at it.
     */
    private record LogicalGlyph(int codePoint, ActiveEffects effects) {
    }

    /**
     * A code point as the game emits it, with the style it would be drawn in.
     */
    private record VisualGlyph(int codePoint, Style style) {
    }

    /**
     * The expression's result is a vertical offset in line heights.
     */
    private record WaveEffect(Expression expression, double speed, Range range, double start)
            implements EffectDefinition {
    }

    /**
     * The expression's result is an angle in degrees.
     */
    private record RotationEffect(Expression expression, double speed, Range range, double start)
            implements EffectDefinition {
    }

    /**
     * RGB colours, cycled along the text at speed cycles per 20 ticks.
     */
    private record GradientEffect(int[] colors, double speed) implements EffectDefinition {
    }

    /**
     * a and b give the window's top-left in texture pixels, and size is the window's side in
     * pixels.
     */
    private record BackgroundEffect(Expression a, Expression b, double speed, Range range,
                                    double start, ResourceLocation background, double size)
            implements EffectDefinition {
    }

    /**
     * Holds at most one effect of each kind; among definitions of the same kind, the later one
     * wins.
     */
    private record ActiveEffects(WaveEffect wave, RotationEffect rotation,
                                 GradientEffect gradient, BackgroundEffect background) {
        private static final ActiveEffects EMPTY = new ActiveEffects(null, null, null, null);

        private static ActiveEffects from(List<EffectDefinition> definitions) {
            WaveEffect wave = null;
            RotationEffect rotation = null;
            GradientEffect gradient = null;
            BackgroundEffect background = null;
            for (EffectDefinition definition : definitions) {
                if (definition instanceof WaveEffect value) {
                    wave = value;
                } else if (definition instanceof RotationEffect value) {
                    rotation = value;
                } else if (definition instanceof GradientEffect value) {
                    gradient = value;
                } else if (definition instanceof BackgroundEffect value) {
                    background = value;
                }
            }
            // from returns the shared EMPTY instance whenever no effect is present, which is what
            // lets isEmpty compare by identity.
            return wave == null && rotation == null && gradient == null && background == null
                    ? EMPTY : new ActiveEffects(wave, rotation, gradient, background);
        }

        private boolean isEmpty() {
            return this == EMPTY;
        }
    }

    /**
     * The level is compared by reference, and the last-seen time is updated on every draw of the
     * text.
     */
    private static final class AnimationState {
        private final Object level;
        private final double startTime;
        private long lastSeenMillis;

        private AnimationState(Object level, double startTime, long lastSeenMillis) {
            this.level = level;
            this.startTime = startTime;
            this.lastSeenMillis = lastSeenMillis;
        }
    }

    private record Range(double min, double max) {
        /**
         * Folds a value into [min, max): for example, [2, 5] maps 6 to 2 + wrap(4, 3) = 3.
         */
        private double wrap(double value) {
            return min + EffectTextRenderer.wrap(value - min, max - min);
        }
    }

    /**
     * Pixel size of a background texture; INVALID marks a location that failed to load.
     */
    private record TextureInfo(int width, int height, boolean valid) {
        private static final TextureInfo INVALID = new TextureInfo(0, 0, false);
    }

    private record FontAtlasGlyph(BakedGlyph glyph, ResourceLocation textureLocation) {
    }

    private record GlyphPoint(float x, float y) {
    }

    /**
     * A run of consecutive glyphs that share one style, handed to a styled-content consumer in one
     * piece.
     */
    private record StyledSegment(Style style, String text) {
    }

    // A split line that keeps the parsed effects of its glyphs
    private static final class EffectLineSequence implements FormattedCharSequence, FormattedText {
        private final FormattedCharSequence delegate;
        private final ParsedText parsed;
        private final List<VisualGlyph> visual;

        private EffectLineSequence(FormattedCharSequence delegate, ParsedText parsed, List<VisualGlyph> visual) {
            this.delegate = delegate;
            this.parsed = parsed;
            this.visual = visual;
        }

        /**
         * Glyph iteration goes to the original split line, so drawing it through the game's own
         * path stays as split.
         */
        @Override
        public boolean m_13731_(FormattedCharSink sink) {
            return delegate.m_13731_(sink);
        }

        @Override
        public <T> Optional<T> m_5651_(FormattedText.ContentConsumer<T> consumer) {
            // The plain content is only the visible glyph text, with directives and § codes
            // already removed.
            return consumer.m_130809_(visualText(visual));
        }

        @Override
        public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
            // Merges consecutive glyphs of equal style into segments and stops at the first
            // segment for which the consumer returns a value.
            List<StyledSegment> segments = new ArrayList<>();
            Style currentStyle = null;
            StringBuilder current = new StringBuilder();
            for (VisualGlyph glyph : visual) {
                if (currentStyle != null && !currentStyle.equals(glyph.style())) {
                    segments.add(new StyledSegment(currentStyle, current.toString()));
                    current.setLength(0);
                }
                currentStyle = glyph.style();
                current.appendCodePoint(glyph.codePoint());
            }
            if (currentStyle != null && current.length() > 0) {
                segments.add(new StyledSegment(currentStyle, current.toString()));
            }
            for (StyledSegment segment : segments) {
                Optional<T> result = consumer.m_7164_(segment.style(), segment.text());
                if (result.isPresent()) {
                    return result;
                }
            }
            return Optional.empty();
        }

        @Override
        public String getString() {
            return visualText(visual);
        }

        private ParsedText parsed() {
            return parsed;
        }

        private List<VisualGlyph> visual() {
            return visual;
        }
    }

    // Presents the source text without effect directives so vanilla line splitting measures only visible text
    private static final class SanitizedFormattedText implements FormattedText {
        private final FormattedText source;
        private final String string;

        /**
         * The stripped string is computed once here, while the two visit methods strip each piece
         * as the source hands it over.
         */
        private SanitizedFormattedText(FormattedText source) {
            this.source = source;
            this.string = EffectTextRenderer.stripEffectControls(source.getString());
        }

        @Override
        public <T> Optional<T> m_5651_(FormattedText.ContentConsumer<T> consumer) {
            return source.m_5651_(value -> consumer.m_130809_(EffectTextRenderer.stripEffectControls(value)));
        }

        @Override
        public <T> Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style style) {
            return source.m_7451_((value, text) -> consumer.m_7164_(value,
                    EffectTextRenderer.stripEffectControls(text)), style);
        }

        @Override
        public String getString() {
            return string;
        }
    }

    /**
     * Recursive-descent parser that compiles an expression into nested lambdas evaluated later
     * with x. Precedence runs from comparison, additive and multiplicative through power and unary
     * to primary. Any token left after a full parse throws IllegalArgumentException, and
     * expression turns that into null.
     */
    private static final class ExpressionParser {
        private final String source;
        private int index;

        private ExpressionParser(String source) {
            this.source = source;
        }

        private static Expression parse(String source) {
            ExpressionParser parser = new ExpressionParser(source);
            Expression result = parser.parseComparison();
            parser.skipWhitespace();
            if (parser.index != source.length()) {
                throw new IllegalArgumentException("Unexpected expression token");
            }
            return result;
        }

        private Expression parseComparison() {
            // Two-char operators are tried before '<' and '>', so "<=" is not read as '<' then
            // '='. Comparisons give 1 or 0 and chain from the left: "1<2<3" is (1<2) < 3, which
            // gives 1. The == and != operators use Double.compare, so NaN == NaN gives 1 and 0.0
            // == −0.0 gives 0.
            Expression left = parseAdditive();
            while (true) {
                skipWhitespace();
                if (match("<=")) {
                    Expression right = parseAdditive();
                    left = comparison(left, right, (a, b) -> a <= b);
                } else if (match(">=")) {
                    Expression right = parseAdditive();
                    left = comparison(left, right, (a, b) -> a >= b);
                } else if (match("==")) {
                    Expression right = parseAdditive();
                    left = comparison(left, right, (a, b) -> Double.compare(a, b) == 0);
                } else if (match("!=")) {
                    Expression right = parseAdditive();
                    left = comparison(left, right, (a, b) -> Double.compare(a, b) != 0);
                } else if (match('<')) {
                    Expression right = parseAdditive();
                    left = comparison(left, right, (a, b) -> a < b);
                } else if (match('>')) {
                    Expression right = parseAdditive();
                    left = comparison(left, right, (a, b) -> a > b);
                } else {
                    return left;
                }
            }
        }

        private Expression parseAdditive() {
            // Left-associative, so 5-2-1 gives 2.
            Expression left = parseMultiplicative();
            while (true) {
                skipWhitespace();
                if (match('+')) {
                    Expression right = parseMultiplicative();
                    left = binary(left, right, (a, b) -> a + b);
                } else if (match('-')) {
                    Expression right = parseMultiplicative();
                    left = binary(left, right, (a, b) -> a - b);
                } else {
                    return left;
                }
            }
        }

        private Expression parseMultiplicative() {
            // % is Java's remainder, which takes the sign of the left side: −7 % 3 gives −1.
            Expression left = parsePower();
            while (true) {
                skipWhitespace();
                if (match('*')) {
                    Expression right = parsePower();
                    left = binary(left, right, (a, b) -> a * b);
                } else if (match('/')) {
                    Expression right = parsePower();
                    left = binary(left, right, (a, b) -> a / b);
                } else if (match('%')) {
                    Expression right = parsePower();
                    left = binary(left, right, (a, b) -> a % b);
                } else {
                    return left;
                }
            }
        }

        // Right-associative exponentiation
        private Expression parsePower() {
            // 2^3^2 gives 2^9 = 512. The base is parsed as a unary, so the sign binds tighter:
            // -2^2 gives 4, and 2^-1 gives 0.5.
            Expression base = parseUnary();
            skipWhitespace();
            if (match('^')) {
                Expression exponent = parsePower();
                return binary(base, exponent, Math::pow);
            }
            return base;
        }

        /**
         * Signs may repeat, so "--x" is x.
         */
        private Expression parseUnary() {
            skipWhitespace();
            if (match('+')) {
                return parseUnary();
            }
            if (match('-')) {
                Expression value = parseUnary();
                return x -> -value.eval(x);
            }
            return parsePrimary();
        }

        /**
         * A number starts with a digit or '.', and names are case-insensitive. A name followed by
         * '(' is a function call; other names may only be x, pi or e. No implicit multiplication
         * exists: "2x" leaves x unread, and parse then throws.
         */
        private Expression parsePrimary() {
            skipWhitespace();
            if (match('(')) {
                Expression value = parseComparison();
                expect(')');
                return value;
            }
            if (index < source.length() && (Character.isDigit(source.charAt(index)) || source.charAt(index) == '.')) {
                return constant(parseNumber());
            }
            String name = parseIdentifier();
            if (name == null) {
                throw new IllegalArgumentException("Expected expression value");
            }
            skipWhitespace();
            if (!match('(')) {
                return switch (name.toLowerCase(Locale.ROOT)) {
                    case "x" -> x -> x;
                    case "pi" -> x -> Math.PI;
                    case "e" -> x -> Math.E;
                    default -> throw new IllegalArgumentException("Unknown expression value");
                };
            }
            List<Expression> arguments = new ArrayList<>();
            skipWhitespace();
            // An empty argument list parses, but every function in the table takes one to three
            // arguments, so "sin()" is rejected.
            if (!match(')')) {
                do {
                    arguments.add(parseComparison());
                    skipWhitespace();
                } while (match(','));
                expect(')');
            }
            return function(name.toLowerCase(Locale.ROOT), arguments);
        }

        /**
         * Digits and dots are consumed greedily, and Double.parseDouble then rejects forms such as
         * "1.2.3" or "2e" by throwing a NumberFormatException, which expression also catches.
         */
        private double parseNumber() {
            int start = index;
            while (index < source.length() && (Character.isDigit(source.charAt(index)) || source.charAt(index) == '.')) {
                index++;
            }
            if (index < source.length() && (source.charAt(index) == 'e' || source.charAt(index) == 'E')) {
                index++;
                if (index < source.length() && (source.charAt(index) == '+' || source.charAt(index) == '-')) {
                    index++;
                }
                while (index < source.length() && Character.isDigit(source.charAt(index))) {
                    index++;
                }
            }
            return Double.parseDouble(source.substring(start, index));
        }

        /**
         * A name starts with a letter or underscore and continues with letters, digits or
         * underscores; Character.isLetter accepts non-ASCII letters too.
         */
        private String parseIdentifier() {
            skipWhitespace();
            if (index >= source.length() || (!Character.isLetter(source.charAt(index)) && source.charAt(index) != '_')) {
                return null;
            }
            int start = index++;
            while (index < source.length() && (Character.isLetterOrDigit(source.charAt(index)) || source.charAt(index) == '_')) {
                index++;
            }
            return source.substring(start, index);
        }

        /**
         * "if" and "piecewise" are the same conditional, "f" returns its argument unchanged, and
         * round's long result is widened back to double.
         */
        private Expression function(String name, List<Expression> arguments) {
            return switch (name) {
                case "sin" -> unary(name, arguments, Math::sin);
                case "cos" -> unary(name, arguments, Math::cos);
                case "tan" -> unary(name, arguments, Math::tan);
                case "asin" -> unary(name, arguments, Math::asin);
                case "acos" -> unary(name, arguments, Math::acos);
                case "atan" -> unary(name, arguments, Math::atan);
                case "sqrt" -> unary(name, arguments, Math::sqrt);
                case "abs" -> unary(name, arguments, Math::abs);
                case "radical" -> binaryFunction(name, arguments, EffectTextRenderer::radical);
                case "floor" -> unary(name, arguments, Math::floor);
                case "ceil" -> unary(name, arguments, Math::ceil);
                case "round" -> unary(name, arguments, value -> Math.round(value));
                case "exp" -> unary(name, arguments, Math::exp);
                case "log" -> unary(name, arguments, Math::log);
                case "log10" -> unary(name, arguments, Math::log10);
                case "min" -> binaryFunction(name, arguments, Math::min);
                case "max" -> binaryFunction(name, arguments, Math::max);
                case "atan2" -> binaryFunction(name, arguments, Math::atan2);
                case "pow" -> binaryFunction(name, arguments, Math::pow);
                case "if", "piecewise" -> conditional(name, arguments);
                case "f" -> unary(name, arguments, value -> value);
                case "clamp" -> ternaryFunction(name, arguments,
                        (value, min, max) -> Math.max(min, Math.min(max, value)));
                case "lerp" -> ternaryFunction(name, arguments,
                        (amount, start, end) -> start + (end - start) * amount);
                default -> throw new IllegalArgumentException("Unknown expression function");
            };
        }

        /**
         * The argument count is checked at parse time, so a wrong count rejects the whole
         * expression instead of failing during a draw.
         */
        private Expression unary(String name, List<Expression> arguments, DoubleUnaryOperator operation) {
            if (arguments.size() != 1) {
                throw new IllegalArgumentException(name + " expects one argument");
            }
            return x -> operation.applyAsDouble(arguments.get(0).eval(x));
        }

        private Expression binaryFunction(String name, List<Expression> arguments, DoubleBinary operation) {
            if (arguments.size() != 2) {
                throw new IllegalArgumentException(name + " expects two arguments");
            }
            return x -> operation.apply(arguments.get(0).eval(x), arguments.get(1).eval(x));
        }

        /**
         * Only the chosen branch is evaluated. A finite nonzero condition picks the first branch,
         * while 0 and NaN pick the second; for example, if(x<3, 1, 0) gives 1 below 3.
         */
        private Expression conditional(String name, List<Expression> arguments) {
            if (arguments.size() != 3) {
                throw new IllegalArgumentException(name + " expects three arguments");
            }
            Expression condition = arguments.get(0);
            Expression whenTrue = arguments.get(1);
            Expression whenFalse = arguments.get(2);
            return x -> {
                double value = condition.eval(x);
                return Double.isFinite(value) && value != 0.0D ? whenTrue.eval(x) : whenFalse.eval(x);
            };
        }

        /**
         * Arguments go to the operation in order: clamp takes value, min, max and lerp takes
         * amount, start, end.
         */
        private Expression ternaryFunction(String name, List<Expression> arguments, DoubleTernary operation) {
            if (arguments.size() != 3) {
                throw new IllegalArgumentException(name + " expects three arguments");
            }
            return x -> operation.apply(arguments.get(0).eval(x), arguments.get(1).eval(x), arguments.get(2).eval(x));
        }

        private Expression constant(double value) {
            return x -> value;
        }

        /**
         * Both sides are evaluated again on every call, first the left, then the right.
         */
        private Expression binary(Expression left, Expression right, DoubleBinary operation) {
            return x -> operation.apply(left.eval(x), right.eval(x));
        }

        private Expression comparison(Expression left, Expression right, BooleanDouble predicate) {
            // A true predicate becomes 1 and a false one 0, so comparisons can feed arithmetic or
            // the if condition.
            return x -> predicate.apply(left.eval(x), right.eval(x)) ? 1.0D : 0.0D;
        }

        private boolean match(char value) {
            if (index < source.length() && source.charAt(index) == value) {
                index++;
                return true;
            }
            return false;
        }

        private boolean match(String value) {
            // regionMatches returns false when fewer chars remain than the operator needs, so no
            // separate bounds check is needed.
            if (source.regionMatches(index, value, 0, value.length())) {
                index += value.length();
                return true;
            }
            return false;
        }

        private void expect(char value) {
            // A missing closing parenthesis throws here, and expression then turns the failure
            // into null.
            if (!match(value)) {
                throw new IllegalArgumentException("Expected expression token");
            }
        }

        private void skipWhitespace() {
            while (index < source.length() && Character.isWhitespace(source.charAt(index))) {
                index++;
            }
        }
    }
}
