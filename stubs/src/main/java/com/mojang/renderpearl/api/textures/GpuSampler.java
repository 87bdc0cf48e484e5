// Stand-in for RenderPearl's GpuSampler: sampler settings.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {}
