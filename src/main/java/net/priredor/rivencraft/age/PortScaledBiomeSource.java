/*
 * Lays biomes out as jittered cells: each quart goes to the nearest of the nine jittered points
 * around its cell, and the winning cell's hashed coordinates pick one biome from the set. The
 * result depends only on the seed, scale, x and z, so biomes form full-height columns and the
 * climate sampler is ignored.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * A deterministic jittered-cell region layout; each cell is {@code 4 << scale} quarts wide
 * and takes a biome picked from its cell coordinates.
 */
public final class PortScaledBiomeSource extends BiomeSource implements BiomeResolver {
	public static final MapCodec<PortScaledBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
		Biome.LIST_CODEC.fieldOf("biomes").forGetter(source -> source.biomes),
		Codec.LONG.fieldOf("seed").forGetter(source -> source.seed),
		Codec.intRange(0, 4).fieldOf("scale").forGetter(source -> source.scale)
	).apply(instance, PortScaledBiomeSource::new));

	private final HolderSet<Biome> biomes;
	private final long seed;
	private final int scale;
	private final int cellWidth;

	public PortScaledBiomeSource(HolderSet<Biome> biomes, long seed, int scale) {
		// Scales 0 to 4 match the codec range and give cells 4 to 64 quarts wide, which is 16 to
		// 256 blocks.
		if (biomes.size() < 2 || scale < 0 || scale > 4) {
			throw new IllegalArgumentException("Scaled regions need two biomes and scale 0..4");
		}
		this.biomes = biomes;
		this.seed = seed;
		this.scale = scale;
		this.cellWidth = 4 << scale;
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return biomes.stream();
	}

	@Override
	public BiomeResolver createResolver(Climate.Sampler sampler) {
		return this;
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
		int x = quartX;
		int z = quartZ;
		// floorDiv keeps negative coordinates in the right cell: quartX -1 with width 4 lands in
		// cell -1, where plain division would give 0 and make cell 0 twice as wide.
		int cellX = Math.floorDiv(x, cellWidth);
		int cellZ = Math.floorDiv(z, cellWidth);
		int nearestCellX = cellX;
		int nearestCellZ = cellZ;
		double nearestDistance = Double.POSITIVE_INFINITY;
		// Only the 3×3 block of cells around the query is searched; jitter keeps each point within
		// 0.4 cell widths of its cell centre.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				int candidateX = cellX + dx;
				int candidateZ = cellZ + dz;
				long hash = mix(seed, candidateX, candidateZ);
				double pointX = (candidateX + 0.5 + jitter(hash) * 0.8) * cellWidth;
				double pointZ = (candidateZ + 0.5 + jitter(mix64(hash)) * 0.8) * cellWidth;
				// Squared distance is enough for comparing, and the strict comparison keeps the
				// first candidate on ties.
				double distance = (x - pointX) * (x - pointX) + (z - pointZ) * (z - pointZ);
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearestCellX = candidateX;
					nearestCellZ = candidateZ;
				}
			}
		}
		// A separate salt keeps the biome pick apart from the jitter hash; floorMod keeps the
		// index between 0 and size-1 even for negative hashes.
		int selected = Math.floorMod((int) mix(seed ^ 0x42494f4d45534cL, nearestCellX, nearestCellZ), biomes.size());
		return biomes.get(selected);
	}

	private static double jitter(long hash) {
		// The top 53 bits become a double in [0, 1), which is shifted to [-0.5, 0.5).
		return (hash >>> 11) * (1.0D / (1L << 53)) - 0.5D;
	}

	private static long mix(long seed, int x, int z) {
		long value = seed;
		// Odd multipliers spread x and z across all 64 bits before the final scramble.
		long input = value ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
		return mix64(input);
	}

	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}
}
