/*
 * Pins down the directive syntax and the expression language by drawing text and reading back
 * glyph lifts, colours and code points. It covers § codes and §r inside effect text, where a
 * directive is recognised, joining with &&, rejection as literal text, range, start and repeated
 * keys, speed against game time, colour notations, and the operators and functions. value turns a
 * one-glyph result into the y expression's value, or NaN when the directive is rejected.
 */
package com.calneto.specialeffectstext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import standin.Canvas;

/**
 * The directive rules that every way of drawing rests on, read through the drawn glyphs.
 */
class DirectiveRulesTest {
    /**
     * Line height in pixels: y=1 lifts a glyph by 9.
     */
    private static final float LINE = 9.0f;

    private static List<Float> lifts(List<Canvas.Glyph> glyphs) {
        // Rounding to three decimals lets whole lists be compared with exact float equality.
        return glyphs.stream().map(glyph -> Math.round(Drawn.lift(glyph) * 1000) / 1000.0f).toList();
    }

    /**
     * The lift of the first glyph of "§{y=EXPRESSION}a" in line heights, or NaN when the directive is
     * rejected and the text drawn as it is.
     */
    private static double value(String expression) {
        List<Canvas.Glyph> glyphs = Drawn.string("§{y=" + expression + "}a");
        // An accepted directive leaves only the glyph a; a rejected one is drawn as text, so more
        // than one glyph comes back.
        return glyphs.size() == 1 ? Drawn.lift(glyphs.get(0)) / LINE : Double.NaN;
    }

    @Test
    void resetAndLegacyCodes() {
        List<Canvas.Glyph> glyphs = Drawn.component(Component.m_237113_("§{y=1}a§cb§rcd"));
        assertEquals("abcd", Drawn.text(glyphs));
        // §c in the middle of the effect changes only the colour and keeps the lift; §r ends the
        // effect as well, so c and d sit at 0.
        assertEquals(List.of(LINE, LINE, 0.0f, 0.0f), lifts(glyphs));
        assertEquals(0xFFFF5555, glyphs.get(1).color());
        assertEquals(Drawn.WHITE, glyphs.get(2).color());
        // A String gets the same, as the game visits it.
        List<Canvas.Glyph> fromString = Drawn.string("§{y=1}a§cb§rcd");
        assertEquals(Drawn.text(glyphs), Drawn.text(fromString));
        assertEquals(lifts(glyphs), lifts(fromString));
        assertEquals(glyphs.stream().map(Canvas.Glyph::color).toList(), fromString.stream().map(Canvas.Glyph::color).toList());
        // 24 is four glyphs of 6 pixels: neither the directive nor the § codes take any width.
        assertEquals(24, Drawn.FONT.m_92895_("§{y=1}a§cb§rcd"));
    }

    @Test
    void bareAndBracedDirectivesCountOnlyAtTheStart() {
        // At the very start, a directive counts without §, and even without its opening brace.
        assertEquals(List.of(LINE, LINE), lifts(Drawn.string("{y=1}Hi")));
        assertEquals(List.of(LINE, LINE), lifts(Drawn.string("y=1}Hi")));
        assertEquals("x{y=1}Hi", Drawn.text(Drawn.string("x{y=1}Hi")));
        // §{ in the middle of the text applies only from that point on: x is not lifted, while H
        // is.
        assertEquals(List.of(0.0f, LINE), lifts(Drawn.string("x§{y=1}H")));
    }

    @Test
    void ampersandsJoinDirectives() {
        // y lifts the glyph a line; angle turns it a quarter about its centre (4.5, -4.5).
        for (String text : List.of("{y=1}&&{angle=90}H", "§{§{y=1}&&§{angle=90}}H")) {
            Canvas.Glyph glyph = Drawn.string(text).get(0);
            // Corner 0, lifted to (0, -9), is 4.5 left of and 4.5 above the centre. Turning it 90
            // degrees takes it to (4.5 + 4.5, -4.5 - 4.5) = (9, -9).
            assertEquals(9.0f, glyph.corners().get(0).x, 1.0E-4);
            assertEquals(-LINE, glyph.corners().get(0).y, 1.0E-4);
        }
    }

    @Test
    void malformedOrEffectlessDirectivesStayAsText() {
        // A word with no value, a broken expression, a bad colour entry, a key with no effect on
        // its own and a missing closing brace are each drawn as plain white text.
        for (String text : List.of("{hello}Hi", "{y=sin(}Hi", "{color=[#ff0000, nope]}Hi", "{size=4}Hi", "{y=1Hi")) {
            List<Canvas.Glyph> glyphs = Drawn.string(text);
            assertEquals(text, Drawn.text(glyphs));
            glyphs.forEach(glyph -> assertEquals(Drawn.WHITE, glyph.color()));
        }
    }

