/*
 * Maps flat-world base blocks to materials that suit the biome's dimension. layer leaves any block
 * other than grass, dirt, stone, deepslate or tuff unchanged. In a nether biome, or when
 * regionNether is set, it picks a nether block. In an End biome it returns end stone, and
 * otherwise it keeps the block.
 */
package net.priredor.rivencraft.shared;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FlatBiomeMaterials {
	private FlatBiomeMaterials() {}

	public static boolean isEnd(Holder<Biome> biome) {
		return biome.is(BiomeTags.IS_END) || biome.is(Biomes.THE_END) || biome.is(Biomes.END_HIGHLANDS)
				|| biome.is(Biomes.END_MIDLANDS) || biome.is(Biomes.END_BARRENS) || biome.is(Biomes.SMALL_END_ISLANDS);
	}

	/**
	 * A true regionNether makes every biome count as nether, whatever its tags.
	 */
	public static boolean isNether(Holder<Biome> biome, boolean regionNether) {
		return regionNether || biome.is(BiomeTags.IS_NETHER) || biome.is(Biomes.NETHER_WASTES)
				|| biome.is(Biomes.CRIMSON_FOREST) || biome.is(Biomes.WARPED_FOREST)
				|| biome.is(Biomes.SOUL_SAND_VALLEY) || biome.is(Biomes.BASALT_DELTAS);
	}

	public static boolean isBaseMaterial(BlockState state) {
		return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.STONE)
				|| state.is(Blocks.DEEPSLATE) || state.is(Blocks.TUFF);
	}

	public static BlockState layer(BlockState state, Holder<Biome> biome, boolean regionNether) {
		if (!isBaseMaterial(state)) return state;
		if (isNether(biome, regionNether)) {
			// Grass marks the top layer; nylium replaces only that layer in crimson and warped
			// forests, so the blocks below fall through to netherrack.
			boolean cap = state.is(Blocks.GRASS_BLOCK);
			if (biome.is(Biomes.CRIMSON_FOREST) && cap) return Blocks.CRIMSON_NYLIUM.defaultBlockState();
			if (biome.is(Biomes.WARPED_FOREST) && cap) return Blocks.WARPED_NYLIUM.defaultBlockState();
			// Soul sand valleys and basalt deltas change every base layer: soul sand or basalt on
			// top, soul soil or blackstone below.
			if (biome.is(Biomes.SOUL_SAND_VALLEY)) return (cap ? Blocks.SOUL_SAND : Blocks.SOUL_SOIL).defaultBlockState();
			if (biome.is(Biomes.BASALT_DELTAS)) return (cap ? Blocks.BASALT : Blocks.BLACKSTONE).defaultBlockState();
			// Any other nether case, including regionNether with an overworld biome, becomes
			// netherrack.
			return Blocks.NETHERRACK.defaultBlockState();
		}
		return isEnd(biome) ? Blocks.END_STONE.defaultBlockState() : state;
	}
}
