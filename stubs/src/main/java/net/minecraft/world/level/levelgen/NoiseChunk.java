// Stand-in for Minecraft's NoiseChunk: per-chunk noise sampling state (plain: the settings and chunk it was made for).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;

public class NoiseChunk {
    private final ChunkAccess chunk;
    private final NoiseGeneratorSettings settings;

    public NoiseChunk(ChunkAccess chunk, NoiseGeneratorSettings settings) {
        this.chunk = chunk;
        this.settings = settings;
    }
}