    @Test
    void rangeStartAndRepeatedKeysShapeTheSample() {
        // With range [0,2], x runs 0, 1 and wraps back to 0; with the bounds reversed as [3,1], it
        // gives 2, 1, 2.
        assertEquals(List.of(0.0f, LINE, 0.0f, LINE), lifts(Drawn.string("§{y=x, range=[0,2]}abcd")));
        assertEquals(List.of(2 * LINE, LINE, 2 * LINE), lifts(Drawn.string("§{y=x, range=[3,1]}abc")));
        assertEquals(List.of(2 * LINE, 3 * LINE), lifts(Drawn.string("§{y=x, start=2}ab")));
        assertEquals(List.of(2 * LINE), lifts(Drawn.string("§{y=x, Start=1, start=2}a")));
        // A start that is not a number drops the effect; the game eats the "§{".
        assertEquals("y=x, start=two}a", Drawn.text(Drawn.string("§{y=x, start=two}a")));
    }

    @Test
    void speedMovesTheSampleWithGameTicks() throws InterruptedException {
        String text = "§{y=x/100, speed=1}a";
        assertEquals(0.0f, Drawn.lift(Drawn.string(text).get(0)), 1.0E-4);
        long before = System.nanoTime();
        Thread.sleep(120);
        float lift = Drawn.lift(Drawn.string(text).get(0));
        long after = System.nanoTime();
        // 50 ms a tick; the clock started at the first draw, before "before".
        assertTrue(lift >= 120 / 50.0f * LINE / 100 - 1.0E-3, "lift " + lift);
        assertTrue(lift <= (after - before) / 1.0E6f / 50.0f * LINE / 100 + 0.05f, "lift " + lift);
    }

    @Test
    void colourForms() {
        List<Canvas.Glyph> glyphs = Drawn.string("§{color=[#ff0000, 0x8000ff00, 255, '#123456']}abcd");
        // The alpha byte of 0x8000ff00 does not survive, since every colour here is drawn opaque;
        // a plain 255 is blue.
        assertEquals(List.of(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF123456),
                glyphs.stream().map(Canvas.Glyph::color).toList());
    }

    @Test
    void expressionLanguage() {
        Map<String, Double> values = Map.ofEntries(
                Map.entry("1+2*3", 7.0), Map.entry("(1+2)*3", 9.0), Map.entry("7%4-1", 2.0),
                Map.entry("2^3^2", 512.0), Map.entry("-2^2", 4.0), Map.entry("2^-1", 0.5), Map.entry("--3", 3.0),
                Map.entry("1<2", 1.0), Map.entry("2<=1", 0.0), Map.entry("1<2<3", 1.0), Map.entry("(1!=2)+(2==2)", 2.0),
                Map.entry("1e2/100", 1.0), Map.entry(".5", 0.5), Map.entry("PI/pi*e/E", 1.0),
                Map.entry("if(x>0, 1, -1)", -1.0), Map.entry("piecewise(0/0, 1, 2)", 2.0),
                Map.entry("max(1, 2)+min(1, 2)", 3.0), Map.entry("clamp(5, 0, 3)", 3.0),
                Map.entry("lerp(0.25, 0, 8)", 2.0), Map.entry("radical(-8, 3)", -2.0), Map.entry("round(2.5)", 3.0),
                Map.entry("floor(-0.5)+ceil(0.5)+abs(-1)", 1.0), Map.entry("f(3)+sqrt(4)+log10(100)", 7.0),
                Map.entry("cos(0)+exp(0)+log(1)+pow(2, 2)+atan2(0, 1)", 6.0));
        // Every case is read from the first glyph, where x is 0, so if(x>0, 1, -1) gives -1. ^
        // groups right to left (2^3^2 = 2^9), unary minus binds before ^ (-2^2 = 4), and a NaN
        // condition in piecewise takes the last branch.
        values.forEach((expression, expected) -> assertEquals(expected, value(expression), 1.0E-4, expression));
        // Not a number: no lift at all.
        assertEquals(0.0, value("radical(-8, 2)"), 1.0E-4);
        // Wrong argument counts, unknown names, a trailing operator, an unclosed bracket, two
        // numbers side by side and a number with two points are all rejected.
        for (String rejected : List.of("sin(1, 2)", "max(1)", "clamp(1, 2)", "foo", "foo(1)", "1+", "(1", "1 2", "1.2.3")) {
            assertTrue(Double.isNaN(value(rejected)), rejected);
        }
    }
}
