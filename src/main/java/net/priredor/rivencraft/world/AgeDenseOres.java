/*
 * Adds a second pass of ore placements to a chunk during Age generation and checks beforehand
 * whether an Age can support it. error rejects non-noise terrain and, when given biomes, requires
 * one of them to list a feature that isOre accepts. place gathers the biomes of the chunk and its
 * eight neighbours, keeps those the generator can produce, and collects their keyed ore placements
 * in id order. It then runs each placement once, seeded from the Age seed, chunk corner, feature
 * id and occurrence. Both paths use isOre and oreFeatures, so the check and the placement agree on
 * what counts as ore.
 */
package net.priredor.rivencraft.world;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.priredor.rivencraft.book.AgeBiomeSelection;
import net.priredor.rivencraft.book.AgeRuntimeProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.Tags;

/** Places an extra pass of the ore placements registered in nearby biomes. Ores are recognized from their OreConfiguration targets or the EXTRA_ORES tag; plain stone blobs are excluded. */
public final class AgeDenseOres {
    /**
     * ID is also the placed-feature tag name, so any placement tagged with it counts as ore even
     * without an ore block target.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("rivencraft", "dense_ores");
    public static final TagKey<PlacedFeature> EXTRA_ORES = TagKey.create(Registries.PLACED_FEATURE, ID);

    private AgeDenseOres() {
    }

    /**
     * Returns null when the page is allowed and a message otherwise. Biome ids that are missing
     * from the registry are dropped, so an empty list or one made only of unknown ids returns the
     * biome message.
     */
    public static String error(final AgeRuntimeProfile profile, final AgeBiomeSelection biomes, final RegistryAccess registries) {
        if (profile.terrain() != AgeRuntimeProfile.Terrain.NOISE) return "Dense Ores needs noise terrain with replaceable underground stone or netherrack";
        if (biomes == null) return null;
        final HolderLookup.RegistryLookup<Biome> registry = registries.lookupOrThrow(Registries.BIOME);
        final boolean eligible = biomes.biomes().stream().map(id -> registry.get(ResourceKey.create(Registries.BIOME, id))).flatMap(Optional::stream)
                .anyMatch(holder -> oreFeatures(holder).stream().anyMatch(AgeDenseOres::isOre));
        return eligible ? null : "Dense Ores needs at least one biome with registered ore placements";
    }

    /**
     * The tag check comes first. Otherwise the configuration must be an OreConfiguration with at
     * least one target whose output is an ore block, so blobs that only output stone fail.
     */
    public static boolean isOre(final Holder<PlacedFeature> holder) {
        if (holder.is(EXTRA_ORES)) return true;
        return holder.value().feature().value().config() instanceof OreConfiguration ore && ore.targetStates.stream().anyMatch(target -> isOreBlock(target.state));
    }

    /**
     * When the ores tag misses, the block's registry path decides: "iron_ore" ends with "_ore" and
     * passes, while "stone" matches neither test and fails.
     */
    private static boolean isOreBlock(final BlockState state) {
        if (state.is(Tags.Blocks.ORES)) return true;
        final String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("_ore") || path.contains("_ore_");
    }

    /**
     * Despite the name, this returns every feature in every generation step, and callers filter
     * with isOre. Flattening the per-step sets loses the step, and a feature listed in several
     * steps appears more than once.
     */
    private static List<Holder<PlacedFeature>> oreFeatures(final Holder<Biome> biome) {
        return biome.value().getGenerationSettings().features().stream().flatMap(HolderSet::stream).toList();
    }

    public static void place(final WorldGenLevel level, final ChunkAccess chunk, final ChunkGenerator generator, final long ageSeed, final int occurrence) {
        final Set<Holder<Biome>> biomes = new HashSet<>();
        // Radius 1 covers the 3 by 3 square of nine chunks centred on this one, reading the biome
        // palette of every section.
        ChunkPos.rangeClosed(chunk.getPos(), 1).forEach(pos -> {
            for (final LevelChunkSection section : level.getChunk(pos.x, pos.z).getSections()) section.getBiomes().getAll(biomes::add);
        });
        // Drops biomes that the generator's biome source cannot produce, so their placements are
        // never run here.
        biomes.retainAll(generator.getBiomeSource().possibleBiomes());

        // The TreeMap fixes the order by feature id rather than by HashSet iteration. putIfAbsent
        // keeps one run per id even when several biomes list the same placement.
        final Map<ResourceLocation, PlacedFeature> ores = new TreeMap<>();
        for (final Holder<Biome> biome : biomes) {
            for (final Holder<PlacedFeature> feature : oreFeatures(biome)) {
                if (!isOre(feature)) continue;
                feature.unwrapKey().ifPresent(key -> ores.putIfAbsent(key.location(), feature.value()));
            }
        }
        // The origin is the chunk's minimum X and Z corner at the lowest build height; each
        // placement's own modifiers choose positions from there.
        final BlockPos origin = new BlockPos(chunk.getPos().getMinBlockX(), level.getMinBuildHeight(), chunk.getPos().getMinBlockZ());
        // Multiplication binds tighter than xor, so each term is scaled by its own constant before
        // the terms are combined.
        for (final var entry : ores.entrySet()) {
            // Salting by chunk, feature id and occurrence keeps each ore placement's positions distinct and stable.
            final long seed = mix(ageSeed ^ origin.getX() * 341873128712L ^ origin.getZ() * 132897987541L
                    ^ entry.getKey().hashCode() * -7046029254386353131L ^ occurrence * -3335678366873096957L);
            // The biome-checked variant is used, so positions only place ore where the biome there
            // lists the feature.
            entry.getValue().placeWithBiomeCheck(level, generator, RandomSource.create(seed), origin);
        }
    }

    /**
     * Alternating xor-shifts and odd multiplications spread every input bit across the result, so
     * neighbouring chunk corners give unrelated seeds.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
