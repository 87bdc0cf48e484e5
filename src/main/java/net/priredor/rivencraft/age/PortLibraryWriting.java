/*
 * Keeps an ordered list of symbol ids for each age id as saved data in the overworld's storage, so
 * every dimension shares one copy. It is serialized under "ages" as a map from id to id list. put
 * replaces or removes an entry and marks the data dirty, so the change is written on the next
 * save.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved ordered symbol lists, keyed by age.
 */
final class PortLibraryWriting extends SavedData {
    static final Codec<PortLibraryWriting> CODEC = Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC.listOf())
            .fieldOf("ages")
            .codec()
            .xmap(PortLibraryWriting::new, data -> Map.copyOf(data.pages));

    static final SavedDataType<PortLibraryWriting> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("rivencraft", "library_writing"),
                    () -> new PortLibraryWriting(Map.of()),
                    CODEC
            );

    private final Map<Identifier, List<Identifier>> pages = new HashMap<>();

    /**
     * Stores immutable copies of the decoded lists in a mutable map.
     */
    private PortLibraryWriting(Map<Identifier, List<Identifier>> pages) {
        pages.forEach((ageId, symbols) -> this.pages.put(ageId, List.copyOf(symbols)));
    }

    static PortLibraryWriting get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Unknown ages give an empty list.
     */
    List<Identifier> symbols(Identifier ageId) {
        return pages.getOrDefault(ageId, List.of());
    }

    void put(Identifier ageId, List<Identifier> symbols) {
        // An empty list removes the age, and symbols() still returns an empty list for it.
        if (symbols.isEmpty()) {
            pages.remove(ageId);
        } else {
            pages.put(ageId, List.copyOf(symbols));
        }
        setDirty();
    }
}
