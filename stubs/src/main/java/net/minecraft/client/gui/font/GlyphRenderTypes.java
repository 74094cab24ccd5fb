// Stand-in for Minecraft's GlyphRenderTypes, not the game's code: the render types of one atlas page,
// shared by the page and its glyphs and compared by identity.
package net.minecraft.client.gui.font;

public final class GlyphRenderTypes {
}
