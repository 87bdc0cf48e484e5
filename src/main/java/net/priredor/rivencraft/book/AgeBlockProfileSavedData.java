/*
 * Keeps a per-level saved profile of tracked block counts, with one entry per sampled chunk plus
 * running totals across all entries. sample scans a loaded chunk and passes its counts to add,
 * which enforces the 1024-chunk cap and one entry per chunk position. load replays saved entries
 * through add, so totals are rebuilt from the samples rather than stored. AgeBlockInstability
 * fills these profiles and compares an age's totals with the overworld's.
 */
package net.priredor.rivencraft.book;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;

public final class AgeBlockProfileSavedData extends SavedData {
    /**
     * Saved data with any other version loads as an empty profile, so changing this value discards
     * earlier samples and sampling starts again.
     */
    private static final int PROFILE_VERSION = 2;
    static final int MIN_AGE_SAMPLES = 401;
    static final int MIN_BASELINE_SAMPLES = 500;
    static final int MAX_SAMPLES = 1024;
    private static final SavedData.Factory<AgeBlockProfileSavedData> FACTORY = new SavedData.Factory<>(
            AgeBlockProfileSavedData::new,
            AgeBlockProfileSavedData::load,
            null
    );

    /**
     * Keyed by ChunkPos.toLong; each value is an immutable copy of that chunk's tracked counts.
     */
    private final Map<Long, Map<ResourceLocation, Integer>> samples = new HashMap<>();
    /**
     * The sum of every sample's counts, kept in step by add; samples are never removed, so totals
     * only grow.
     */
    private final Map<ResourceLocation, Long> totals = new HashMap<>();

    AgeBlockProfileSavedData() {
    }

    static AgeBlockProfileSavedData get(ServerLevel level) {
        // One profile per level, stored under the same name in each level's data storage.
        return level.getDataStorage().computeIfAbsent(FACTORY, "rivencraft_block_profile");
    }

    int count() {
        return this.samples.size();
    }

    boolean contains(ChunkPos pos) {
        return this.samples.containsKey(pos.toLong());
    }

    /**
     * Returns an immutable snapshot, so callers cannot change the running totals.
     */
    Map<ResourceLocation, Long> totals() {
        return Map.copyOf(this.totals);
    }

    /**
     * Returns false without scanning when the profile is full or the chunk is already sampled.
     * Each non-empty section reports every distinct state with its block count, and states of the
     * same tracked block are merged under that block's id.
     */
    boolean sample(LevelChunk chunk) {
        if (this.samples.size() >= MAX_SAMPLES
                || this.samples.containsKey(chunk.getPos().toLong())) {
            return false;
        }
        Map<ResourceLocation, Integer> counts = new HashMap<>();
        for (LevelChunkSection section : chunk.getSections()) {
            if (section.hasOnlyAir()) {
                continue;
            }
            section.getStates().count((state, amount) -> {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                if (AgeBlockInstability.tracked(id)) {
                    counts.merge(id, amount, Integer::sum);
                }
            });
        }
        add(chunk.getPos(), counts);
        return true;
    }

    void add(ChunkPos pos, Map<ResourceLocation, Integer> counts) {
        // Checked again here because load calls add directly.
        if (this.samples.size() >= MAX_SAMPLES
                || this.samples.containsKey(pos.toLong())) {
            return;
        }
        this.samples.put(pos.toLong(), Map.copyOf(counts));
        // setDirty marks the profile so the level writes it on its next save.
        counts.forEach((id, amount) -> this.totals.merge(id, amount.longValue(), Long::sum));
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", PROFILE_VERSION);
        ListTag entries = new ListTag();
        for (Map.Entry<Long, Map<ResourceLocation, Integer>> sample : this.samples.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Chunk", sample.getKey());
            CompoundTag blocks = new CompoundTag();
            sample.getValue().forEach((id, amount) -> blocks.putInt(id.toString(), amount));
            entry.put("Blocks", blocks);
            entries.add(entry);
        }
        tag.put("Samples", entries);
        return tag;
    }

    static AgeBlockProfileSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AgeBlockProfileSavedData data = new AgeBlockProfileSavedData();
        if (tag.getInt("Version") != PROFILE_VERSION) {
            return data;
        }
        ListTag entries = tag.getList("Samples", Tag.TAG_COMPOUND);
        // Entries beyond MAX_SAMPLES are ignored. Ids that fail to parse and counts of zero or
        // less are dropped, and add skips any repeated chunk position.
        for (int index = 0; index < Math.min(entries.size(), MAX_SAMPLES); index++) {
            CompoundTag entry = entries.getCompound(index);
            CompoundTag blocks = entry.getCompound("Blocks");
            Map<ResourceLocation, Integer> counts = new HashMap<>();
            for (String key : blocks.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (id != null && blocks.getInt(key) > 0) {
                    counts.put(id, blocks.getInt(key));
                }
            }
            data.add(new ChunkPos(entry.getLong("Chunk")), counts);
        }
        return data;
    }
}
