// Stand-in for Minecraft's MultiBufferSource, not the game's code: the mod only passes it on.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
