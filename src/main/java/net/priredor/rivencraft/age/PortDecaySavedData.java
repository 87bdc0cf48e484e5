/*
 * Holds per-level decay state: a counter of apply attempts and, for each colour, an ordered list
 * of frontier positions. It is obtained through the level's data storage, and its codec reads at
 * most 1024 positions per colour. nextAttempt, add and remove mark the data dirty so that storage
 * saves it.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.priredor.rivencraft.block.DecayBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PortDecaySavedData extends SavedData {
    private static final int MAX_FRONTIER_PER_COLOR = 1_024;
    /**
     * A missing "attempts" field decodes as 0, and each colour's list is limited to
     * MAX_FRONTIER_PER_COLOR entries when decoding.
     */
    private static final Codec<PortDecaySavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("attempts", 0L).forGetter(data -> data.attempts),
            Codec.unboundedMap(StringRepresentable.fromEnum(DecayBlock.Color::values), BlockPos.CODEC.listOf(0, MAX_FRONTIER_PER_COLOR))
                    .fieldOf("frontiers").forGetter(data -> data.frontiers)
    ).apply(instance, PortDecaySavedData::new));
    private static final SavedDataType<PortDecaySavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("rivencraft", "decay"), () -> new PortDecaySavedData(0L, Map.of()), CODEC);

    /**
     * After the constructor every colour has a list, so frontier, add and remove never get a null
     * list.
     */
    private final EnumMap<DecayBlock.Color, List<BlockPos>> frontiers = new EnumMap<>(DecayBlock.Color.class);
    private long attempts;

    private PortDecaySavedData(long attempts, Map<DecayBlock.Color, List<BlockPos>> positions) {
        this.attempts = attempts;
        for (var color : DecayBlock.Color.values()) {
            // Duplicates are removed with their first order kept, and each list is copied into a
            // mutable ArrayList because add and remove change it.
            frontiers.put(color, new ArrayList<>(positions.getOrDefault(color, List.of()).stream().distinct()
                    .map(BlockPos::immutable).toList()));
        }
    }

    public static PortDecaySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns the value before the increment, so the first call gives 0.
     */
    public long nextAttempt() {
        setDirty();
        return attempts++;
    }

    /**
     * Returns the live list, so a caller that changes it directly bypasses setDirty.
     */
    public List<BlockPos> frontier(DecayBlock.Color color) {
        return frontiers.get(color);
    }

    public void add(DecayBlock.Color color, BlockPos pos) {
        var frontier = frontiers.get(color);
        if (frontier.contains(pos)) {
            return;
        }
        // Works first in, first out: at 1024 entries the oldest is dropped before appending, so
        // the size stays at 1024.
        if (frontier.size() >= MAX_FRONTIER_PER_COLOR) {
            frontier.removeFirst();
        }
        // Stored as an immutable copy so that a mutable position changed later by the caller
        // cannot alter the entry.
        frontier.add(pos.immutable());
        setDirty();
    }

    public void remove(DecayBlock.Color color, BlockPos pos) {
        if (frontiers.get(color).remove(pos)) {
            setDirty();
        }
    }
}
