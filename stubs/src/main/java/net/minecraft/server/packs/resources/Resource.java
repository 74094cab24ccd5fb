// Stand-in for Minecraft's Resource, not the game's code: one file found on the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /**
     * open.
     */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
