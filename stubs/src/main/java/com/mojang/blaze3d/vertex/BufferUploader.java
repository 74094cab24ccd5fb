// Stand-in for Minecraft's BufferUploader, not the game's code: records the quads with the current
// shader and the textures bound to its samplers in standin.Canvas.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import standin.Canvas;

public final class BufferUploader {

    private BufferUploader() {
    }

    /**
     * drawWithShader.
     */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        ShaderInstance shader = RenderSystem.getShader();
        Canvas.DRAWN.add(new Canvas.Quads(buffer.vertices(), shader.getName(), shader.samplers()));
    }
}
