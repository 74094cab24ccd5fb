// Stand-in for Minecraft's DefaultVertexFormat, not the game's code.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * POSITION_TEX_LIGHTMAP_COLOR.
     */
    public static final VertexFormat f_85821_ = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
