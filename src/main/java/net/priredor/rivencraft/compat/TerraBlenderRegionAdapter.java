/*
 * Builds a sorted list of the non-vanilla biome ids that the registered TerraBlender regions of
 * one dimension type would place. Each region reports its biome mappings through a callback, and
 * the ids are filtered and collected into an insertion-ordered set before sorting.
 */
package net.priredor.rivencraft.compat;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

final class TerraBlenderRegionAdapter {
    private TerraBlenderRegionAdapter() {}

    /**
     * Picks NETHER regions when nether is true and OVERWORLD otherwise, and resolves each key
     * against the given registry access.
     */
    static List<Identifier> collect(RegistryAccess registries, boolean nether) {
        Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        RegionType type = nether ? RegionType.NETHER : RegionType.OVERWORLD;
        Set<Identifier> ids = new LinkedHashSet<>();

        for (Region region : Regions.get(type)) {
            region.addBiomes(biomes, mapping -> {
                ResourceKey<Biome> key = mapping.getSecond();
                Identifier id = key.identifier();
                // Skips the "minecraft" namespace, the deferred placeholder id, and any id this
                // registry does not contain, so only mod biomes that actually exist are returned.
                if (!id.getNamespace().equals("minecraft")
                        && !id.equals(PortRegistryPages.DEFERRED_PLACEHOLDER)
                        && biomes.containsKey(id)) {
                    ids.add(id);
                }
            });
        }
        // The set removes biomes that several regions add, and sorting by Identifier's natural
        // order makes the result independent of region registration order.
        return ids.stream().sorted().toList();
    }
}
