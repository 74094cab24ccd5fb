// Stand-in for Minecraft's TextColor, not the game's code: an RGB value.
package net.minecraft.network.chat;

public record TextColor(int value) {

    /**
     * fromRgb.
     */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    /**
     * getValue.
     */
    public int m_131265_() {
        return value;
    }
}
