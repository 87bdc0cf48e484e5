// Stand-in for RenderPearl's GpuTextureView: a view of a GpuTexture.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public record GpuTextureView(GpuTexture texture) implements UncheckedAutoCloseable {
    @Override public void close() {}
}
