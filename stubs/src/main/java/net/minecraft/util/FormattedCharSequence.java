// Stand-in for Minecraft's FormattedCharSequence, not the game's code: styled glyphs visited in order.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {

    /**
     * accept: visits every glyph; false when the sink stopped.
     */
    boolean m_13731_(FormattedCharSink sink);

    /**
     * forward: every char of the text as a glyph with that style, § included.
     */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int index = 0; index < text.length(); ) {
                int codePoint = text.codePointAt(index);
                if (!sink.accept(index, style, codePoint)) {
                    return false;
                }
                index += Character.charCount(codePoint);
            }
            return true;
        };
    }
}
