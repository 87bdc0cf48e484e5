// Stand-in for RenderPearl's GpuTexture: a sized texture with a format (no GPU memory).
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public record GpuTexture(String label, GpuFormat getFormat, int getWidth, int getHeight) implements UncheckedAutoCloseable {
    @Override public void close() {}
}
