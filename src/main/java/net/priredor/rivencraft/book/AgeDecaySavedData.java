/*
 * Per-level saved data holding, for each decay color, a capped list of frontier positions, plus a
 * counter that apply mixes into its random seed. get loads or creates the instance in the level's
 * data storage. The mutators mark it dirty so that the level saves it, and save and load convert
 * it to and from NBT with one position list per color, keyed by serialized name.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.priredor.rivencraft.block.DecayBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class AgeDecaySavedData extends SavedData {
    /**
     * Once a color's list reaches this size, add evicts the oldest entry before appending.
     */
    private static final int MAX_FRONTIER_PER_COLOR = 1024;
    private static final Factory<AgeDecaySavedData> FACTORY = new Factory<>(
            AgeDecaySavedData::new, AgeDecaySavedData::load, null);

    /**
     * The constructor gives every color a list, and load builds on the constructor, so frontier
     * and add never see a missing list.
     */
    private final EnumMap<DecayBlock.Color, List<BlockPos>> frontiers = new EnumMap<>(DecayBlock.Color.class);
    private long attempts;

    public AgeDecaySavedData() {
        for (DecayBlock.Color color : DecayBlock.Color.values()) {
            this.frontiers.put(color, new ArrayList<>());
        }
    }

    /**
     * Data storage is per ServerLevel, so each dimension keeps its own frontiers under this name.
     */
    public static AgeDecaySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, "rivencraft_decay");
    }

    /**
     * Returns the value before incrementing, so the first call yields 0 and leaves 1 stored.
     */
    public long nextAttempt() {
        this.setDirty();
        return this.attempts++;
    }

    /**
     * Returns the live list, so changes made through it skip setDirty.
     */
    public List<BlockPos> frontier(DecayBlock.Color color) {
        return this.frontiers.get(color);
    }

    public void add(DecayBlock.Color color, BlockPos pos) {
        List<BlockPos> frontier = this.frontiers.get(color);
        if (frontier.contains(pos)) return;
        // Removing index 0 drops the earliest-added position, since new ones are appended at the
        // end.
        if (frontier.size() >= MAX_FRONTIER_PER_COLOR) {
            frontier.remove(0);
        }
        // Stores an immutable copy so that a mutable BlockPos passed in cannot later change the
        // entry.
        frontier.add(pos.immutable());
        this.setDirty();
    }

    public void remove(DecayBlock.Color color, BlockPos pos) {
        if (this.frontiers.get(color).remove(pos)) {
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("Attempts", this.attempts);
        for (DecayBlock.Color color : DecayBlock.Color.values()) {
            ListTag positions = new ListTag();
            for (BlockPos pos : this.frontiers.get(color)) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("X", pos.getX());
                entry.putInt("Y", pos.getY());
                entry.putInt("Z", pos.getZ());
                positions.add(entry);
            }
            tag.put(color.getSerializedName(), positions);
        }
        return tag;
    }

    static AgeDecaySavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AgeDecaySavedData data = new AgeDecaySavedData();
        // A missing key reads as 0, and a negative stored value is clamped to 0.
        data.attempts = Math.max(0, tag.getLong("Attempts"));
        for (DecayBlock.Color color : DecayBlock.Color.values()) {
            // A missing color key gives an empty list. Entries past the cap are ignored, and load
            // does not remove duplicates.
            ListTag positions = tag.getList(color.getSerializedName(), Tag.TAG_COMPOUND);
            for (int index = 0; index < Math.min(positions.size(), MAX_FRONTIER_PER_COLOR); index++) {
                CompoundTag entry = positions.getCompound(index);
                data.frontiers.get(color).add(new BlockPos(
                        entry.getInt("X"),
                        entry.getInt("Y"),
                        entry.getInt("Z")));
            }
        }
        return data;
    }
}
