// Stand-in for Minecraft's ResourceManager, not the game's code.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
