/*
 * Fills tendril-shaped blobs of one block material into a single chunk during generation. generate
 * seeds a master Random from the age seed and SALT, then revisits every source chunk within 8
 * chunks of the target, a 17×17 grid. Each source gets its own Random built from its coordinates
 * and the master longs, so neighbouring chunks replay identical tendrils and each keeps only the
 * part that lands in itself. Each accepted source places nodes that call trace, a random walk that
 * can split once into two thinner branches. trace calls fillNode for steps near the target chunk,
 * and fillNode writes an ellipsoid clipped to the chunk, skipping bedrock and updating two
 * worldgen heightmaps.
 */
package net.priredor.rivencraft.world;

import java.util.Random;

import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Legacy-style tendril generation written directly into chunks, leaving bedrock untouched. */
final class TendrilFeature {
	private static final long SALT = 6072345727924259923L;
	/**
	 * Radius, in chunks, of source chunks whose tendrils may reach the target.
	 */
	private static final int SOURCE_RANGE = 8;
	/**
	 * Only one source in this many produces tendrils.
	 */
	private static final int SOURCE_RATE = 15;
	private static final int SOURCE_SIZE = 18;
	private TendrilFeature() {
	}
	static void generate(ChunkAccess chunk, long ageSeed, AgeFeatureSelection.Choice choice) {
		// Looks up the choice's material id in the block registry, and uses oak logs when the
		// choice has no material.
		BlockState material = choice.material().map(id -> BuiltInRegistries.BLOCK.get(id).defaultBlockState()).orElse(Blocks.OAK_LOG.defaultBlockState());
		ChunkPos target = chunk.getPos();
		Random master = new Random(ageSeed ^ SALT);
		long xSeed = master.nextLong();
		long zSeed = master.nextLong();
		for (int sourceX = target.x - SOURCE_RANGE; sourceX <= target.x + SOURCE_RANGE; sourceX++) {
			for (int sourceZ = target.z - SOURCE_RANGE; sourceZ <= target.z + SOURCE_RANGE; sourceZ++) {
				// The seed depends only on the source coordinates and the age seed, so a source
				// yields the same stream whichever target chunk is being generated.
				Random source = new Random((long) sourceX * xSeed ^ (long) sourceZ * zSeed ^ ageSeed ^ SALT);
				// Nested bounds skew the node count low: the result ranges from 0 to 17, and 0
				// means the source places nothing.
				int nodes = source.nextInt(source.nextInt(source.nextInt(SOURCE_SIZE) + 1) + 1);
				if (source.nextInt(SOURCE_RATE) != 0) {
					continue;
				}
				for (int node = 0; node < nodes; node++) {
					double x = sourceX * 16 + source.nextInt(16);
					// The bound is 8–127, so y falls in 0–126, weighted toward low values.
					double y = source.nextInt(source.nextInt(120) + 8);
					double z = sourceZ * 16 + source.nextInt(16);
					int branches = 1;
					if (source.nextInt(4) == 0) {
						// In one node out of four, step -1 asks trace for a single wide blob, with
						// radius 1–7 and half vertical scale, and 0–3 extra branches are added.
						trace(chunk, material, source.nextLong(), x, y, z, 1f + source.nextFloat() * 6f, 0f, 0f, -1, -1, 0.5d);
						branches += source.nextInt(4);
					}
					for (int branch = 0; branch < branches; branch++) {
						float yaw = source.nextFloat() * (float) (Math.PI * 2d);
						float pitch = (source.nextFloat() - 0.5f) / 4f;
						float radius = source.nextFloat() * 2f + source.nextFloat();
						// One branch in ten has its radius multiplied by a factor between 1 and 4.
						if (source.nextInt(10) == 0) radius *= source.nextFloat() * source.nextFloat() * 3f + 1f;
						trace(chunk, material, source.nextLong(), x, y, z, radius, yaw, pitch, 0, 0, 1d);
					}
				}
			}
		}
	}
	private static void trace(ChunkAccess chunk, BlockState material, long seed, double x, double y, double z, float radius, float yaw, float pitch, int step, int length, double verticalScale) {
		Random random = new Random(seed);
		// A length of 0 or less means a fresh walk: length becomes 112 - nextInt(28), which is
		// 85–112 steps.
		if (length <= 0) {
			int maximum = 112;
			length = maximum - random.nextInt(maximum / 4);
		}
		boolean singleNode = step == -1;
		// Starting at the midpoint puts sin(step·π/length) near 1, so a single node gets the
		// widest radius.
		if (singleNode) step = length / 2;
		// The split step falls in [length/4, 3·length/4).
		int splitAt = random.nextInt(length / 2) + length / 4;
		boolean slowPitch = random.nextInt(6) == 0;
		float yawDrift = 0f;
		float pitchDrift = 0f;
		double middleX = chunk.getPos().getMinBlockX() + 8;
		double middleZ = chunk.getPos().getMinBlockZ() + 8;
		for (; step < length; step++) {
			// The walk is thin at both ends and widest in the middle; for example, radius 2 at
			// step 50 of 100 gives 3.5.
			double horizontalRadius = 1.5d + Math.sin(step * Math.PI / length) * radius;
			double verticalRadius = horizontalRadius * verticalScale;
			float horizontalMotion = Mth.cos(pitch);
			x += Mth.cos(yaw) * horizontalMotion;
			y += Mth.sin(pitch);
			z += Mth.sin(yaw) * horizontalMotion;
			pitch *= slowPitch ? 0.92f : 0.7f;
			pitch += pitchDrift * 0.1f;
			yaw += yawDrift * 0.1f;
			pitchDrift = pitchDrift * 0.9f + (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 2f;
			yawDrift = yawDrift * 0.75f + (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 4f;
			// At the split step, two child walks with radius 0.5–1 turn a quarter-turn left and
			// right and keep the parent's step and length; the parent then returns, so its
			// remaining steps are never filled.
			if (!singleNode && step == splitAt && radius > 1f) {
				trace(chunk, material, random.nextLong(), x, y, z, random.nextFloat() * 0.5f + 0.5f, yaw - (float) (Math.PI / 2d), pitch / 3f, step, length, 1d);
				trace(chunk, material, random.nextLong(), x, y, z, random.nextFloat() * 0.5f + 0.5f, yaw + (float) (Math.PI / 2d), pitch / 3f, step, length, 1d);
				return;
			}
			// One step in four only moves the walk and fills nothing.
			if (!singleNode && random.nextInt(4) == 0) continue;
			double distanceX = x - middleX;
			double distanceZ = z - middleZ;
			double remaining = length - step;
			double reach = radius + 18d;
			// Stops the walk once the squared horizontal distance to the chunk middle, minus the
			// squared remaining steps, exceeds the squared reach.
			if (distanceX * distanceX + distanceZ * distanceZ - remaining * remaining > reach * reach) return;
			// Fills only when the centre lies within 16 plus twice the radius of the chunk middle
			// on both axes.
			if (x >= middleX - 16d - horizontalRadius * 2d && x <= middleX + 16d + horizontalRadius * 2d && z >= middleZ - 16d - horizontalRadius * 2d && z <= middleZ + 16d + horizontalRadius * 2d) {
				fillNode(chunk, material, x, y, z, horizontalRadius, verticalRadius);
			}
			// A single node fills at most one step.
			if (singleNode) return;
		}
	}
	private static void fillNode(ChunkAccess chunk, BlockState material, double centerX, double centerY, double centerZ, double horizontalRadius, double verticalRadius) {
		int originX = chunk.getPos().getMinBlockX();
		int originZ = chunk.getPos().getMinBlockZ();
		// The X and Z bounds are local to the chunk, clamped to 0..16 with an exclusive upper end;
		// Y stays at least one above the minimum build height.
		int minX = Math.max(0, Mth.floor(centerX - horizontalRadius) - originX - 1);
		int maxX = Math.min(16, Mth.floor(centerX + horizontalRadius) - originX + 2);
		int minZ = Math.max(0, Mth.floor(centerZ - horizontalRadius) - originZ - 1);
		int maxZ = Math.min(16, Mth.floor(centerZ + horizontalRadius) - originZ + 2);
		int minY = Math.max(chunk.getMinBuildHeight() + 1, Mth.floor(centerY - verticalRadius) - 1);
		int maxY = Math.min(chunk.getMaxBuildHeight(), Mth.floor(centerY + verticalRadius) + 2);
		Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int worldY = minY; worldY < maxY; worldY++) {
			double dy = (worldY + 0.5d - centerY) / verticalRadius;
			// Skips layers outside the ellipsoid and flattens its underside below dy -0.7.
			if (dy <= -0.7d || dy * dy >= 1d) continue;
			for (int localZ = minZ; localZ < maxZ; localZ++) {
				double dz = (originZ + localZ + 0.5d - centerZ) / horizontalRadius;
				for (int localX = minX; localX < maxX; localX++) {
					double dx = (originX + localX + 0.5d - centerX) / horizontalRadius;
					if (dx * dx + dy * dy + dz * dz >= 1d) continue;
					pos.set(originX + localX, worldY, originZ + localZ);
					// Bedrock is left in place even when it lies inside the blob.
					if (chunk.getBlockState(pos).is(Blocks.BEDROCK)) continue;
					chunk.setBlockState(pos, material, false);
					// Both worldgen heightmaps are updated at once, so later generation steps see
					// the new blocks.
					surface.update(localX, worldY, localZ, material);
					floor.update(localX, worldY, localZ, material);
				}
			}
		}
	}
}
