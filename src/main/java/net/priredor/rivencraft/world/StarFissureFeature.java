/*
 * Cuts a fissure into the level near spawn. `footprint` works out the fissure's columns from the
 * age seed and the spawn chunk alone, so the shape can be recomputed without touching the world.
 * `generate` turns each column into air from its surface down to just above the build floor, then
 * sets a star fissure block on the floor itself. Cave terrain stops the clearing at bedrock.
 */
package net.priredor.rivencraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.priredor.rivencraft.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Carves a deterministic wavy fissure near the spawn, clearing each column down to the bottom of the
 * world and marking the bottom with a star fissure block.
 */
public final class StarFissureFeature {
    private static final long SALT = 0x5354415246495353L;

    private StarFissureFeature() {
    }

    public static List<BlockPos> footprint(long ageSeed, BlockPos spawn) {
        // Arithmetic shift gives the chunk index, rounding down for negative coordinates too.
        long chunkX = spawn.getX() >> 4;
        long chunkZ = spawn.getZ() >> 4;
        Random random = new Random(ageSeed ^ SALT ^ chunkX ^ (chunkZ << 32));
        // The centre sits 8 to 23 blocks past the chunk's minimum corner, so it can fall in the
        // next chunk.
        int centerX = ((int) chunkX << 4) + random.nextInt(16) + 8;
        int centerZ = ((int) chunkZ << 4) + random.nextInt(16) + 8;

        // Row count ranges from 10 to 17. Each row covers two z columns, so the fissure runs 20 to
        // 34 blocks in +z from the centre.
        int halfLength = random.nextInt(8) + 10;
        int[][] ranges = new int[halfLength][2];
        List<BlockPos> columns = new ArrayList<>();
        // Row 0 is the single x offset 0, which gives every later row something to attach to.
        addRow(columns, centerX, centerZ, 0, 0, 0);
        for (int row = 1; row < halfLength; row++) {
            // Span is widest in the middle rows. With halfLength 10 and row 1, it is 10 + 1 + 1 =
            // 12, so offsets range from -6 to 5.
            int span = halfLength + Math.min(row, halfLength - row) + 1;
            // Each new edge averages a random offset with the previous row's edge. Division
            // truncates toward zero, so edges wander gradually.
            int right = (random.nextInt(span) - (span >> 1) + ranges[row - 1][1]) / 2;
            int left = (random.nextInt(span) - (span >> 1) + ranges[row - 1][0]) / 2;
            if (left > right) {
                int swap = left;
                left = right;
                right = swap;
            }
            // Clamping keeps each row overlapping the previous one, so the fissure stays a single
            // connected opening.
            left = Math.min(left, ranges[row - 1][1]);
            right = Math.max(right, ranges[row - 1][0]);
            ranges[row][0] = left;
            ranges[row][1] = right;
            addRow(columns, centerX, centerZ, row, left, right);
        }
        return List.copyOf(columns);
    }

    private static void addRow(List<BlockPos> columns, int centerX, int centerZ, int row, int left, int right) {
        for (int x = left; x <= right; x++) {
            // Only x and z matter here: `generate` reads just those, and y is always 0.
            columns.add(new BlockPos(centerX + x, 0, centerZ + row * 2));
            columns.add(new BlockPos(centerX + x, 0, centerZ + row * 2 + 1));
        }
    }

    public static void generate(ServerLevel level, long ageSeed, BlockPos spawn, boolean caveTerrain) {
        List<BlockPos> columns = footprint(ageSeed, spawn);
        int bottomY = level.getMinBuildHeight();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (BlockPos column : columns) {
            // `terminus` is exclusive, so clearing stops just below the surface height reported by
            // the heightmap.
            int terminus = level.getHeight(Heightmap.Types.WORLD_SURFACE, column.getX(), column.getZ());

            // In cave terrain, stop clearing at the first bedrock at or above the spawn height.
            if (caveTerrain) {
                // The scan starts at the spawn height, but never below the lowest layer that gets
                // cleared.
                for (int y = Math.max(spawn.getY(), bottomY + 1); y < terminus; y++) {
                    cursor.set(column.getX(), y, column.getZ());
                    if (level.getBlockState(cursor).is(Blocks.BEDROCK)) {
                        terminus = y;
                        break;
                    }
                }
            }

            // The lowest layer is skipped here because the marker block replaces it next.
            for (int y = bottomY + 1; y < terminus; y++) {
                level.setBlock(cursor.set(column.getX(), y, column.getZ()), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // Place star_fissure block at the floor for marker.
            level.setBlock(cursor.set(column.getX(), bottomY, column.getZ()), ModBlocks.STAR_FISSURE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
