// Stand-in for Minecraft's StringDecomposer, not the game's code: visits text with its § codes applied.
package net.minecraft.util;

import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public final class StringDecomposer {
    private static final String COLOR_CODES = "0123456789abcdef";
    private static final int[] COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private StringDecomposer() {
    }

    /**
     * iterateFormatted: a § and the char after it are consumed; a colour code sets the colour and
     * clears bold and italic, §l and §o set them, §r goes back to the base style.
     */
    public static boolean m_14346_(String text, Style base, FormattedCharSink sink) {
        Style style = base;
        for (int index = 0; index < text.length(); ) {
            char current = text.charAt(index);
            if (current == '\u00a7') {
                if (index + 1 < text.length()) {
                    style = applyCode(style, base, Character.toLowerCase(text.charAt(index + 1)));
                }
                index += 2;
                continue;
            }
            int codePoint = text.codePointAt(index);
            if (!sink.accept(index, style, codePoint)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * iterateFormatted over each styled piece of a text.
     */
    public static boolean m_14328_(FormattedText text, Style style, FormattedCharSink sink) {
        return text.m_7451_((pieceStyle, piece) -> m_14346_(piece, pieceStyle, sink)
                ? Optional.empty() : Optional.of(Boolean.FALSE), style).isEmpty();
    }

    private static Style applyCode(Style style, Style base, char code) {
        int color = COLOR_CODES.indexOf(code);
        if (color >= 0) {
            return new Style(TextColor.m_131266_(COLORS[color]), false, false, style.font());
        }
        return switch (code) {
            case 'l' -> style.m_131136_(true);
            case 'o' -> style.m_131155_(true);
            case 'r' -> base;
            default -> style;
        };
    }
}
