// Stand-in for RenderPearl's GpuFormat: texture formats.
package com.mojang.renderpearl.api;

public enum GpuFormat { RGBA8_UNORM, DEPTH32_FLOAT }
