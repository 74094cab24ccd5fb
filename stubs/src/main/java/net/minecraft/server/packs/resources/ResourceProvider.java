// Stand-in for Minecraft's ResourceProvider, not the game's code.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {

    /**
     * getResource: the resource at that location, or empty.
     */
    Optional<Resource> m_213713_(ResourceLocation location);
}
