// Stand-in for Minecraft's ResourceLocation, not the game's code: a validated namespace:path pair.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    public ResourceLocation {
        if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9/._-]*")) {
            throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        }
    }

    /**
     * tryParse: null for an invalid location; the namespace defaults to minecraft.
     */
    public static ResourceLocation m_135820_(String location) {
        int colon = location.indexOf(':');
        String namespace = colon > 0 ? location.substring(0, colon) : "minecraft";
        try {
            return new ResourceLocation(namespace, location.substring(colon + 1));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * withSuffix.
     */
    public ResourceLocation m_266382_(String suffix) {
        return new ResourceLocation(namespace, path + suffix);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
