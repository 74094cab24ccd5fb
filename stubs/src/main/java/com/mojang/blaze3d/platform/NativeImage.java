// Stand-in for Minecraft's NativeImage, not the game's code: reads an image's size through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * read.
     */
    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) {
            throw new IOException("Unreadable image");
        }
        return new NativeImage(image.getWidth(), image.getHeight());
    }

    /**
     * getWidth.
     */
    public int m_84982_() {
        return width;
    }

    /**
     * getHeight.
     */
    public int m_85084_() {
        return height;
    }

    /**
     * This does nothing here; the game's NativeImage frees its native pixel memory on close.
     */
    @Override
    public void close() {
    }
}
