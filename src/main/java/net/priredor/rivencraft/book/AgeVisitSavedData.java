/*
 * Records which Ages, by UUID, have been visited at least once, and persists them as a list of
 * compound entries in world saved data. get always resolves through the overworld's data storage,
 * so every level shares one instance. markFirstVisit reports whether a visit is the first one and
 * flags the data dirty, so the next save writes the new ID.
 */
package net.priredor.rivencraft.book;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class AgeVisitSavedData extends SavedData {
    private static final String DATA_NAME = "rivencraft_age_visits";
    private static final String VISITED_AGES_TAG = "VisitedAges";
    private static final String AGE_ID_TAG = "AgeId";
    private static final Factory<AgeVisitSavedData> FACTORY = new Factory<>(
            AgeVisitSavedData::new,
            AgeVisitSavedData::load,
            null);
    private final Set<UUID> visitedAges = new HashSet<>();

    public static AgeVisitSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public boolean markFirstVisit(UUID ageId) {
        // Set.add returns false for a duplicate, so a repeat visit returns false and leaves the
        // data clean.
        if (!visitedAges.add(ageId)) return false;
        setDirty();
        return true;
    }

    private static AgeVisitSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        AgeVisitSavedData data = new AgeVisitSavedData();
        // 10 is the NBT compound tag type. An entry without an AgeId UUID is skipped instead of
        // failing the load.
        for (int i = 0; i < tag.getList(VISITED_AGES_TAG, 10).size(); ++i) {
            CompoundTag entry = tag.getList(VISITED_AGES_TAG, 10).getCompound(i);
            if (entry.hasUUID(AGE_ID_TAG)) data.visitedAges.add(entry.getUUID(AGE_ID_TAG));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag ages = new ListTag();
        for (UUID ageId : visitedAges) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID(AGE_ID_TAG, ageId);
            ages.add(entry);
        }
        // The list order follows HashSet iteration, so it is arbitrary; load rebuilds a set, so
        // the order does not matter.
        tag.put(VISITED_AGES_TAG, ages);
        return tag;
    }
}
