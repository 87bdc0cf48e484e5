/*
 * Picks and prepares a standing position in an Age dimension and moves a player there. enter first
 * checks that the level is loaded and that the client acknowledged the age catalog, then asks
 * resolveLanding for a spot. resolveLanding tries a saved star-fissure spawn, then a ring search
 * around the world origin, and, when allowed, a generated cloud platform. Relative links then
 * search again near the origin that PortLinkDestinations.relativeOrigin derives from the departure
 * point. Every searched candidate must pass hasFooting, and a landing in a PortAgeLevel is
 * recorded in PortInstabilityData.
 */
package net.priredor.rivencraft.age;

import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.CloudPlatformBlock;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PortLinkDestinations;
import net.priredor.rivencraft.shared.FloodingRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public final class PortAgeTravel {
	private PortAgeTravel() { }

	public static String enter(ServerPlayer player, Identifier age) {
		return enter(player, age, LinkProperties.NONE);
	}

	/**
	 * Returns null on success and a message otherwise, and every failure leaves the player in
	 * place. The catalog check runs before any landing search, so no platform or fissure is built
	 * for a client that has not acknowledged it.
	 */
	public static String enter(ServerPlayer player, Identifier age, LinkProperties properties) {
		ServerLevel target = player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, age));
		if (target == null) return "Age not loaded: " + age;
		if (!AgeCatalogSync.ready(player, age)) return "Age catalog not acknowledged by client; remaining in source dimension";
		BlockPos landing = resolveLanding(target, player, properties);
		if (landing == null) return "No safe landing available; remaining in source dimension";
		boolean moved = player.teleportTo(target, landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5,
				Set.of(), player.getYRot(), player.getXRot(), true);
		return moved ? null : "Teleportation failed; remaining in source dimension";
	}

	public static BlockPos resolveLanding(ServerLevel target) {
		return resolveLanding(target, true);
	}

	public static BlockPos resolveLanding(ServerLevel target, Entity entity, LinkProperties properties) {
		return resolveLanding(target, (ServerLevel) entity.level(), entity.blockPosition(), properties);
	}

	public static BlockPos resolveLanding(ServerLevel target, ServerLevel source,
			BlockPos departure, LinkProperties properties) {
		// The base landing is resolved even for relative links, so the fissure and the spawn
		// record are produced first. If no footing is found near the mapped origin, null is
		// returned even though a base landing existed.
		BlockPos landing = resolveLanding(target, !properties.has(LinkProperties.DISABLE_PLATFORM));
		if (landing == null || !properties.has(LinkProperties.RELATIVE_LINK)) return landing;
		return findFootedDestination(target, PortLinkDestinations.relativeOrigin(
				source, target, departure)).orElse(null);
	}

	public static BlockPos resolveLanding(ServerLevel target, boolean generatePlatform) {
		// starFissures is read only from a feature-wrapping generator with terrain features; on
		// any other generator fissure is false and the saved spawn is skipped.
		boolean fissure = target.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator features &&
				features.terrainFeatures() != null && features.terrainFeatures().starFissures();
		BlockPos landing = fissure ? PortStarFissureFeature.savedSpawn(target) : null;
		if (landing != null) {
			// In cave terrain a top-down column scan meets the ceiling first, so the box search
			// around the saved spawn is used instead.
			landing = isCaveTerrain(target) ? findFootedDestination(target, landing).orElse(null) :
					findSurfaceLanding(target, landing.getX(), landing.getZ());
		}
		if (landing == null) landing = findLanding(target, generatePlatform);
		if (landing == null) return null;
		// The fissure is built at the final landing, which may be the origin fallback if the saved
		// spawn had no footing.
		if (fissure) PortStarFissureFeature.generateOnce(target, landing, isCaveTerrain(target));
		if (target instanceof PortAgeLevel) {
			PortInstabilityData.get(target.getServer()).recordSpawn(target, landing);
		}
		return landing;
	}

	/**
	 * Finds a spawn near the world origin, building a cloud platform when no
	 * existing footing is found.
	 */
	static BlockPos findLanding(ServerLevel target) {
		return findLanding(target, true);
	}

	static BlockPos findLanding(ServerLevel target, boolean generatePlatform) {
		if (isCaveTerrain(target)) {
			// Rings of Chebyshev radius 0 to 16 around (0, 0): radius 0 is the origin alone and
			// radius 1 its 8 neighbours. The continue skips interior cells already tried at a
			// smaller radius, and each column is scanned downward from y 64 or two below the top.
			for (int radius = 0; radius <= 16; radius++) {
				for (int x = -radius; x <= radius; x++) {
					for (int z = -radius; z <= radius; z++) {
						if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
						for (int y = Math.min(64, target.getMaxY() - 2); y > target.getMinY(); y--) {
							BlockPos foot = new BlockPos(x, y, z);
							if (hasFooting(target, foot)) return foot;
						}
					}
				}
			}
			return generatePlatform
					? makePlatform(target, new BlockPos(0, fallbackFeet(target), 0)) : null;
		}
		BlockPos surface = findSurfaceLanding(target, 0, 0);
		if (surface != null) return surface;

		BlockPos obstruction = highestObstruction(target, 0, 0);
		boolean flooded = target.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator features
				&& features.floodSurface() != Integer.MIN_VALUE;
		// Over flood fluid the feet go 2 above the obstruction, otherwise 3, and never below
		// fallbackFeet. Water topping out at y 62 gives feet at 64 and a platform floor at 63; a
		// solid top at 70 gives feet at 73 and a floor at 72.
		int clearance = flooded && obstruction != null && !target.getFluidState(obstruction).isEmpty() ? 2 : 3;
		int y = obstruction == null ? fallbackFeet(target)
				: Math.max(fallbackFeet(target), obstruction.getY() + clearance);
		return generatePlatform ? makePlatform(target, new BlockPos(0, y, 0)) : null;
	}

	static BlockPos findSurfaceLanding(ServerLevel target, int originX, int originZ) {
		for (int radius = 0; radius <= 16; radius++) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
					BlockPos floor = highestObstruction(target, originX + x, originZ + z);
					if (floor != null && hasFooting(target, floor.above())) return floor.above();
				}
			}
		}
		return null;
	}

	static BlockPos highestObstruction(ServerLevel level, int x, int z) {
		// Scan the column top-down for the first fluid, leaves or collidable block.
		LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
				x, level.getMaxY() - 1, z);
		for (int y = level.getMaxY() - 1; y >= level.getMinY(); y--) {
			pos.setY(y);
			BlockState state = chunk.getBlockState(pos);
			// Fluids count as obstructions, so over a lake the landing is tested on its surface,
			// not its bed.
			if (!state.isAir() && (!state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES)
					|| !state.getCollisionShape(level, pos).isEmpty()))
				return pos.immutable();
		}
		return null;
	}

	private static boolean isCaveTerrain(ServerLevel target) {
		ChunkGenerator generator = target.getChunkSource().getGenerator();
		if (generator instanceof PortFeatureChunkGenerator features) generator = features.base();
		// Cave terrain is recognised purely by noise settings equal to the caves preset, after
		// unwrapping a feature generator to its base.
		return generator instanceof NoiseBasedChunkGenerator noise && noise.generatorSettings()
				.value().noiseSettings().equals(target.registryAccess()
						.lookupOrThrow(Registries.NOISE_SETTINGS)
						.getOrThrow(NoiseGeneratorSettings.CAVES).value().noiseSettings());
	}

	private static int fallbackFeet(ServerLevel target) {
		int requested = target.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator features
				? features.floodSurface() : Integer.MIN_VALUE;
		// Integer.MIN_VALUE stands for no requested flood level, the same sentinel tested in
		// findLanding. The + 1 turns the platform floor height into feet height.
		return FloodingRules.platformFloor(requested, target.getMinY(), target.getMaxY()) + 1;
	}

	private static BlockPos makePlatform(ServerLevel target, BlockPos foot) {
		// Needs the floor row at foot minus one above the minimum Y, and room for feet and head
		// below the maximum.
		if (foot.getY() <= target.getMinY() || foot.getY() + 2 >= target.getMaxY()) return null;
		// Returns null rather than build when feet, head or any horizontal neighbour at those two
		// heights holds fluid.
		if (!target.getFluidState(foot).isEmpty() || !target.getFluidState(foot.above()).isEmpty()) return null;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (!target.getFluidState(foot.relative(direction)).isEmpty() ||
					!target.getFluidState(foot.above().relative(direction)).isEmpty()) {
				return null;
			}
		}
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				// A 3x3 floor centred under the feet. Flag 3 both notifies neighbours and sends
				// the change to clients.
				target.setBlock(foot.offset(x, -1, z),
						((CloudPlatformBlock) Rivencraft.CLOUD_PLATFORM.get()).defaultBlockState(), 3);
			}
		}
		// Clear the two-block standing space above the platform.
		target.setBlock(foot, Blocks.AIR.defaultBlockState(), 3);
		target.setBlock(foot.above(), Blocks.AIR.defaultBlockState(), 3);
		return foot;
	}

	private static boolean hasFooting(ServerLevel target, BlockPos foot) {
		// Rejects feet at the minimum Y, heads at or above the maximum Y, and anything outside the
		// world border.
		if (foot.getY() <= target.getMinY() || foot.getY() + 1 >= target.getMaxY() ||
				!target.getWorldBorder().isWithinBounds(foot)) return false;
		BlockPos floor = foot.below();
		BlockState floorState = target.getBlockState(floor);
		// Leaves serve as a floor even when not sturdy, and a waterlogged floor fails the fluid
		// test.
		return (floorState.isFaceSturdy(target, floor, Direction.UP) || floorState.is(BlockTags.LEAVES)) &&
				floorState.getFluidState().isEmpty() &&
				target.getFluidState(foot).isEmpty() && target.getFluidState(foot.above()).isEmpty() &&
				passable(target, foot) && passable(target, foot.above());
	}

	private static boolean passable(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Leaves count as passable, so a position inside a canopy can still qualify.
		return state.getCollisionShape(level, pos).isEmpty() || state.is(BlockTags.LEAVES);
	}

	/**
	 * Finds a standing position near the given origin, first in a small box
	 * around it and then on the surface in widening rings.
	 */
	public static Optional<BlockPos> findFootedDestination(ServerLevel level, BlockPos origin) {
		// Nearest positions in the local box are tried first.
		Optional<BlockPos> local = BlockPos.betweenClosedStream(
						origin.offset(-4, -2, -4), origin.offset(4, 2, 4)).map(BlockPos::immutable)
				.sorted(Comparator.comparingDouble(pos -> pos.distSqr(origin)))
				.filter(pos -> level.isInWorldBounds(pos) && level.getWorldBorder().isWithinBounds(pos))
				.filter(pos -> hasFooting(level, pos)).findFirst();
		// The box spans 9x5x9 = 405 positions sorted by squared distance, so the nearest footed
		// one wins; ties keep stream order.
		if (local.isPresent()) return local;

		// Rings of radius 1 to 64 on the origin's Y plane, keeping only each ring's border
		// columns. Each column is tried at the MOTION_BLOCKING heightmap Y, then one above, one
		// below, two above and two below. The first footed candidate ends the search.
		for (int radius = 1; radius <= 64; radius++) {
			// An effectively final copy of radius for use in the filter lambda.
			int ring = radius;
			Optional<BlockPos> found = BlockPos.betweenClosedStream(
							origin.offset(-ring, 0, -ring), origin.offset(ring, 0, ring))
					.filter(pos -> Math.max(Math.abs(pos.getX() - origin.getX()),
							Math.abs(pos.getZ() - origin.getZ())) == ring)
					.map(BlockPos::immutable).flatMap(pos -> {
						BlockPos surface = new BlockPos(pos.getX(),
								level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()),
								pos.getZ());
						return Stream.of(surface, surface.above(), surface.below(), surface.above(2), surface.below(2));
					})
					.filter(pos -> level.isInWorldBounds(pos) && level.getWorldBorder().isWithinBounds(pos))
					.filter(pos -> hasFooting(level, pos)).findFirst();
			if (found.isPresent()) return found;
		}
		return Optional.empty();
	}
}
