/*
 * Cuts a one-time fissure from the surface down to the bottom of the world near an arrival point,
 * with a star fissure block at the very bottom. footprint derives the fissure's cells purely from
 * a seed and the spawn's chunk; generate clears each of those columns and caps it with the block.
 * generateOnce guards this with per-level saved data, which savedSpawn reads back, so a level is
 * carved only once.
 */
package net.priredor.rivencraft.age;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PortStarFissureFeature {
    private static final long SALT = 0x53_54_41_52_46_49_53_53L;

    private PortStarFissureFeature() {
    }

    /**
     * Per-level record of where the fissure was made. spawn stays null until generateOnce
     * finishes, and the codec writes it as an optional field, so a null spawn saves without the
     * key.
     */
    private static final class Arrival extends SavedData {
        private static final Codec<Arrival> CODEC = BlockPos.CODEC.optionalFieldOf("spawn").codec()
                .xmap(Arrival::new, data -> Optional.ofNullable(data.spawn));
        private static final SavedDataType<Arrival> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("rivencraft", "star_fissure_arrival"),
                () -> new Arrival(Optional.empty()), CODEC);

        private BlockPos spawn;

        private Arrival(Optional<BlockPos> spawn) {
            this.spawn = spawn.orElse(null);
        }
    }

    public static BlockPos savedSpawn(ServerLevel level) {
        // An empty record is created on first access, so this returns null until a fissure exists.
        return level.getDataStorage().computeIfAbsent(Arrival.TYPE).spawn;
    }

    public static void generateOnce(ServerLevel level, BlockPos spawn, boolean caveTerrain) {
        var arrival = level.getDataStorage().computeIfAbsent(Arrival.TYPE);
        // A stored spawn means this level is already carved; later calls keep the first location
        // and ignore the new one.
        if (arrival.spawn != null) {
            return;
        }
        generate(level, level.getSeed(), spawn, caveTerrain);
        // The spawn is recorded only after generate returns. immutable() keeps a mutable caller
        // position from altering the saved value, and setDirty schedules the save.
        arrival.spawn = spawn.immutable();
        arrival.setDirty();
    }

    public static List<BlockPos> footprint(long ageSeed, BlockPos spawn) {
        // The shift gives the chunk index and floors correctly for negative coordinates.
        long chunkX = spawn.getX() >> 4;
        long chunkZ = spawn.getZ() >> 4;
        Random random = new Random(ageSeed ^ SALT ^ chunkX ^ (chunkZ << 32));
        // The center lands 8 to 23 blocks from the chunk's minimum corner, so it can fall in the
        // next chunk.
        int centerX = ((int) chunkX << 4) + random.nextInt(16) + 8;
        int centerZ = ((int) chunkZ << 4) + random.nextInt(16) + 8;
        // There are 10 to 17 rows, and each row spans two z lines, so the fissure runs 20 to 34
        // blocks along +z.
        int width = random.nextInt(8) + 10;
        // rows[r] keeps row r's left and right x offsets; row 0 stays at 0..0, a single cell wide.
        int[][] rows = new int[width][2];
        List<BlockPos> positions = new ArrayList<>();
        addRow(positions, centerX, centerZ, 0, 0, 0);

        for (int row = 1; row < width; row++) {
            // The spread grows toward the middle row and shrinks at the ends. With width 10, row 1
            // gives 12 and row 5 gives 16, so at the middle the drawn offset ranges over -8..7
            // before it is averaged with the previous edge.
            int spread = width + Math.min(row, width - row) + 1;
            int right = (random.nextInt(spread) - (spread >> 1) + rows[row - 1][1]) / 2;
            int left = (random.nextInt(spread) - (spread >> 1) + rows[row - 1][0]) / 2;
            if (left > right) {
                int swap = left;
                left = right;
                right = swap;
            }
            // Clamping keeps left no higher than the previous right and right no lower than the
            // previous left, so each row overlaps the one before and the fissure stays connected.
            left = Math.min(left, rows[row - 1][1]);
            right = Math.max(right, rows[row - 1][0]);
            rows[row][0] = left;
            rows[row][1] = right;
            addRow(positions, centerX, centerZ, row, left, right);
        }
        return List.copyOf(positions);
    }

    private static void addRow(List<BlockPos> positions, int centerX, int centerZ, int row, int left, int right) {
        for (int x = left; x <= right; x++) {
            int z = row * 2;
            // y is left at 0; generate uses only x and z.
            positions.add(new BlockPos(centerX + x, 0, centerZ + z));
            positions.add(new BlockPos(centerX + x, 0, centerZ + z + 1));
        }
    }

    private static void generate(ServerLevel level, long ageSeed, BlockPos spawn, boolean caveTerrain) {
        int floor = level.getMinY();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (BlockPos column : footprint(ageSeed, spawn)) {
            // WORLD_SURFACE is one above the highest non-air block, so clearing below it empties
            // the whole column.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, column.getX(), column.getZ());
            if (caveTerrain) {
                // In cave terrain, clearing stops at the first bedrock found from the spawn's
                // height upward, which leaves that bedrock and everything above it in place.
                for (int y = Math.max(spawn.getY(), floor + 1); y < top; y++) {
                    if (level.getBlockState(position.set(column.getX(), y, column.getZ()))
                            .is(Blocks.BEDROCK)) {
                        top = y;
                        break;
                    }
                }
            }
            for (int y = floor + 1; y < top; y++) {
                level.setBlock(position.set(column.getX(), y, column.getZ()),
                        Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // The bottom cell of each column becomes the star fissure block, whatever was there
            // before.
            level.setBlock(position.set(column.getX(), floor, column.getZ()),
                    Rivencraft.STAR_FISSURE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
