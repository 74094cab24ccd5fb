// Stand-in for Minecraft's MutableComponent, not the game's code: a literal text with one style.
package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.f_131099_;

    MutableComponent(String text) {
        this.text = text;
    }

    /**
     * setStyle.
     */
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
        return consumer.m_130809_(text);
    }

    @Override
    public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        // Ignores the parent style; the game merges this component's style onto it.
        return consumer.m_7164_(style, text);
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public FormattedCharSequence m_7532_() {
        return sink -> StringDecomposer.m_14346_(text, style, sink);
    }
}
