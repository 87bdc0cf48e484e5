/*
 * Writes tendril masses of one material into a single chunk by replaying every source chunk within
 * eight chunks, so neighbouring chunks agree where a tendril crosses their border. generate
 * chooses start points for each source and calls trace; trace walks a drifting path, may split
 * once, and passes each step's ellipsoid to fillNode, which writes only the part inside this chunk
 * and updates two generation heightmaps.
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

/**
 * Deterministic tendril masses traced from nearby source chunks into one chunk.
 * It never replaces bedrock.
 */
final class PortTendrilFeature {
    private static final long SALT = 0x5445_4e44_5249_4c53L;
    private static final int SOURCE_RANGE = 8;
    /**
     * Upper bound of the tendril-count draw, and extra reach added in the distance cull of trace.
     */
    private static final int SOURCE_SIZE = 18;
    private static final int SOURCE_RATE = 15;

    private PortTendrilFeature() {}

    static void generate(ChunkAccess chunk, long ageSeed, BlockState material) {
        ChunkPos position = chunk.getPos();
        Random random = new Random(ageSeed ^ SALT);
        long xSeed = random.nextLong();
        long zSeed = random.nextLong();
        for (int sourceX = position.x() - SOURCE_RANGE; sourceX <= position.x() + SOURCE_RANGE; sourceX++) {
            for (int sourceZ = position.z() - SOURCE_RANGE; sourceZ <= position.z() + SOURCE_RANGE; sourceZ++) {
                // Depends only on the source chunk and the age seed, so every target chunk replays
                // the same draws for a source and gets the same tendrils.
                Random source = new Random(sourceX * xSeed ^ sourceZ * zSeed ^ ageSeed ^ SALT);
                // Nested draws skew low: both inner bounds fall in 1..18, so the count is 0..17.
                // It is drawn before the one-in-fifteen check, so reordering these draws would
                // change every layout.
                int count = source.nextInt(source.nextInt(source.nextInt(SOURCE_SIZE) + 1) + 1);
                if (source.nextInt(SOURCE_RATE) != 0) {
                    continue;
                }
                for (int index = 0; index < count; index++) {
                    double x = sourceX * 16 + source.nextInt(16);
                    // Height is 0..126, skewed low because its bound (8..127) is itself random.
                    double y = source.nextInt(source.nextInt(120) + 8);
                    double z = sourceZ * 16 + source.nextInt(16);
                    int pillars = 1;
                    // One start in four first gets a half-height blob of size 1..7, then up to
                    // three extra tendrils from the same point.
                    if (source.nextInt(4) == 0) {
                        trace(chunk, material, source.nextLong(), x, y, z, 1F + source.nextFloat() * 6F,
                                0F, 0F, -1, -1, 0.5D);
                        pillars += source.nextInt(4);
                    }
                    for (int pillar = 0; pillar < pillars; pillar++) {
                        float yaw = source.nextFloat() * (float) Math.PI * 2F;
                        float pitch = (source.nextFloat() - 0.5F) / 4F;
                        float radius = source.nextFloat() * 2F + source.nextFloat();
                        if (source.nextInt(10) == 0) {
                            radius *= source.nextFloat() * source.nextFloat() * 3F + 1F;
                        }
                        trace(chunk, material, source.nextLong(), x, y, z, radius, yaw, pitch,
                                0, 0, 1D);
                    }
                }
            }
        }
    }

