/*
 * Checks the background directive. A glyph with a background is drawn as one batch of quads
 * through the effect_text shader, with the font page and the background image bound as samplers.
 * Its per-vertex background coordinates come from the offsets a and b, wrapped into the image, and
 * from size, and a size larger than the image splits the glyph into tiles. A missing image, a
 * cleared shader or a loaded cloudyapi each fall back to one plain glyph. Shader registration
 * throws when the fragment shader file cannot be found.
 */
package com.calneto.specialeffectstext;

import static com.calneto.specialeffectstext.Drawn.FONT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calneto.specialeffectstext.client.text.EffectTextClientModEvents;
import com.calneto.specialeffectstext.client.text.EffectTextRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Canvas;
import standin.Example;

class BackgroundEffectTest {
    /**
     * bg.png is 4 x 4 pixels.
     */
    private static final String BACKGROUND = "§{a=5, b=-2, background=test:textures/bg.png, size=2}A";

    /**
     * Before each test, cloudyapi is marked not loaded and Example.start runs, so the flag that
     * one test sets to true does not reach the next.
     */
    @BeforeEach
    void startTheMod() throws ReflectiveOperationException {
        ModList.get().setLoaded("cloudyapi", false);
        Example.start();
    }

    /**
     * Unlike Drawn.string, this takes a colour and keeps every drawn item, quads included. The
     * copy keeps the result after Canvas.DRAWN is next cleared.
     */
    private static List<Object> draw(String text, int color) {
        Canvas.DRAWN.clear();
        FONT.m_272078_(text, 0, 0, color, false, new Matrix4f(), null, Font.DisplayMode.NORMAL, 0, 0, false);
        return List.copyOf(Canvas.DRAWN);
    }

    private static void assertVertex(Canvas.Vertex vertex, float x, float y, float backgroundU, float backgroundV) {
        assertEquals(x, vertex.position().x, 1.0E-3);
        assertEquals(y, vertex.position().y, 1.0E-3);
        assertEquals(backgroundU, vertex.backgroundU(), 1.0E-4);
        assertEquals(backgroundV, vertex.backgroundV(), 1.0E-4);
    }

    @Test
    void backgroundFillsTheGlyphThroughTheShader() {
        // A colour with no alpha byte is drawn opaque, as the plain path draws it.
        List<Object> drawn = draw(BACKGROUND, 0xFFFFFF);
        // The glyph comes back only as quads: no separate plain Glyph is drawn alongside them.
        assertEquals(1, drawn.size());
        Canvas.Quads quads = (Canvas.Quads) drawn.get(0);
        assertEquals("special_effects_text:effect_text", quads.shader());
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        assertSame(textures.m_118506_(new ResourceLocation("minecraft", "default/0")), quads.samplers().get("FontSampler"));
        assertSame(textures.m_118506_(new ResourceLocation("test", "textures/bg.png")), quads.samplers().get("BackgroundSampler"));
        // a=5 and b=-2 wrap to pixel (1, 2); two pixels each way span the glyph.
        List<Canvas.Vertex> vertices = quads.vertices();
        assertEquals(4, vertices.size());
        // With a 4-pixel image, U runs from 1/4 to (1+2)/4 and V from 2/4 to 4/4. The corners go
        // top-left, bottom-left, bottom-right, top-right over the 5 by 8 glyph.
        assertVertex(vertices.get(0), 0, 0, 0.25f, 0.5f);
        assertVertex(vertices.get(1), 0, 8, 0.25f, 1.0f);
        assertVertex(vertices.get(2), 5, 8, 0.75f, 1.0f);
        assertVertex(vertices.get(3), 5, 0, 0.75f, 0.5f);
        // The atlas UVs are the glyph's cell, one sixteenth of the page.
        assertEquals(1.0f / 16, vertices.get(2).u() - vertices.get(0).u(), 1.0E-6);
        assertEquals(1.0f / 16, vertices.get(2).v() - vertices.get(0).v(), 1.0E-6);
        vertices.forEach(vertex -> assertEquals(255, vertex.alpha()));
    }

    @Test
    void glyphIsDrawnPlainWhenTheBackgroundCannotBe() throws ReflectiveOperationException {
        List<List<Object>> plain = new ArrayList<>();
        // Three fallbacks in turn: an image that does not exist, the textured-glyph shader set to
        // null, and cloudyapi loaded with the mod started again.
        plain.add(draw(BACKGROUND.replace("bg.png", "missing.png"), Drawn.WHITE));
        EffectTextRenderer.setTexturedGlyphShader(null);
        plain.add(draw(BACKGROUND, Drawn.WHITE));
        ModList.get().setLoaded("cloudyapi", true);
        Example.start();
        plain.add(draw(BACKGROUND, Drawn.WHITE));
        for (List<Object> drawn : plain) {
            // Each way must give exactly one plain 'A' glyph and no quads.
            assertEquals(1, drawn.size());
            assertEquals('A', ((Canvas.Glyph) drawn.get(0)).codePoint());
        }
    }

    @Test
    void sizeLargerThanTheImageTilesIt() {
        Canvas.Quads quads = (Canvas.Quads) draw("§{a=0, b=0, background=test:textures/bg.png, size=6}A", Drawn.WHITE).get(0);
        List<Canvas.Vertex> vertices = quads.vertices();
        // Six pixels over a 4-pixel image give two tiles each way: four quads of four vertices.
        assertEquals(16, vertices.size());
        // Pieces split where the image ends, 4 of the 6 pixels across the glyph's 5 by 8.
        float splitX = 5 * 4 / 6.0f;
        float splitY = 8 * 4 / 6.0f;
        // Quads run row by row, so indices 0 and 2 are the top-left and bottom-right of the first
        // tile, which shows the whole image.
        assertVertex(vertices.get(0), 0, 0, 0, 0);
        assertVertex(vertices.get(2), splitX, splitY, 1, 1);
        assertVertex(vertices.get(4), splitX, 0, 0, 0);
        // The right-hand tiles cover the last 2 of the 6 pixels, so U stops at 2/4; the lower
        // tiles likewise stop V at 0.5.
        assertVertex(vertices.get(6), 5, splitY, 0.5f, 1);
        assertVertex(vertices.get(8), 0, splitY, 0, 0);
        assertVertex(vertices.get(10), splitX, 8, 1, 0.5f);
        assertVertex(vertices.get(12), splitX, splitY, 0, 0);
        assertVertex(vertices.get(14), 5, 8, 0.5f, 0.5f);
    }

    @Test
    void missingShaderFileThrows() {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // Lookups for any .fsh path find nothing, while other paths use the client's resource
        // manager, so only the fragment shader is missing.
        RegisterShadersEvent event = new RegisterShadersEvent(location -> location.path().endsWith(".fsh")
                ? Optional.empty() : resources.m_213713_(location));
        assertThrows(IOException.class, () -> EffectTextClientModEvents.onRegisterShaders(event));
    }
}
