// Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a level may place, with its seed and biome source.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Unlike Minecraft's class, this stub computes and caches no concentric-ring placements; it only
 * keeps the seed, origin, biome source and kept structure sets.
 */
public final class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final ChunkPos origin;
    private final List<Holder<StructureSet>> possibleStructureSets;

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed, ChunkPos origin,
            List<Holder<StructureSet>> sets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.origin = origin;
        this.possibleStructureSets = sets;
    }

    public static ChunkGeneratorStructureState createForFlat(RandomState random, long seed, ChunkPos origin, BiomeSource biomes,
            Stream<Holder<StructureSet>> sets) {
        return new ChunkGeneratorStructureState(random, biomes, seed, origin, sets.toList());
    }

    /** Keeps the sets that have a structure able to spawn in a biome of the source. */
    public static ChunkGeneratorStructureState createForNormal(RandomState random, long seed, ChunkPos origin, BiomeSource biomes,
            HolderLookup<StructureSet> sets) {
        List<Holder<StructureSet>> kept = sets.listElements().map(holder -> (Holder<StructureSet>) holder)
                .filter(holder -> holder.value().structures().stream()
                        .anyMatch(entry -> entry.structure().value().biomes().stream().anyMatch(biomes.possibleBiomes()::contains)))
                .toList();
        return new ChunkGeneratorStructureState(random, biomes, seed, origin, kept);
    }
}
