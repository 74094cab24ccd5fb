// Stand-in for Minecraft's FormattedCharSink, not the game's code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {

    /**
     * Takes one glyph; false stops the visit.
     */
    boolean accept(int index, Style style, int codePoint);
}
