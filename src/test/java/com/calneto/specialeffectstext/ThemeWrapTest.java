/*
 * Checks that the Theme's wrapping breaks effect text at 20 pixels by its visible characters and
 * keeps the one-line lift of 9 pixels on the second line. Text with no directive is wrapped by the
 * Theme as usual.
 */
package com.calneto.specialeffectstext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ftb.mods.ftblibrary.ui.Theme;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.junit.jupiter.api.Test;

import standin.Canvas;

class ThemeWrapTest {

    private static List<String> strings(List<FormattedText> lines) {
        return lines.stream().map(FormattedText::getString).toList();
    }

    @Test
    void themeWrapsEffectTextByItsVisibleCharacters() {
        List<FormattedText> lines = new Theme().listFormattedStringToWidth(Component.m_237113_("§{y=1}aaa bbb"), 20);
        assertEquals(List.of("aaa", "bbb"), strings(lines));
        // The lines are cast to FormattedCharSequence so they can be drawn through the sequence
        // entry.
        List<Canvas.Glyph> glyphs = Drawn.sequence((FormattedCharSequence) lines.get(1));
        assertEquals("bbb", Drawn.text(glyphs));
        glyphs.forEach(glyph -> assertEquals(9.0f, Drawn.lift(glyph), 1.0E-4));
        // Text with no directive takes the Theme's own wrapping.
        assertEquals(List.of("{hello}", "world"),
                strings(new Theme().listFormattedStringToWidth(Component.m_237113_("{hello} world"), 45)));
    }
}
