// Stand-in for Minecraft's FormattedText, not the game's code: styled text visited piece by piece.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {

    <T> Optional<T> m_5651_(ContentConsumer<T> consumer);

    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder builder = new StringBuilder();
        m_5651_(text -> {
            builder.append(text);
            return Optional.empty();
        });
        return builder.toString();
    }

    /**
     * of: one piece of text with one style.
     */
    static FormattedText m_130762_(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                return consumer.m_130809_(text);
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
                // The parent style is ignored here, whereas the game's of merges this piece's
                // style onto the parent before passing it on.
                return consumer.m_7164_(style, text);
            }
        };
    }

    /**
     * composite: the pieces in order, stopping at the first present result.
     */
    static FormattedText m_130773_(List<FormattedText> pieces) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> m_5651_(ContentConsumer<T> consumer) {
                for (FormattedText piece : pieces) {
                    Optional<T> result = piece.m_5651_(consumer);
                    if (result.isPresent()) {
                        return result;
                    }
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText piece : pieces) {
                    Optional<T> result = piece.m_7451_(consumer, style);
                    if (result.isPresent()) {
                        return result;
                    }
                }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> m_130809_(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> m_7164_(Style style, String text);
    }
}
