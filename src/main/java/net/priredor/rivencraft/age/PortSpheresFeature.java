/*
 * Fills spheres of one block state into a chunk, such as balls of stone or fluid. generate looks
 * at every chunk within 8 chunks and reseeds deterministically from each source chunk's
 * coordinates. This way a sphere centred near a border is drawn the same way by every chunk it
 * overlaps. carve steps a worm-like path and calls fillNode for nodes close enough to this chunk.
 * fillNode writes the part of the sphere inside this chunk and updates both worldgen heightmaps.
 */
package net.priredor.rivencraft.age;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Fills spheres along worm-shaped paths started from nearby source chunks with one block state. */
final class PortSpheresFeature {
    /**
     * A range of 8 means 17 × 17 = 289 source chunks are checked for every generated chunk.
     */
    private static final int SOURCE_RANGE = 8;
    private static final long SALT = 0x0053_5048_4552_4553L;

    private PortSpheresFeature() {}

    static void generate(ChunkAccess chunk, long ageSeed, BlockState fill) {
        ChunkPos center = chunk.getPos();
        // The two multipliers depend only on the age seed, so a source chunk gets the same Random
        // no matter which chunk is being generated.
        Random entropy = new Random(ageSeed ^ SALT);
        long xMultiplier = entropy.nextLong(), zMultiplier = entropy.nextLong();
        for (int sx = center.x() - SOURCE_RANGE; sx <= center.x() + SOURCE_RANGE; sx++)
            for (int sz = center.z() - SOURCE_RANGE; sz <= center.z() + SOURCE_RANGE; sz++) {
                Random random = new Random(sx * xMultiplier ^ sz * zMultiplier ^ ageSeed ^ SALT);
                // About 5% of source chunks start a sphere.
                if (random.nextFloat() > 0.05F) continue;
                double x = sx * 16 + random.nextInt(16);
                // The nested nextInt pulls heights toward the low end of the 32 to 223 range.
                double y = random.nextInt(random.nextInt(192) + 1) + 32;
                double z = sz * 16 + random.nextInt(16);
                // The thickness is between 1 and 5. Passing -1 for startStep selects single-node
                // mode, and -1 for steps makes carve pick a length.
                carve(chunk, fill, random.nextLong(), x, y, z, 1.0F + random.nextFloat() * 4.0F, 0.0F, 0.0F,
                    -1, -1);
            }
    }

