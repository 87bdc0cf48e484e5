/*
 * Keeps per-chunk counts of tracked blocks for one level, up to 1024 chunks, alongside running
 * totals per block, and persists them with a versioned codec. sample reads each non-empty
 * section's states, keeps the IDs that PortBlockInstability.tracked accepts, and hands them to
 * put. put adds to both maps at once, which keeps totals equal to the sum of all samples. Data
 * saved under another version loads as an empty profile.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Holds a bounded profile of tracked block counts for sampled chunks of one level. */
final class PortBlockProfileSavedData extends SavedData {
    static final int MIN_AGE_SAMPLES = 401;
    static final int MIN_BASELINE_SAMPLES = 500;
    static final int MAX_SAMPLES = 1024;

    private static final int VERSION = 2;
    /**
     * When decoding, the samples list is limited to MAX_SAMPLES entries.
     */
    private static final Codec<PortBlockProfileSavedData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.fieldOf("version").forGetter(data -> VERSION),
                    Sample.CODEC.listOf(0, MAX_SAMPLES).fieldOf("samples")
                            .forGetter(data -> data.samples.entrySet().stream().map(entry ->
                                    new Sample(entry.getKey(), entry.getValue())).toList())
            ).apply(instance, PortBlockProfileSavedData::new));
    private static final SavedDataType<PortBlockProfileSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("rivencraft", "block_profile"),
            () -> new PortBlockProfileSavedData(VERSION, List.of()), CODEC);

    /**
     * Keys are packed ChunkPos values.
     */
    private final Map<Long, Map<Identifier, Integer>> samples = new HashMap<>();
    /**
     * Not serialized; it is rebuilt through put while loading.
     */
    private final Map<Identifier, Long> totals = new HashMap<>();

    /**
     * A version mismatch leaves the profile empty, so sampling starts over.
     */
    private PortBlockProfileSavedData(int version, List<Sample> values) {
        if (version != VERSION) return;
        for (Sample value : values) put(value.chunk(), value.counts());
    }

    static PortBlockProfileSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    int count() { return samples.size(); }
    boolean contains(ChunkPos pos) { return samples.containsKey(pos.pack()); }
    Map<Identifier, Long> totals() { return Map.copyOf(totals); }

    /**
     * A chunk with no tracked blocks is still stored with an empty map and counts toward count().
     */
    boolean sample(LevelChunk chunk) {
        if (count() >= MAX_SAMPLES || contains(chunk.getPos())) return false;
        Map<Identifier, Integer> counts = new HashMap<>();
        for (LevelChunkSection section : chunk.getSections()) {
            if (section.hasOnlyAir()) continue;
            // Counts are reported per block state, so several states of one block are merged under
            // the block's ID.
            section.getStates().count((state, amount) -> {
                Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                if (PortBlockInstability.tracked(id)) counts.merge(id, amount, Integer::sum);
            });
        }
        put(chunk.getPos().pack(), counts);
        setDirty();
        return true;
    }

    /**
     * Skipping duplicates keeps totals from being counted twice for one chunk, whether during
     * loading or live sampling.
     */
    private void put(long pos, Map<Identifier, Integer> counts) {
        if (count() >= MAX_SAMPLES || samples.containsKey(pos)) return;
        samples.put(pos, Map.copyOf(counts));
        counts.forEach((id, amount) -> totals.merge(id, (long) amount, Long::sum));
    }

    /**
     * Counts below 1 fail to decode; merging in sample never produces a zero.
     */
    private record Sample(long chunk, Map<Identifier, Integer> counts) {
        private static final Codec<Sample> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.LONG.fieldOf("chunk").forGetter(Sample::chunk),
                        Codec.unboundedMap(Identifier.CODEC, Codec.intRange(1, Integer.MAX_VALUE))
                                .fieldOf("blocks").forGetter(Sample::counts)
                ).apply(instance, Sample::new));
    }
}
