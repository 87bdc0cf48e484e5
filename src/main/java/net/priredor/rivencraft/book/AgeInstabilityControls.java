/*
 * Keeps one server-wide set of Age IDs whose instability is switched off, stored in the
 * overworld's data storage so every level resolves the same instance. An Age is enabled unless its
 * ID is in the set, and the set is saved as a list of UUID entries.
 */
package net.priredor.rivencraft.book;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** System-wide instability controls; empty storage means every Age is enabled. */
public final class AgeInstabilityControls extends SavedData {
    private static final String DATA_NAME = "rivencraft_instability_controls";
    private static final SavedData.Factory<AgeInstabilityControls> FACTORY = new SavedData.Factory<>(
            AgeInstabilityControls::new, AgeInstabilityControls::load, null);
    private final Set<UUID> disabled = new HashSet<>();

    public static AgeInstabilityControls get(ServerLevel level) {
        // Always resolves through the overworld and creates an empty instance on first use.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }
    public boolean enabled(UUID ageId) { return !disabled.contains(ageId); }
    public boolean setEnabled(UUID ageId, boolean enabled) {
        // Returns true only when the set actually changed, and marks the data dirty only then, so
        // repeated calls cause no extra save.
        boolean changed = enabled ? disabled.remove(ageId) : disabled.add(ageId);
        if (changed) setDirty();
        return changed;
    }

    static AgeInstabilityControls load(CompoundTag tag, HolderLookup.Provider registries) {
        var result = new AgeInstabilityControls();
        var list = tag.getList("DisabledAges", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var entry = list.getCompound(i);
            // Entries without a UUID `Id` are skipped instead of failing the load.
            if (entry.hasUUID("Id")) result.disabled.add(entry.getUUID("Id"));
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        // IDs are written in sorted order, so the saved output is stable between saves.
        disabled.stream().sorted().forEach(id -> {
            var entry = new CompoundTag();
            entry.putUUID("Id", id);
            list.add(entry);
        });
        tag.put("DisabledAges", list);
        return tag;
    }
}
