/*
 * Places solid spheres of one block type into a chunk being generated. Sphere sources are decided
 * per source chunk in a 17 × 17 area around the target, from a random keyed by the age seed and
 * the source position. Every target chunk therefore recomputes the same set of sources and fills
 * only its own share of each sphere. `generate` picks the sources and calls `trace`, which moves
 * along a path and hands each node to `fillNode`. `fillNode` clips the sphere to the chunk, writes
 * blocks and updates the heightmaps.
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

/**
 * Fills spheres of the chosen material along cave-carver-style traces. Traces start in the
 * surrounding source chunks; only the nodes reaching the current chunk are filled.
 */
final class SpheresFeature {

    /**
     * Sources up to 8 chunks away in each direction are checked, so 17 × 17 = 289 source chunks
     * per target chunk.
     */
    private static final int SOURCE_RANGE = 8;
    private static final long SALT = 23450694397871443L;

    private SpheresFeature() {}

    static void generate(ChunkAccess chunk, long ageSeed, AgeFeatureSelection.Choice choice) {
        // When the selection names no block, cobblestone is used.
        BlockState material = choice.material()
                .map(id -> BuiltInRegistries.BLOCK.get(id).defaultBlockState())
                .orElse(Blocks.COBBLESTONE.defaultBlockState());
        ChunkPos target = chunk.getPos();
        // Seeded only from the age seed, so both multipliers are the same for every target chunk.
        // That lets each source chunk produce the same random sequence no matter which neighbour
        // is generating.
        Random seeder = new Random(ageSeed ^ 0x53504845524553L);
        long xMultiplier = seeder.nextLong();
        long zMultiplier = seeder.nextLong();
        for (int sourceX = target.x - SOURCE_RANGE; sourceX <= target.x + SOURCE_RANGE; sourceX++) {
            for (int sourceZ = target.z - SOURCE_RANGE; sourceZ <= target.z + SOURCE_RANGE; sourceZ++) {
                Random source = new Random(sourceX * xMultiplier ^ sourceZ * zMultiplier ^ ageSeed ^ 0x53504845524553L);
                // About one source chunk in twenty starts a sphere.
                if (source.nextFloat() > 0.05F) {
                    continue;
                }
                double x = sourceX * 16 + source.nextInt(16);
                // The nested `nextInt` biases heights low: inner 9 gives an outer roll of 0 to 9,
                // so y falls in 32 to 41. The full range is 32 to 223.
                double y = source.nextInt(source.nextInt(192) + 1) + 32;
                double z = sourceZ * 16 + source.nextInt(16);
                // Step -1 makes `trace` place a single node, and the starting radius falls between
                // 1 and 5.
                trace(chunk, material, source.nextLong(), x, y, z, 1.0F + source.nextFloat() * 4.0F, 0.0F, 0.0F, -1, -1);
            }
        }
    }

