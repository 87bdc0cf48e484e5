/*
 * Validates Caves and Ravines feature pages and carves them into a chunk. `validateCounts` and
 * `validateRegistry` check a page list before it is used: only these two pages, at most 32 of
 * each, and the needed minecraft carvers registered. `carve` handles each distinct page once. It
 * visits the 17 by 17 source chunks centred on the target and chooses the nether or the overworld
 * carver from the source's biome. It then seeds the random per source and carves into the target
 * through the shared mask.
 */
package net.priredor.rivencraft.age;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

/**
 * Caves and Ravines feature pages, carved with the vanilla `cave`, `nether_cave`
 * and `canyon` carvers from every source chunk within 8 chunks of the target.
 */
public final class PortCarverPages {
    public static final Identifier CAVES = Identifier.fromNamespaceAndPath("rivencraft", "feature/caves");
    public static final Identifier RAVINES = Identifier.fromNamespaceAndPath("rivencraft", "feature/ravines");
    /**
     * Each salt is XORed into the seed, so caves and ravines draw separate random streams for the
     * same source chunk.
     */
    private static final long CAVE_SALT = 4846249529777210689L;
    private static final long RAVINE_SALT = 5927113457442050892L;

    private PortCarverPages() {}

    public static boolean supports(Identifier page) {
        return CAVES.equals(page) || RAVINES.equals(page);
    }

    public static void validateCounts(List<Identifier> pages) {
        Map<Identifier, Integer> counts = new HashMap<>();
        for (Identifier page : pages) {
            // `merge` returns the updated count, so the 33rd copy of a page throws. Any other page
            // throws at once, and an empty list passes.
            if (!supports(page) || counts.merge(page, 1, Integer::sum) > 32) {
                throw new IllegalArgumentException("Carver plan requires Caves/Ravines pages, at most 32 per type");
            }
        }
    }

    public static void validateRegistry(List<Identifier> pages, HolderLookup.Provider registries) {
        // A list with no supported page skips the registry lookup entirely.
        if (pages.stream().noneMatch(PortCarverPages::supports)) return;
        HolderLookup.RegistryLookup<WorldCarver> carvers =
                registries.lookupOrThrow(Registries.CARVER);
        // CAVES requires cave, nether_cave and canyon, but canyon is skipped unless RAVINES is
        // also present. A RAVINES-only list checks canyon alone.
        for (String path : pages.contains(CAVES) ? List.of("cave", "nether_cave", "canyon") : List.of("canyon")) {
            if (path.equals("canyon") && !pages.contains(RAVINES)) continue;
            carvers.get(ResourceKey.create(Registries.CARVER, Identifier.withDefaultNamespace(path)))
                    .orElseThrow(() -> new IllegalArgumentException("Missing authored carver minecraft:" + path));
        }
    }

    public static void carve(ChunkGenerator generator, ChunkAccess chunk, RandomState randomState,
            HolderLookup.Provider registries, List<Identifier> pages, long seed, CarvingMask mask) {
        if (pages.isEmpty()) return;
        HolderLookup.RegistryLookup<WorldCarver> carvers =
                registries.lookupOrThrow(Registries.CARVER);
        BiomeResolver resolver = generator.getBiomeSource().createUncachedResolver(randomState);
        var context = new WorldGenerationContext(generator, chunk.getHeightAccessorForGeneration());
        // The zero seed is only a placeholder; `setLargeFeatureSeed` reseeds the random for every
        // source chunk.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        ChunkPos target = chunk.getPos();
        // Duplicate pages allowed by `validateCounts` are carved only once here.
        for (Identifier page : pages.stream().distinct().toList()) {
            boolean ravine = page.equals(RAVINES);
            WorldCarver overworld = (WorldCarver) carvers.getOrThrow(ResourceKey.create(Registries.CARVER,
                    Identifier.withDefaultNamespace(ravine ? "canyon" : "cave"))).value();
            // Ravines leave the nether carver null; nether sources are skipped for ravines below,
            // so it is never used there.
            WorldCarver nether = ravine ? null : (WorldCarver) carvers.getOrThrow(ResourceKey.create(Registries.CARVER,
                    Identifier.withDefaultNamespace("nether_cave"))).value();
            for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) {
                ChunkPos source = new ChunkPos(target.x() + dx, target.z() + dz);
                // The biome is sampled at the source chunk's minimum corner and quart y 0;
                // `QuartPos.fromBlock` divides block coordinates by 4.
                boolean isNether = resolver.getNoiseBiome(QuartPos.fromBlock(source.getMinBlockX()), 0,
                        QuartPos.fromBlock(source.getMinBlockZ())).is(BiomeTags.IS_NETHER);
                if (ravine && isNether) continue;
                WorldCarver carver = isNether ? nether : overworld;
                // The seed depends only on the world seed, the page type and the source chunk. For
                // example, the source at (3, -2) yields the same decision and carve path whichever
                // target chunk is being generated, so a carve continues across chunk borders.
                random.setLargeFeatureSeed(seed ^ (ravine ? RAVINE_SALT : CAVE_SALT), source.x(), source.z());
                // `isStartChunk` consumes values from the random before `carve` uses it, so the
                // two calls must stay in this order on the same random.
                if (carver.isStartChunk(random)) carver.carve(context, random, target, source, mask);
            }
        }
    }
}
