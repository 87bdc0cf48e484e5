/*
 * Places chunk vegetation for the flowers, trees and huge_trees pages in two passes. First come
 * desert plants from DesertVegetation in biomes that isDesert accepts. Then a vanilla placed
 * feature runs, and its final positions skip desert, End and cave biomes. DesertVegetation sees
 * the world only through an adapter over the WorldGenLevel that reads heights, biomes and blocks
 * and sets sand, cactus or dead bush. The desert pass draws a single long from the shared random
 * before the vanilla pass uses it.
 */
package net.priredor.rivencraft.age;

import java.util.Optional;

import net.priredor.rivencraft.shared.DesertVegetation;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

public final class PortSurfaceVegetation {

	public static final TagKey<Biome> DESERTS = TagKey.create(
		Registries.BIOME, Identifier.fromNamespaceAndPath(
			"rivencraft", "desert_vegetation"));

	private PortSurfaceVegetation() {
	}

	/**
	 * End biomes and biomes that PortRegistryPages counts as caves are never deserts, even when
	 * tagged.
	 */
	public static boolean isDesert(Holder<Biome> biome) {
		return biome.is(DESERTS)
			&& !biome.is(BiomeTags.IS_END)
			&& !PortRegistryPages.isCaveBiome(biome);
	}

	public static void place(WorldGenLevel level, ChunkGenerator generator,
			ChunkAccess chunk, String page, Identifier placedId,
			RandomSource random) {
		// Any other page name throws before anything is placed.
		var kind = switch (page) {
			case "flowers" -> DesertVegetation.Kind.FLOWERS;
			case "trees" -> DesertVegetation.Kind.TREES;
			case "huge_trees" -> DesertVegetation.Kind.HUGE_TREES;
			default -> throw new IllegalArgumentException(
				"Not a generic vegetation page: " + page);
		};
		int x = chunk.getPos().getMinBlockX();
		int z = chunk.getPos().getMinBlockZ();
		// Seeded from one draw of random, so the vanilla pass sees the same random state no matter
		// how many values the desert pass consumes.
		RandomSource desertRandom = RandomSource.create(random.nextLong());
		DesertVegetation.place(new DesertVegetation.World() {
			@Override public int surfaceY(int px, int pz) {
				// This heightmap ignores leaves, so surface lookups land below tree canopies.
				return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
			}

			@Override public int maxY() { return level.getMaxY(); }
			@Override public boolean desert(int px, int py, int pz) {
				return isDesert(level.getBiome(new BlockPos(px, py, pz)));
			}

			@Override public DesertVegetation.Ground ground(int px, int py, int pz) {
				BlockState state = level.getBlockState(new BlockPos(px, py, pz));
				// Sand and red sand count as SAND. Dirt or grass blocks count as SOIL only when
				// the block below has a sturdy top face. Everything else is OTHER.
				if (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND))
					return DesertVegetation.Ground.SAND;
				return (state.is(BlockTags.DIRT) || state.is(BlockTags.GRASS_BLOCKS))
					&& level.getBlockState(new BlockPos(px, py - 1, pz))
						.isFaceSturdy(level, new BlockPos(px, py - 1, pz), Direction.UP)
					? DesertVegetation.Ground.SOIL
					: DesertVegetation.Ground.OTHER;
			}

			@Override public boolean air(int px, int py, int pz) {
				return level.getBlockState(new BlockPos(px, py, pz)).isAir();
			}

			@Override public void set(int px, int py, int pz, DesertVegetation.Plant plant) {
				Block block = switch (plant) {
					case SAND -> Blocks.SAND;
					case CACTUS -> Blocks.CACTUS;
					case DEAD_BUSH -> Blocks.DEAD_BUSH;
				};
				// Flag 2 sends the change to clients without triggering neighbour block updates.
				level.setBlock(new BlockPos(px, py, pz), block.defaultBlockState(), 2);
			}
		}, kind, x, z, desertRandom::nextInt);

		PlacedFeature vanilla = level.registryAccess()
			.lookupOrThrow(Registries.PLACED_FEATURE)
			.getOrThrow(ResourceKey.create(Registries.PLACED_FEATURE, placedId))
			.value();
		PlacementContext context = new PlacementContext(level, generator, Optional.empty());
		// Starts at the chunk's minimum corner at the lowest Y; placement modifiers move the
		// position from there.
		placeOrdinary(vanilla, context, random, 0, new BlockPos(x, level.getMinY(), z));
	}

	/**
	 * Applies the modifiers recursively from index; the callback given to modify resumes at the
	 * next index from the position it receives. BiomeFilter is skipped and replaced by the check
	 * at the end, which also refuses deserts, so vanilla vegetation is not placed in biomes the
	 * desert pass covers.
	 */
	private static void placeOrdinary(PlacedFeature feature,
			PlacementContext context, RandomSource random, int index,
			BlockPos position) {
		// Once all modifiers have run, the feature is placed only when the biome at the final
		// position is not End, cave or desert.
		if (index == feature.placement().size()) {
			Holder<Biome> biome = context.getLevel().getBiome(position);
			if (!biome.is(BiomeTags.IS_END) && !PortRegistryPages.isCaveBiome(biome)
					&& !isDesert(biome))
				feature.feature().value().place(
					context.getLevel(), context.generator(), random, position);
			return;
		}
		var modifier = feature.placement().get(index);
		if (modifier instanceof BiomeFilter)
			placeOrdinary(feature, context, random, index + 1, position);
		else modifier.modify(context, random,
			position,
			next -> placeOrdinary(feature, context, random, index + 1, next));
	}
}
