// Stand-in for Minecraft's FontSet, not the game's code: bakes each code point into a 16 x 16 cell
// grid of atlas pages on first use, registering each page in the TextureManager as name/index.
package net.minecraft.client.gui.font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class FontSet {
    private static final int CELLS = 16;

    private final TextureManager textureManager;
    private final ResourceLocation name;
    private final List<FontTexture> textures = new ArrayList<>();
    private final Map<Integer, BakedGlyph> glyphs = new HashMap<>();
    private GlyphRenderTypes pageRenderTypes;

    public FontSet(TextureManager textureManager, ResourceLocation name) {
        this.textureManager = textureManager;
        this.name = name;
    }

    /**
     * getGlyph.
     */
    public BakedGlyph m_95078_(int codePoint) {
        BakedGlyph glyph = glyphs.get(codePoint);
        if (glyph == null) {
            glyph = bake(codePoint);
            glyphs.put(codePoint, glyph);
        }
        return glyph;
    }

    /**
     * Each glyph gets one equal cell of a 16 by 16 grid and a fixed quad here; the game packs each
     * glyph's bitmap at its own size.
     */
    private BakedGlyph bake(int codePoint) {
        int cell = glyphs.size() % (CELLS * CELLS);
        if (cell == 0) {
            ResourceLocation location = name.m_266382_("/" + textures.size());
            pageRenderTypes = new GlyphRenderTypes();
            FontTexture page = new FontTexture(pageRenderTypes, location);
            textures.add(page);
            textureManager.m_118495_(location, page);
        }
        float u0 = (float) (cell % CELLS) / CELLS;
        float v0 = (float) (cell / CELLS) / CELLS;
        int advance = codePoint == ' ' ? 4 : 6;
        return new BakedGlyph(pageRenderTypes, u0, u0 + 1.0f / CELLS, v0, v0 + 1.0f / CELLS, 0.0f, advance - 1.0f, 3.0f, 11.0f);
    }
}
