/*
 * Draws text through the shared FONT the way the game calls it: at the origin, in opaque white,
 * with no shadow, an identity matrix and a null buffer. It returns the Glyph records that the draw
 * left in Canvas.DRAWN, and text and lift read those records back.
 */
package com.calneto.specialeffectstext;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

import standin.Canvas;

/**
 * Draws through the game's Font as the game calls it and reads what the stand-in renderer received.
 */
final class Drawn {
    /**
     * One Font for all tests, taken from the single Minecraft instance.
     */
    static final Font FONT = Minecraft.m_91087_().f_91062_;
    static final int WHITE = 0xFFFFFFFF;

    private Drawn() {
    }

    static List<Canvas.Glyph> string(String text) {
        return glyphs(() -> FONT.m_272078_(text, 0, 0, WHITE, false, new Matrix4f(), null,
                Font.DisplayMode.NORMAL, 0, 0, false));
    }

    static List<Canvas.Glyph> component(Component text) {
        return glyphs(() -> FONT.m_272077_(text, 0, 0, WHITE, false, new Matrix4f(), null,
                Font.DisplayMode.NORMAL, 0, 0));
    }

    static List<Canvas.Glyph> sequence(FormattedCharSequence text) {
        return glyphs(() -> FONT.m_272191_(text, 0, 0, WHITE, false, new Matrix4f(), null,
                Font.DisplayMode.NORMAL, 0, 0));
    }

    static List<Canvas.Glyph> glyphs(Runnable draw) {
        Canvas.DRAWN.clear();
        draw.run();
        // Clearing first keeps earlier draws out of the result; quads and other non-Glyph items
        // are dropped.
        return Canvas.DRAWN.stream().filter(Canvas.Glyph.class::isInstance).map(Canvas.Glyph.class::cast).toList();
    }

    static String text(List<Canvas.Glyph> glyphs) {
        StringBuilder builder = new StringBuilder();
        glyphs.forEach(glyph -> builder.appendCodePoint(glyph.codePoint()));
        return builder.toString();
    }

    /**
     * How far an unrotated glyph drawn at y = 0 was lifted.
     */
    static float lift(Canvas.Glyph glyph) {
        // Corner 0 is the top-left and y grows downward, so an upward lift shows as a negative y.
        return -glyph.corners().get(0).y;
    }
}
