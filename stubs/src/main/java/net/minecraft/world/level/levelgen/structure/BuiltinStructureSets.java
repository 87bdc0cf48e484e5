// Stand-in for Minecraft's BuiltinStructureSets: resource keys of vanilla structure sets.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface BuiltinStructureSets {
    ResourceKey<StructureSet> VILLAGES = key("villages"), STRONGHOLDS = key("strongholds"), MINESHAFTS = key("mineshafts"),
            NETHER_COMPLEXES = key("nether_complexes");

    private static ResourceKey<StructureSet> key(String name) {
        return ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace(name));
    }
}
