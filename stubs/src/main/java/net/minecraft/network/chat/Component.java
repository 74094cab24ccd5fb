// Stand-in for Minecraft's Component, not the game's code: a literal text with one style.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {

    /**
     * getVisualOrderText: the text's glyphs with its § codes applied, as the game visits them.
     */
    FormattedCharSequence m_7532_();

    /**
     * literal.
     */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