    private static void trace(
            ChunkAccess chunk, BlockState material,
            long seed, double x, double y, double z,
            float radius, float yaw, float pitch,
            int step, int length
    ) {
        Random random = new Random(seed);
        // A non-positive length means a fresh trace, so a length from 85 to 112 is rolled.
        if (length <= 0) {
            int nodeRange = 112;
            length = nodeRange - random.nextInt(nodeRange / 4);
        }
        boolean singleNode = step == -1;
        // A single node starts mid-path. There sin(step·π/length) is close to 1, so the node
        // radius is about 1.5 plus `radius`.
        if (singleNode) {
            step = length / 2;
        }

        // Rolled even for single nodes, which keeps the random sequence consumed in the same
        // order. The branch point lies in [length/4, 3·length/4).
        int branchAt = random.nextInt(length / 2) + length / 4;
        boolean slowForwardPitch = random.nextInt(6) == 0;
        float forwardPitch = 0.0F;
        float forwardYaw = 0.0F;
        // The world x and z of the target chunk's middle column; the distance tests below measure
        // from here.
        double maxDistance = chunk.getPos().getMinBlockX() + 8;
        double maxDistanceZ = chunk.getPos().getMinBlockZ() + 8;
        for (; step < length; step++) {
            // The sine term swells nodes in the middle of the path and shrinks them toward both
            // ends.
            double nodeRadius = 1.5D + Math.sin(step * Math.PI / length) * radius;
            float verticalScale = Mth.cos(pitch);
            x += Mth.cos(yaw) * verticalScale;
            y += Mth.sin(pitch);
            z += Mth.sin(yaw) * verticalScale;

            // Pitch decays toward level each step, more slowly on about one trace in six, while
            // the forward terms add a random drift to direction.
            pitch *= slowForwardPitch ? 0.92F : 0.7F;
            pitch += forwardPitch * 0.1F;
            yaw += forwardYaw * 0.1F;
            forwardPitch = forwardPitch * 0.9F + (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 2.0F;
            forwardYaw = forwardYaw * 0.75F + (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 4.0F;

            // At the branch point the path splits into two thinner traces turned 90° left and
            // right, continuing from the same step. The parent then stops, so its remaining nodes
            // are drawn only by the children.
            if (!singleNode && step == branchAt && radius > 1.0F) {
                trace(chunk, material, random.nextLong(), x, y, z,
                        random.nextFloat() * 0.5F + 0.5F, yaw - ((float) Math.PI / 2F), pitch / 3.0F,
                        step, length);
                trace(chunk, material, random.nextLong(), x, y, z,
                        random.nextFloat() * 0.5F + 0.5F, yaw + ((float) Math.PI / 2F), pitch / 3.0F,
                        step, length);
                return;
            }
            // On multi-node paths one node in four is skipped, but its movement still happens.
            if (!singleNode && random.nextInt(4) == 0) {
                continue;
            }

            double originDelta = x - maxDistance;
            double originDeltaZ = z - maxDistanceZ;
            double remaining = length - step;
            double limit = radius + 18.0F;
            // If the horizontal distance, less the steps still to come, exceeds the radius plus
            // 18, the trace cannot reach this chunk any more, so it ends early.
            if (originDelta * originDelta + originDeltaZ * originDeltaZ - remaining * remaining > limit * limit) {
                return;
            }
            // A node is filled only when its centre is within 16 blocks plus its diameter of the
            // chunk middle on both axes. `fillNode` clips the rest.
            if (Math.abs(originDelta) <= 16.0D + nodeRadius * 2.0D
                    && Math.abs(originDeltaZ) <= 16.0D + nodeRadius * 2.0D) {
                fillNode(chunk, material, x, y, z, nodeRadius);
            }
            if (singleNode) {
                return;
            }
        }
    }

    private static void fillNode(
            ChunkAccess chunk, BlockState material,
            double centerX, double centerY, double centerZ, double radius
    ) {
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        // Bounds widen the sphere's box by one block, then clamp to local columns 0 to 15. The
        // upper bounds are exclusive.
        int minLocalX = Math.max(0, Mth.floor(centerX - radius) - baseX - 1);
        int maxLocalX = Math.min(16, Mth.floor(centerX + radius) - baseX + 2);
        int minLocalZ = Math.max(0, Mth.floor(centerZ - radius) - baseZ - 1);
        int maxLocalZ = Math.min(16, Mth.floor(centerZ + radius) - baseZ + 2);
        // The lowest build layer is never written, and y stays below the build limit.
        int minY = Math.max(chunk.getMinBuildHeight() + 1, Mth.floor(centerY - radius) - 1);
        int maxY = Math.min(chunk.getMaxBuildHeight(), Mth.floor(centerY + radius) + 2);

        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y < maxY; y++) {
            // Offsets are measured from block centres and divided by the radius, so the sphere
            // test compares against a unit sphere.
            double yN = (y + 0.5D - centerY) / radius;
            for (int lz = minLocalZ; lz < maxLocalZ; lz++) {
                double zN = (baseZ + lz + 0.5D - centerZ) / radius;
                for (int lx = minLocalX; lx < maxLocalX; lx++) {
                    double xN = (baseX + lx + 0.5D - centerX) / radius;
                    if (!insideSphere(xN, yN, zN)) {
                        continue;
                    }
                    pos.set(baseX + lx, y, baseZ + lz);
                    // Bedrock is never replaced.
                    if (chunk.getBlockState(pos).is(Blocks.BEDROCK)) {
                        continue;
                    }
                    chunk.setBlockState(pos, material, false);
                    surface.update(lx, y, lz, material);
                    oceanFloor.update(lx, y, lz, material);
                }
            }
        }
    }

    static boolean insideSphere(double xNorm, double yNorm, double zNorm) {
        // Strict `<` keeps cells lying exactly on the surface out of the sphere.
        return xNorm * xNorm + yNorm * yNorm + zNorm * zNorm < 1.0D;
    }
}
