// Stand-in for Minecraft's AbstractTexture, not the game's code: no pixels are uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
