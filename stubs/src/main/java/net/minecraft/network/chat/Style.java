// Stand-in for Minecraft's Style, not the game's code: colour, bold, italic and font only.
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

public record Style(TextColor color, boolean bold, boolean italic, ResourceLocation font) {
    public static final ResourceLocation DEFAULT_FONT = new ResourceLocation("minecraft", "default");
    public static final Style f_131099_ = new Style(null, false, false, null);

    /**
     * getColor.
     */
    public TextColor m_131135_() {
        return color;
    }

    /**
     * withColor.
     */
    public Style m_131148_(TextColor color) {
        return new Style(color, bold, italic, font);
    }

    /**
     * withBold.
     */
    public Style m_131136_(Boolean bold) {
        // A null argument fails on unboxing here and in withItalic, whereas the game takes null to
        // leave the flag unset.
        return new Style(color, bold, italic, font);
    }

    /**
     * withItalic.
     */
    public Style m_131155_(Boolean italic) {
        return new Style(color, bold, italic, font);
    }

    /**
     * isBold.
     */
    public boolean m_131154_() {
        return bold;
    }

    /**
     * isItalic.
     */
    public boolean m_131161_() {
        return italic;
    }

    /**
     * getFont.
     */
    public ResourceLocation m_131192_() {
        return font == null ? DEFAULT_FONT : font;
    }
}
