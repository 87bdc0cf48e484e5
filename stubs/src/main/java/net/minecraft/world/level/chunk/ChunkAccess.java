// Stand-in for Minecraft's ChunkAccess: a 16-wide column of sections with block entities, biomes and structure data.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import org.jetbrains.annotations.Nullable;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new HashMap<>();
    private CarvingMask carvingMask;
    protected ChunkStatus status = ChunkStatus.EMPTY;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, @Nullable Holder<Biome> biome) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
    }

    public ChunkPos getPos() { return chunkPos; }
    @Override public int getMinY() { return levelHeightAccessor.getMinY(); }
    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }
    public LevelHeightAccessor getHeightAccessorForGeneration() { return this; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public ChunkStatus getPersistedStatus() { return status; }
    public void setPersistedStatus(ChunkStatus status) { this.status = status; }
    public void markUnsaved() { unsaved = true; }
    public boolean tryMarkSaved() { boolean was = unsaved; unsaved = false; return was; }

    @Override public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) { return setBlockState(pos, state, 3); }

    // Returns the previous state, or null when nothing changed.
    @Nullable public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // The public class leaves this abstract; here the state is only stored and the heightmaps
        // updated, with none of the block-entity creation or neighbour callbacks a live chunk
        // performs.
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        for (Heightmap map : heightmaps.values()) map.update(pos.getX() & 15, y, pos.getZ() & 15, state);
        unsaved = true;
        return old;
    }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity removed = blockEntities.remove(pos); if (removed != null) removed.setRemoved(); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public Set<BlockPos> getBlockEntitiesPos() { return new HashSet<>(blockEntities.keySet()); }

    public void findBlocks(Predicate<BlockState> predicate, BiConsumer<BlockPos, BlockState> output) {
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (!section.maybeHas(predicate)) continue;
            int baseY = getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState state = section.getBlockState(x, y, z);
                if (predicate.test(state)) output.accept(new BlockPos(chunkPos.getMinBlockX() + x, baseY + y, chunkPos.getMinBlockZ() + z), state);
            }
        }
    }

    // Top block Y of the column (x, z; low four bits used) for the heightmap type, or minY - 1.
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
        return heightmaps.get(type).getFirstAvailable(x, z) - 1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }

    public CarvingMask getOrCreateCarvingMask() {
        if (carvingMask == null) carvingMask = new CarvingMask(getHeight(), getMinY());
        return carvingMask;
    }

    // ---- biomes (quart coordinates) ----
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        int minQuart = getMinY() >> 2;
        int qy = Math.clamp(y, minQuart, minQuart + (getHeight() >> 2) - 1);
        int index = getSectionIndex(qy << 2);
        return sections[index].getNoiseBiome(x & 3, qy & 3, z & 3);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx = chunkPos.getMinBlockX() >> 2, qz = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            int qy = getSectionYFromSectionIndex(i) << 2;
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++)
                sections[i].setNoiseBiome(x, y, z, resolver.getNoiseBiome(qx + x, qy + y, qz + z));
        }
    }
}
