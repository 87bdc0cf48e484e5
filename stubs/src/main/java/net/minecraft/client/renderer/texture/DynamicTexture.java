// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage the caller fills and uploads.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        super(label.get(), image.getWidth(), image.getHeight());
        this.pixels = image;
    }
    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        super(label, width, height);
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() { return pixels; }
    /**
     * Only counts calls; Minecraft copies the pixels into the GPU texture.
     */
    public void upload() { uploads++; }
    @Override public void close() {
        super.close();
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
