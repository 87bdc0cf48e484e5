/*
 * Places rare obelisks of a chosen block material: site rolls a seeded chance for a chunk and
 * occurrence index, and generate turns a hit into a 4x4 plinth topped by a 2x2 shaft 12 blocks
 * tall. The site depends only on the Age seed, chunk coordinates and occurrence, mixed through
 * mix, so the same inputs give the same result on every call. generate checks every ground, plinth
 * and shaft block before placing anything, so a rejected site leaves the world unchanged.
 */
package net.priredor.rivencraft.world;

import net.priredor.rivencraft.book.AgeFeatureSelection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Deterministic authored Obelisk generation for Pages that exist in the Age plan. */
final class ObelisksFeature {
    private static final long SALT = 0x4f42454c49534b53L;
    /**
     * One chunk in 128, per occurrence, gets a site.
     */
    private static final int CHANCE = 128;
    /**
     * Plinth width, and also the smallest margin kept from the chunk's low edge.
     */
    private static final int BASE = 4;
    private static final int HEIGHT = 12;

    private ObelisksFeature() {}

    record Site(int x, int z) {}

    static Site site(long ageSeed, ChunkPos chunk, int occurrence) {
        // Chunk and occurrence values are multiplied by large constants and xor-ed with the seed
        // before mix, so neighbouring chunks and repeated occurrences get unrelated random
        // streams.
        RandomSource random = RandomSource.create(mix(ageSeed ^ SALT
                ^ chunk.x * 341873128712L ^ chunk.z * 132897987541L
                ^ occurrence * -7046029254386353131L));
        // The chance roll is drawn before the two offsets; reordering these draws would move every
        // existing site.
        if (random.nextInt(CHANCE) != 0) return null;
        // Offsets are 4 + nextInt(8), so 4 to 11, and the plinth spans local 4 to at most 14
        // without crossing the chunk. Example: chunk x 123 starts at block 1968, giving site x
        // from 1972 to 1979.
        return new Site(chunk.getMinBlockX() + BASE + random.nextInt(16 - BASE * 2),
                chunk.getMinBlockZ() + BASE + random.nextInt(16 - BASE * 2));
    }

    static void generate(WorldGenLevel level, ChunkAccess chunk, long ageSeed,
                         AgeFeatureSelection.Choice choice, int occurrence) {
        Site site = site(ageSeed, chunk.getPos(), occurrence);
        if (site == null || choice.material().isEmpty()) return;
        BlockState material = BuiltInRegistries.BLOCK.get(choice.material().orElseThrow()).defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minSurface = Integer.MAX_VALUE, maxSurface = Integer.MIN_VALUE;
        int[][] surface = new int[BASE][BASE];
        // Every plinth column needs sturdy, dry ground without a block entity.
        for (int dx = 0; dx < BASE; dx++) {
            for (int dz = 0; dz < BASE; dz++) {
                int x = site.x() + dx, z = site.z() + dz;
                // WORLD_SURFACE_WG gives the first free y above the top block, so the ground block
                // sits at y - 1.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                if (y <= level.getMinBuildHeight() + 1) return;
                // pos still holds the ground position after this call, which isFaceSturdy reads
                // next.
                BlockState ground = level.getBlockState(pos.set(x, y - 1, z));
                if (!ground.isFaceSturdy(level, pos, Direction.UP)
                        || !ground.getFluidState().isEmpty()
                        || ground.hasBlockEntity()) return;
                // Each column's own surface is kept as the start of its plinth fill; min and max
                // track the spread.
                surface[dx][dz] = y;
                minSurface = Math.min(minSurface, y);
                maxSurface = Math.max(maxSurface, y);
            }
        }
        // Require nearly level ground and room for the shaft below the build limit.
        if (maxSurface - minSurface > 2 || maxSurface + HEIGHT >= level.getMaxBuildHeight()) return;
        // Each plinth column must be open from its own surface up to maxSurface, the blocks the
        // plinth will fill. Example: surfaces from 64 to 66 pass, the plinth is filled up to 66
        // and the shaft runs from 67 to 78.
        for (int dx = 0; dx < BASE; dx++) for (int dz = 0; dz < BASE; dz++) {
            for (int y = surface[dx][dz]; y <= maxSurface; y++) {
                if (!open(level.getBlockState(pos.set(site.x()+dx, y, site.z()+dz)))) return;
            }
        }
        // The shaft stands on the inner 2x2 of the plinth, offsets 1 and 2, for HEIGHT blocks
        // above the plinth top.
        for (int dx = 1; dx <= 2; dx++) for (int dz = 1; dz <= 2; dz++) {
            for (int y = maxSurface + 1; y <= maxSurface + HEIGHT; y++) {
                if (!open(level.getBlockState(pos.set(site.x()+dx, y, site.z()+dz)))) return;
            }
        }
        // Placement starts only after all the checks above have passed.
        for (int dx = 0; dx < BASE; dx++) for (int dz = 0; dz < BASE; dz++) {
            for (int y = surface[dx][dz]; y <= maxSurface; y++) {
                // UPDATE_CLIENTS sends the change to clients without triggering neighbour updates.
                level.setBlock(pos.set(site.x()+dx, y, site.z()+dz), material, Block.UPDATE_CLIENTS);
            }
        }
        for (int dx = 1; dx <= 2; dx++) for (int dz = 1; dz <= 2; dz++) {
            for (int y = maxSurface + 1; y <= maxSurface + HEIGHT; y++) {
                level.setBlock(pos.set(site.x()+dx, y, site.z()+dz), material, Block.UPDATE_CLIENTS);
            }
        }
    }

    private static boolean open(BlockState state) {
        // Air or replaceable blocks count as open, but anything holding fluid does not, so
        // waterlogged blocks also stop the site.
        return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
    }

    /**
     * Xor-shift and multiply steps spread every input bit across the result before it seeds
     * RandomSource.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