    /**
     * Moves one block per step along a drifting yaw and pitch and fills an ellipsoid at kept
     * steps, with width 1.5 plus size times the sine of progress: size 3 gives 4.5 at mid length.
     * A branchIndex of -1 marks a one-node blob.
     */
    @SuppressWarnings("ManualMinMaxCalculation")
    private static void trace(
            ChunkAccess chunk,
            BlockState material,
            long seed,
            double startX,
            double startY,
            double startZ,
            float size,
            float yaw,
            float pitch,
            int branchIndex,
            int branchCount,
            double verticality) {
        Random random = new Random(seed);
        int count = branchCount;
        // Without an inherited length the path gets 85..112 steps.
        if (count <= 0) {
            int baseLength = 112;
            count = baseLength - random.nextInt(baseLength / 4);
        }
        boolean fullBranch = branchIndex == -1;
        // A blob starts at mid length, where the sine is 1, so its width is 1.5 plus size.
        int index = fullBranch ? count / 2 : branchIndex;
        // The split step lies in the middle half: 21..62 for a count of 85.
        int split = random.nextInt(count / 2) + count / 4;
        // One path in six holds its pitch longer, decaying by 0.92 per step instead of 0.7.
        boolean steady = random.nextInt(6) == 0;
        float yawFactor = 0F;
        float pitchFactor = 0F;
        double centerX = chunk.getPos().getMinBlockX() + 8;
        double centerZ = chunk.getPos().getMinBlockZ() + 8;
        for (; index < count; index++) {
            double width = 1.5D + Math.sin(index * Math.PI / count) * size;
            double height = width * verticality;
            float spread = Mth.cos(pitch);
            startX += Mth.cos(yaw) * spread;
            startY += Mth.sin(pitch);
            startZ += Mth.sin(yaw) * spread;
            pitch *= steady ? 0.92F : 0.7F;
            pitch += pitchFactor * 0.1F;
            yaw += yawFactor * 0.1F;
            pitchFactor = pitchFactor * 0.9F + (random.nextFloat() - random.nextFloat())
                    * random.nextFloat() * 2F;
            yawFactor = yawFactor * 0.75F + (random.nextFloat() - random.nextFloat())
                    * random.nextFloat() * 4F;
            // Children get a size below 1 and a third of the pitch, so they never split again;
            // they run from this step to the same end, and the parent returns.
            if (!fullBranch && index == split && size > 1F) {
                trace(chunk, material, random.nextLong(), startX, startY, startZ,
                        random.nextFloat() * 0.5F + 0.5F, yaw - (float) Math.PI / 2F, pitch / 3F, index, count, 1D);
                trace(chunk, material, random.nextLong(), startX, startY, startZ,
                        random.nextFloat() * 0.5F + 0.5F, yaw + (float) Math.PI / 2F, pitch / 3F, index, count, 1D);
                return;
            }
            if (fullBranch || random.nextInt(4) != 0) {
                double dx = startX - centerX;
                double dz = startZ - centerZ;
                double remaining = count - index;
                double range = size + (double) SOURCE_SIZE;
                // Ends the path once it is too far to come back: 100 blocks away, 50 steps left
                // and size 2 (reach 20) give 10000 - 2500 > 400.
                if (dx * dx + dz * dz - remaining * remaining > range * range) {
                    return;
                }
                if (startX >= centerX - 16D - width * 2D && startX <= centerX + 16D + width * 2D
                        && startZ >= centerZ - 16D - width * 2D
                        && startZ <= centerZ + 16D + width * 2D) {
                    fillNode(chunk, material, startX, startY, startZ, width, height);
                }
                if (fullBranch) {
                    return;
                }
            }
        }
    }

    /**
     * Fills the node's ellipsoid within the chunk, cutting off everything below 0.7 of the
     * half-height to leave a flat floor.
     */
    private static void fillNode(
            ChunkAccess chunk,
            BlockState material,
            double x,
            double y,
            double z,
            double width,
            double height) {
        int originX = chunk.getPos().getMinBlockX();
        int originZ = chunk.getPos().getMinBlockZ();
        // Local bounds are padded by one block and clamped to 0..16, with the maximum exclusive.
        int minX = Math.max(0, Mth.floor(x - width) - originX - 1);
        int maxX = Math.min(16, Mth.floor(x + width) - originX + 2);
        int minZ = Math.max(0, Mth.floor(z - width) - originZ - 1);
        int maxZ = Math.min(16, Mth.floor(z + width) - originZ + 2);
        int minY = Math.max(chunk.getMinY() + 1, Mth.floor(y - height) - 1);
        int maxY = Math.min(chunk.getMaxY(), Mth.floor(y + height) + 2);
        // Fetched without priming; each placed block updates them through update, which takes
        // local coordinates.
        Heightmap world = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int blockY = minY; blockY < maxY; blockY++) {
            double verticalDelta = (blockY + 0.5D - y) / height;
            if (verticalDelta <= -0.7D || verticalDelta * verticalDelta >= 1D) {
                continue;
            }
            for (int blockZ = minZ; blockZ < maxZ; blockZ++) {
                double horizontalDelta = (originZ + blockZ + 0.5D - z) / width;
                for (int blockX = minX; blockX < maxX; blockX++) {
                    double delta = (originX + blockX + 0.5D - x) / width;
                    if (delta * delta + verticalDelta * verticalDelta
                            + horizontalDelta * horizontalDelta >= 1D) {
                        continue;
                    }
                    cursor.set(originX + blockX, blockY, originZ + blockZ);
                    BlockState current = chunk.getBlockState(cursor);
                    // Blocks that already hold the material are skipped, which avoids redundant
                    // heightmap updates.
                    if (current == material || current.is(Blocks.BEDROCK)) {
                        continue;
                    }
                    chunk.setBlockState(cursor, material);
                    world.update(blockX, blockY, blockZ, material);
                    ocean.update(blockX, blockY, blockZ, material);
                }
            }
        }
    }
}
