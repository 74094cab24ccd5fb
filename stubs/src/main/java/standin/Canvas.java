// Stand-in renderer, not the game's: the list of what the stand-in host was asked to draw.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

public final class Canvas {
    /**
     * Glyph and Quads entries, in drawing order.
     */
    public static final List<Object> DRAWN = new ArrayList<>();

    private Canvas() {
    }

    /**
     * A plain glyph drawn by Font: corners top-left, bottom-left, bottom-right, top-right.
     */
    public record Glyph(int codePoint, List<Vector3f> corners, int color) {
    }

    /**
     * backgroundU and backgroundV are UV2 / 32767.
     */
    public record Vertex(Vector3f position, float u, float v, float backgroundU, float backgroundV, int alpha) {
    }

    /**
     * Textured quads uploaded with a shader, with the textures bound to its samplers.
     */
    public record Quads(List<Vertex> vertices, String shader, Map<String, Object> samplers) {
    }
}
