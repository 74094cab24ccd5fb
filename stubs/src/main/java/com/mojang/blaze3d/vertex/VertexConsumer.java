// Stand-in for Minecraft's VertexConsumer, not the game's code.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {

    /**
     * vertex, with the position transformed by the matrix.
     */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    /**
     * uv.
     */
    VertexConsumer m_7421_(float u, float v);

    /**
     * uv2.
     */
    VertexConsumer m_7120_(int u, int v);

    /**
     * color.
     */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /**
     * endVertex.
     */
    void m_5752_();
}
