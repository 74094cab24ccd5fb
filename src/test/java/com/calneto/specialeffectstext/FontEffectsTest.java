/*
 * Checks each effect as drawn through every Font entry point: per-glyph lift from y, rotation
 * about the centre of a line-sized box, colour lists, a Component's own bold style, and effects
 * recovered from a FormattedCharSequence. It also covers the outline draw replaced by the effect,
 * widths without the directive, splitting that carries the x offset onto the next line, and text
 * without a directive left to the game.
 */
package com.calneto.specialeffectstext;

import static com.calneto.specialeffectstext.Drawn.FONT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import standin.Canvas;

class FontEffectsTest {
    private static final float LINE = 9.0f;

    @Test
    void waveLiftsEachGlyphByTheExpressionInLineHeights() {
        List<Canvas.Glyph> glyphs = Drawn.string("§{y=sin(x)}Hello");
        assertEquals("Hello", Drawn.text(glyphs));
        for (int index = 0; index < glyphs.size(); index++) {
            // x is the glyph's index, so glyph n is lifted sin(n) line heights while its left edge
            // stays at n * 6, the plain advance.
            assertEquals(Math.sin(index) * LINE, Drawn.lift(glyphs.get(index)), 1.0E-4);
            assertEquals(index * 6.0f, glyphs.get(index).corners().get(0).x, 1.0E-4);
        }
    }

    @Test
    void rotationTurnsEachGlyphAboutItsCentre() {
        List<Canvas.Glyph> glyphs = Drawn.string("§{angle=x*30}Hey");
        for (int index = 0; index < glyphs.size(); index++) {
            double radians = Math.toRadians(index * 30.0);
            // The pivot is the middle of a box one line height wide and high.
            float centreX = index * 6.0f + LINE / 2;
            float centreY = LINE / 2;
            // Unrotated corners in drawing order are top-left, bottom-left, bottom-right and
            // top-right of a 5 by 8 glyph, so the pivot, 4.5 across, is not the glyph's own
            // middle.
            float[][] plain = {{index * 6.0f, 0}, {index * 6.0f, 8}, {index * 6.0f + 5, 8}, {index * 6.0f + 5, 0}};
            for (int corner = 0; corner < 4; corner++) {
                double dx = plain[corner][0] - centreX;
                double dy = plain[corner][1] - centreY;
                Vector3f drawn = glyphs.get(index).corners().get(corner);
                // With y growing downward, this rotation turns glyphs clockwise on screen.
                assertEquals(centreX + dx * Math.cos(radians) - dy * Math.sin(radians), drawn.x, 1.0E-4);
                assertEquals(centreY + dx * Math.sin(radians) + dy * Math.cos(radians), drawn.y, 1.0E-4);
            }
        }
    }

    @Test
    void gradientGivesEachGlyphItsColourFromTheList() {
        List<Canvas.Glyph> glyphs = Drawn.string("§{color=[#ff0000,#00ff00,#0000ff]}abcd");
        // Three colours over four glyphs: the list repeats, so d is red again.
        assertEquals(List.of(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFF0000),
                glyphs.stream().map(Canvas.Glyph::color).toList());
    }

    @Test
    void componentKeepsItsStyle() {
        Component bold = Component.m_237113_("§{y=1}Hi").m_6270_(Style.f_131099_.m_131136_(true));
        List<Canvas.Glyph> glyphs = Drawn.component(bold);
        assertEquals("Hi", Drawn.text(glyphs));
        // Bold adds a pixel to the advance, so i starts at 7 and the two glyphs measure 14.
        assertEquals(7.0f, glyphs.get(1).corners().get(0).x, 1.0E-4);
        assertEquals(LINE, Drawn.lift(glyphs.get(1)), 1.0E-4);
        assertEquals(14, FONT.m_92852_(bold));
    }

    @Test
    void visualOrderTextGetsItsEffectBackFromThePlainTextDirective() {
        List<Canvas.Glyph> glyphs = Drawn.sequence(Component.m_237113_("§{y=1}Hi").m_7532_());
        assertEquals("Hi", Drawn.text(glyphs));
        assertEquals(LINE, Drawn.lift(glyphs.get(0)), 1.0E-4);
    }

    @Test
    void glowingSignOutlineDrawsTheEffectInsteadOfTheOutline() {
        FormattedCharSequence text = Component.m_237113_("§{y=1}Hi").m_7532_();
        List<Canvas.Glyph> glyphs = Drawn.glyphs(() -> FONT.m_168645_(text, 0, 0, Drawn.WHITE, 0xFF000000,
                new Matrix4f(), null, 0));
        assertEquals("Hi", Drawn.text(glyphs));
        // The glyph takes the main colour, not the 0xFF000000 outline colour, and only two glyphs
        // are drawn.
        assertEquals(Drawn.WHITE, glyphs.get(0).color());
        assertEquals(LINE, Drawn.lift(glyphs.get(1)), 1.0E-4);
    }

    @Test
    void widthsLeaveTheDirectiveOut() {
        Component component = Component.m_237113_("§{y=sin(x)}Hi you");
        // 34 is the width of "Hi you" alone, and it is the same for all three forms.
        assertEquals(34, FONT.m_92895_("§{y=sin(x)}Hi you"));
        assertEquals(34, FONT.m_92852_(component));
        assertEquals(34, FONT.m_92724_(component.m_7532_()));
    }

    @Test
    void splitLinesKeepTheirEffectAndContinueTheOffset() {
        List<FormattedCharSequence> lines = FONT.m_92923_(Component.m_237113_("§{y=x/10}aaa bbb"), 20);
        // aaa is 18 pixels and adding the space would pass 20, so the line breaks there; the
        // second line, bbb, is 18 as well.
        assertEquals(2, lines.size());
        assertEquals(18, FONT.m_92724_(lines.get(1)));
        List<Canvas.Glyph> second = Drawn.sequence(lines.get(1));
        assertEquals("bbb", Drawn.text(second));
        // The dropped space takes no offset: the second line starts at 3.
        for (int index = 0; index < 3; index++) {
            // x runs 3, 4, 5, so the lifts are 2.7, 3.6 and 4.5 pixels.
            assertEquals((3 + index) * LINE / 10, Drawn.lift(second.get(index)), 1.0E-4);
        }
    }

    @Test
    void textWithoutDirectiveIsLeftToTheGame() {
        List<Canvas.Glyph> glyphs = Drawn.string("{hello} Hi");
        assertEquals("{hello} Hi", Drawn.text(glyphs));
        glyphs.forEach(glyph -> assertEquals(0.0f, Drawn.lift(glyph), 1.0E-4));
        assertEquals(58, FONT.m_92895_("{hello} Hi"));
        List<Canvas.Glyph> outline = Drawn.glyphs(() -> FONT.m_168645_(Component.m_237113_("Hi").m_7532_(), 0, 0,
                Drawn.WHITE, 0xFF000000, new Matrix4f(), null, 0));
        // The game's eight-way outline plus the glyph itself draws each character nine times: 18
        // glyphs for Hi.
        assertEquals(18, outline.size());
        // Without a directive, the game's own split applies, breaking "a b c" at 18 pixels into "a
        // b" and "c".
        assertEquals(List.of("a b", "c"), FONT.m_92923_(Component.m_237113_("a b c"), 18).stream()
                .map(line -> Drawn.text(Drawn.sequence(line))).toList());
    }
}
