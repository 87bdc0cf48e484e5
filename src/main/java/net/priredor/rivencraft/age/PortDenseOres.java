/*
 * Regenerates ore features for a chunk during world generation. It collects the biomes of the
 * chunk and its eight neighbours and keeps those the generator's biome source can produce. It then
 * gathers their placed features that count as ores and places each one count times, with seeds
 * derived from the age seed, the chunk origin, the feature id and the occurrence. hasOres and
 * isOre let callers check a biome or feature in advance.
 */
package net.priredor.rivencraft.age;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.AbstractOreFeature;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.Tags;

/** Places the ore features of nearby biomes again to raise ore density. */
public final class PortDenseOres {
    /** Placed features treated as ores even when their target blocks are not detected as ores. */
    public static final TagKey<PlacedFeature> EXTRA_ORES = TagKey.create(Registries.PLACED_FEATURE,
            Identifier.fromNamespaceAndPath("rivencraft", "dense_ores"));

    private PortDenseOres() {}

    public static boolean hasOres(Holder<Biome> biome) {
        return oreFeatures(biome).anyMatch(PortDenseOres::isOre);
    }

    /**
     * The tag overrides everything else. Otherwise only AbstractOreFeature features qualify, and
     * only when one of their target states is an ore block.
     */
    public static boolean isOre(Holder<PlacedFeature> holder) {
        if (holder.is(EXTRA_ORES)) {
            return true;
        }
        if (holder.value().feature().value() instanceof AbstractOreFeature ore) {
            return ore.targetStates().stream().anyMatch(target -> isOreBlock(target.state()));
        }
        return false;
    }

    private static boolean isOreBlock(BlockState state) {
        // Falls back to the registry path, so names such as "iron_ore" or "x_ore_y" count as ores.
        if (state.is(Tags.BlockItems.ORES.block())) {
            return true;
        }
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("_ore") || path.contains("_ore_");
    }

    private static Stream<Holder<PlacedFeature>> oreFeatures(Holder<Biome> biome) {
        // Flattens the feature sets of all generation steps into one stream without telling the
        // steps apart.
        return biome.value().getGenerationSettings().features().stream().flatMap(HolderSet::stream);
    }

    public static void place(WorldGenLevel level, ChunkAccess chunk, ChunkGenerator generator, long ageSeed, int count) {
        // A negative count also places nothing, because the loop below never runs.
        if (count == 0) {
            return;
        }
        Set<Holder<Biome>> biomes = new HashSet<>();
        // A radius of 1 covers the 3 by 3 chunks around this one, so the level must be able to
        // supply those neighbours.
        ChunkPos.rangeClosed(chunk.getPos(), 1).forEach(pos -> {
            for (LevelChunkSection section : level.getChunk(pos.x(), pos.z()).getSections()) {
                section.getBiomes().getAll(biomes::add);
            }
        });
        // Drops biomes that the generator's biome source cannot produce.
        biomes.retainAll(generator.getBiomeSource().possibleBiomes());
        // A TreeMap keyed by id gives a stable placement order regardless of HashSet order.
        // putIfAbsent keeps a feature shared by several biomes only once, and features without a
        // registry key are skipped.
        Map<Identifier, PlacedFeature> ores = new TreeMap<>();
        for (Holder<Biome> biome : biomes) {
            oreFeatures(biome).filter(PortDenseOres::isOre).forEach(feature -> feature.unwrapKey().ifPresent(key ->
                    ores.putIfAbsent(key.identifier(), feature.value())));
        }
        // Placement starts at the chunk's minimum x and z and the level's minimum y.
        BlockPos origin = new BlockPos(chunk.getPos().getMinBlockX(), level.getMinY(), chunk.getPos().getMinBlockZ());
        FeaturePlacer placer = new FeaturePlacer(level, generator);
        for (int occurrence = 0; occurrence < count; occurrence++) {
            for (Map.Entry<Identifier, PlacedFeature> entry : ores.entrySet()) {
                // Multiplications bind tighter than the XORs. The seed is therefore reproducible
                // and differs for each chunk, feature and occurrence, and mix spreads out small
                // input differences.
                long seed = mix(ageSeed ^ origin.getX() * 341873128712L ^ origin.getZ() * 132897987541L
                        ^ entry.getKey().hashCode() * -7046029254386353131L ^ occurrence * -3335678366873096957L);
                // Each placement gets its own RandomSource, so adding or removing one feature does
                // not shift the randomness of the others.
                placer.placeWithBiomeCheck(entry.getValue(), RandomSource.create(seed), origin);
            }
        }
    }

    /**
     * Scrambles the bits with alternating shifts and multiplications, so nearby inputs give
     * unrelated outputs.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}
