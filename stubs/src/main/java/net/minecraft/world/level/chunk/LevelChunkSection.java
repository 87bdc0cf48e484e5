// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states and 4x4x4 biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(16, Blocks.AIR.defaultBlockState());
    private PalettedContainer<Holder<Biome>> biomes;
    private int nonEmpty;
    private int ticking;

    public LevelChunkSection(Holder<Biome> biome) { this.biomes = new PalettedContainer<>(4, biome); }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmpty--;
        if (!state.isAir()) nonEmpty++;
        if (old.isRandomlyTicking()) ticking--;
        if (state.isRandomlyTicking()) ticking++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmpty == 0; }
    /**
     * Counts only blocks. Minecraft's isRandomlyTicking is also true when a fluid in the section
     * ticks randomly, and this stub does not track fluids.
     */
    public boolean isRandomlyTicking() { return ticking > 0; }
    public boolean isRandomlyTickingBlocks() { return ticking > 0; }
    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) { return states.maybeHas(predicate); }
    public PalettedContainer<BlockState> getStates() { return states; }
    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }
    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) { biomes.set(x, y, z, biome); }
}
