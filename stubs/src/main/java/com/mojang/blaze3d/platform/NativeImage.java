// Stand-in for Blaze3D's NativeImage: an ARGB pixel array (PNG read through javax.imageio).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // The stub keeps pixels in a heap array and ignores useCalloc, unlike Minecraft, which
        // allocates native memory and frees it in close; here close does nothing.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage image = ImageIO.read(stream);
        if (image == null) throw new IOException("Not a readable image");
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < result.height; y++)
            for (int x = 0; x < result.width; x++) result.setPixel(x, y, image.getRGB(x, y));
        return result;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** ARGB colour of a pixel. */
    public int getPixel(int x, int y) { check(x, y); return pixels[y * width + x]; }
    public void setPixel(int x, int y, int argb) { check(x, y); pixels[y * width + x] = argb; }
    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
    }
    @Override public void close() {}
}
