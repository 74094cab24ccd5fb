// Stand-in for Minecraft's BufferBuilder, not the game's code: collects vertices for standin.Canvas.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.Canvas;

public class BufferBuilder implements VertexConsumer {
    private final List<Canvas.Vertex> vertices = new ArrayList<>();
    private Vector3f position;
    private float u;
    private float v;
    private int backgroundU;
    private int backgroundV;
    private int alpha;

    /**
     * begin.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        // Mode and format are ignored here, unlike the game's builder, which lays out vertices by
        // the format.
        vertices.clear();
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        position = matrix.transformPosition(x, y, z, new Vector3f());
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        backgroundU = u;
        backgroundV = v;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        // Only alpha is kept; the game's BufferBuilder writes red, green and blue too.
        this.alpha = alpha;
        return this;
    }

    @Override
    public void m_5752_() {
        // UV2 carries the background UV scaled to 0..32767, as the shader reads it.
        vertices.add(new Canvas.Vertex(position, u, v, backgroundU / 32767.0f, backgroundV / 32767.0f, alpha));
    }

    /**
     * end.
     */
    public RenderedBuffer m_231175_() {
        return new RenderedBuffer(List.copyOf(vertices));
    }

    public record RenderedBuffer(List<Canvas.Vertex> vertices) {
    }
}
