// Stand-in for Minecraft's BakedGlyph, not the game's code: a glyph's cell in its atlas page and its quad.
package net.minecraft.client.gui.font.glyphs;

import java.util.List;

import net.minecraft.client.gui.font.GlyphRenderTypes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BakedGlyph {
    private final GlyphRenderTypes renderTypes;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;
    private final float left;
    private final float right;
    private final float up;
    private final float down;

    public BakedGlyph(GlyphRenderTypes renderTypes, float u0, float u1, float v0, float v1,
                      float left, float right, float up, float down) {
        this.renderTypes = renderTypes;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    /**
     * The quad's corners at (x, y) after the matrix: top-left, bottom-left, bottom-right, top-right;
     * drawing subtracts 3 from up and down, as the game does.
     */
    public List<Vector3f> corners(float x, float y, Matrix4f matrix) {
        return List.of(matrix.transformPosition(x + left, y + up - 3.0f, 0.0f, new Vector3f()),
                matrix.transformPosition(x + left, y + down - 3.0f, 0.0f, new Vector3f()),
                matrix.transformPosition(x + right, y + down - 3.0f, 0.0f, new Vector3f()),
                matrix.transformPosition(x + right, y + up - 3.0f, 0.0f, new Vector3f()));
    }
}
