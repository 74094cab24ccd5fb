// Stand-in for Minecraft's Font, not the game's code: glyphs advance 6 pixels (a space 4, bold 1
// more), split wraps words to a width, and drawing records each glyph in standin.Canvas instead of
// rendering it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

import org.joml.Matrix4f;

import standin.Canvas;

public class Font {
    public final int f_92714_ = 9;
    private final TextureManager textureManager;
    private final Map<ResourceLocation, FontSet> fontSets = new HashMap<>();

    public Font(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    private FontSet getFontSet(ResourceLocation name) {
        return fontSets.computeIfAbsent(name, key -> new FontSet(textureManager, key));
    }

    /**
     * Each glyph advances 6 pixels and a space 4 in this stub, plus 1 for bold, unlike the game,
     * where the advance comes from the width of that character's glyph in the font.
     */
    private static int advance(Style style, int codePoint) {
        return (codePoint == ' ' ? 4 : 6) + (style.m_131154_() ? 1 : 0);
    }

    private static int measure(FormattedCharSequence text) {
        int[] width = {0};
        text.m_13731_((index, style, codePoint) -> {
            width[0] += advance(style, codePoint);
            return true;
        });
        return width[0];
    }

    /**
     * width(FormattedCharSequence).
     */
    public int m_92724_(FormattedCharSequence text) {
        return measure(text);
    }

    /**
     * width(String), with its § codes applied.
     */
    public int m_92895_(String text) {
        return measure(sink -> StringDecomposer.m_14346_(text, Style.f_131099_, sink));
    }

    /**
     * width(FormattedText).
     */
    public int m_92852_(FormattedText text) {
        return measure(sink -> StringDecomposer.m_14328_(text, Style.f_131099_, sink));
    }

    /**
     * split: word wrap to the width, as sequences.
     */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitLines(text, width)) {
            lines.add(sink -> StringDecomposer.m_14328_(line, Style.f_131099_, sink));
        }
        return lines;
    }

    /**
     * The game's line splitter: breaks after a space, dropping the space at the break, or inside a
     * word wider than the width, and at each newline; styles are kept.
     */
    public List<FormattedText> splitLines(FormattedText text, int width) {
        List<Integer> codePoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        StringDecomposer.m_14328_(text, Style.f_131099_, (index, style, codePoint) -> {
            codePoints.add(codePoint);
            return styles.add(style);
        });
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int index = 0; index < codePoints.size(); index++) {
            int codePoint = codePoints.get(index);
            int advance = advance(styles.get(index), codePoint);
            if (codePoint == '\n' || (codePoint == ' ' && lineWidth + advance > width)) {
                lines.add(line(codePoints, styles, start, index));
                start = index + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            if (lineWidth + advance > width && index > start) {
                lines.add(line(codePoints, styles, start, lastSpace >= 0 ? lastSpace : index));
                start = lastSpace >= 0 ? lastSpace + 1 : index;
                lastSpace = -1;
                lineWidth = 0;
                for (int kept = start; kept < index; kept++) {
                    lineWidth += advance(styles.get(kept), codePoints.get(kept));
                }
            }
            if (codePoint == ' ') {
                lastSpace = index;
            }
            lineWidth += advance;
        }
        lines.add(line(codePoints, styles, start, codePoints.size()));
        return lines;
    }

    private static FormattedText line(List<Integer> codePoints, List<Style> styles, int start, int end) {
        List<FormattedText> pieces = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        for (int index = start; index < end; index++) {
            piece.appendCodePoint(codePoints.get(index));
            if (index + 1 == end || !styles.get(index + 1).equals(styles.get(index))) {
                pieces.add(FormattedText.m_130762_(piece.toString(), styles.get(index)));
                piece.setLength(0);
            }
        }
        return FormattedText.m_130773_(pieces);
    }

    /**
     * drawInBatch(String), with its § codes applied; returns the x after the text.
     */
    public int m_272078_(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int light,
                         boolean bidirectional) {
        // dropShadow, buffer, mode, backgroundColor, light and bidirectional are ignored and
        // nothing is rendered, unlike the game, which draws a shadow when dropShadow is set.
        return draw(sink -> StringDecomposer.m_14346_(text, Style.f_131099_, sink), x, y, color, matrix);
    }

    /**
     * drawInBatch(Component).
     */
    public int m_272077_(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int light) {
        return draw(text.m_7532_(), x, y, color, matrix);
    }

    /**
     * drawInBatch(FormattedCharSequence).
     */
    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int light) {
        return draw(text, x, y, color, matrix);
    }

    /**
     * drawInBatch8xOutline: the text eight times in the outline colour around it, then the text.
     */
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int backgroundColor,
                          Matrix4f matrix, MultiBufferSource buffer, int light) {
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetY = -1; offsetY <= 1; offsetY++) {
                if (offsetX != 0 || offsetY != 0) {
                    draw(text, x + offsetX, y + offsetY, backgroundColor, matrix);
                }
            }
        }
        draw(text, x, y, color, matrix);
    }

    private int draw(FormattedCharSequence text, float x, float y, int color, Matrix4f matrix) {
        // As the game does, a colour with no alpha is drawn opaque, and a style's colour replaces the RGB.
        int opaque = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        float[] cursor = {x};
        text.m_13731_((index, style, codePoint) -> {
            BakedGlyph glyph = getFontSet(style.m_131192_()).m_95078_(codePoint);
            int rgb = style.m_131135_() == null ? opaque : (opaque & 0xFF000000) | style.m_131135_().m_131265_();
            // Bold and italic change nothing in the recorded quad, whereas the game draws bold
            // glyphs a second time one pixel over and slants italic ones.
            Canvas.DRAWN.add(new Canvas.Glyph(codePoint, glyph.corners(cursor[0], y, matrix), rgb));
            cursor[0] += advance(style, codePoint);
            return true;
        });
        return (int) cursor[0];
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