    /** Walks a cave-worm path, filling a sphere at each node near this chunk; splits once into two thinner branches. */
    private static void carve(ChunkAccess chunk, BlockState fill, long seed, double x, double y,
            double z, float thickness, float yaw, float pitch, int startStep, int steps) {
        Random random = new Random(seed);
        // When steps is not given, it becomes 112 − nextInt(28), so 85 to 112.
        if (steps <= 0) steps = 112 - random.nextInt(112 / 4);
        boolean singleNode = startStep == -1;
        // In single-node mode the node sits at mid-path, where the sine term is near 1. This gives
        // a radius of about 1.5 + thickness, so 2.5 to 6.5 for top-level calls.
        if (singleNode) startStep = steps / 2;
        // The branch step falls between steps/4 and just under 3·steps/4.
        int branchAt = random.nextInt(steps / 2) + steps / 4;
        // One path in six keeps its pitch longer, because pitch decays by 0.92 per step instead of
        // 0.7.
        boolean steep = random.nextInt(6) == 0;
        float yawVelocity = 0.0F, pitchVelocity = 0.0F;
        double centerX = chunk.getPos().getMinBlockX() + 8, centerZ = chunk.getPos().getMinBlockZ() + 8;
        for (; startStep < steps; startStep++) {
            // The radius grows from 1.5 at the path ends to 1.5 + thickness at the middle.
            double radius = 1.5D + Math.sin(startStep * Math.PI / steps) * thickness;
            float pitchXZ = Mth.cos(pitch);
            x += Mth.cos(yaw) * pitchXZ;
            y += Mth.sin(pitch);
            z += Mth.sin(yaw) * pitchXZ;
            pitch *= steep ? 0.92F : 0.7F;
            pitch += pitchVelocity * 0.1F;
            yaw += yawVelocity * 0.1F;
            pitchVelocity = pitchVelocity * 0.9F + (random.nextFloat() - random.nextFloat())
                * random.nextFloat() * 2.0F;
            yawVelocity = yawVelocity * 0.75F + (random.nextFloat() - random.nextFloat())
                * random.nextFloat() * 4.0F;
            // The parent stops, and two thinner children with thickness 0.5 to 1 go on from the
            // same step and position, turned 90 degrees to each side with a third of the pitch.
            if (!singleNode && startStep == branchAt && thickness > 1.0F) {
                carve(chunk, fill, random.nextLong(), x, y, z, random.nextFloat() * 0.5F + 0.5F,
                    yaw - (float) (Math.PI / 2.0D), pitch / 3.0F, startStep, steps);
                carve(chunk, fill, random.nextLong(), x, y, z, random.nextFloat() * 0.5F + 0.5F,
                    yaw + (float) (Math.PI / 2.0D), pitch / 3.0F, startStep, steps);
                return;
            }
            // On multi-step paths, one node in four is skipped at random, which leaves gaps along
            // the worm.
            if (!singleNode && random.nextInt(4) == 0) continue;
            double dx = x - centerX, dz = z - centerZ, remainingSteps = steps - startStep;
            double widthLimit = thickness + 18.0F;
            // Each step moves at most one block horizontally, so once the squared distance minus
            // the squared remaining steps is larger than (thickness + 18) squared, the path is
            // treated as unable to reach this chunk and stops.
            if (dx * dx + dz * dz - remainingSteps * remainingSteps > widthLimit * widthLimit) return;
            // Only nodes whose centre lies within 16 blocks plus two radii of the chunk centre on
            // both axes are filled.
            if (Math.abs(dx) <= 16.0D + radius * 2.0D && Math.abs(dz) <= 16.0D + radius * 2.0D)
                fillNode(chunk, fill, x, y, z, radius);
            if (singleNode) return;
        }
    }

    private static void fillNode(ChunkAccess chunk, BlockState fill, double cx, double cy,
            double cz, double radius) {
        int originX = chunk.getPos().getMinBlockX(), originZ = chunk.getPos().getMinBlockZ();
        // The bounds are clamped to local columns 0 to 15 and to the chunk height. The bottom
        // layer is never written. For example, cx 5.3 with radius 3 at origin 0 gives X from 1 up
        // to but not including 10.
        int minX = Math.max(0, Mth.floor(cx - radius) - originX - 1);
        int maxX = Math.min(16, Mth.floor(cx + radius) - originX + 2);
        int minZ = Math.max(0, Mth.floor(cz - radius) - originZ - 1);
        int maxZ = Math.min(16, Mth.floor(cz + radius) - originZ + 2);
        int minY = Math.max(chunk.getMinY() + 1, Mth.floor(cy - radius) - 1);
        int maxY = Math.min(chunk.getMaxY(), Mth.floor(cy + radius) + 2);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int y = minY; y < maxY; y++) {
            // Block centres (+0.5) are scaled by the radius, so the sphere test compares against
            // the unit sphere.
            double ny = (y + 0.5D - cy) / radius;
            for (int localZ = minZ; localZ < maxZ; localZ++) {
                double nz = (originZ + localZ + 0.5D - cz) / radius;
                for (int localX = minX; localX < maxX; localX++) {
                    double nx = (originX + localX + 0.5D - cx) / radius;
                    if (!insideSphere(nx, ny, nz)) continue;
                    mutable.set(originX + localX, y, originZ + localZ);
                    BlockState existing = chunk.getBlockState(mutable);
                    // Bedrock and blocks that already hold the fill state are left alone, and the
                    // heightmaps are not updated for them.
                    if (existing == fill || existing.is(Blocks.BEDROCK)) continue;
                    chunk.setBlockState(mutable, fill);
                    surface.update(localX, y, localZ, fill);
                    floor.update(localX, y, localZ, fill);
                }
            }
        }
    }

    static boolean insideSphere(double dx, double dy, double dz) {
        // The test is strict, so a block centre exactly on the surface is outside the sphere.
        return dx * dx + dy * dy + dz * dz < 1.0D;
    }
}
