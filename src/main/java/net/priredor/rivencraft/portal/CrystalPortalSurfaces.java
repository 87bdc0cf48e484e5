/*
 * Sorts a plan's portal cells into flat surfaces, each with a normal, an enclosing box and its
 * cells. group asks planeNormal for each cell and keys the cell by that normal and its position
 * along it. It then builds one Surface per key, in the order keys were first seen. A cell with no
 * braced pair of axes is left out of every surface.
 */
package net.priredor.rivencraft.portal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Groups portal cells into planes by normal and plane coordinate.
 */
public final class CrystalPortalSurfaces {
    /**
     * bounds spans whole blocks, from the minimum corner to the maximum corner plus one on each
     * axis.
     */
    public record Surface(Direction normal, AABB bounds, List<BlockPos> cells) {}

    private record Plane(Direction normal, int coordinate) {}

    private CrystalPortalSurfaces() {}

    public static List<Surface> group(ServerLevel level, CrystalPortalNetwork.Plan plan) {
        Map<Plane, List<BlockPos>> planes = new LinkedHashMap<>();
        for (BlockPos cell : plan.portalCells()) {
            Direction normal = planeNormal(level, cell);
            if (normal == null) {
                continue;
            }
            // Parallel planes at different depths form separate surfaces; for example, normal
            // NORTH at z=3 and at z=4 are two keys.
            int coordinate = normal.getAxis().choose(cell.getX(), cell.getY(), cell.getZ());
            planes.computeIfAbsent(new Plane(normal, coordinate), ignored -> new ArrayList<>()).add(cell);
        }

        List<Surface> surfaces = new ArrayList<>();
        for (Map.Entry<Plane, List<BlockPos>> planeEntry : planes.entrySet()) {
            List<BlockPos> cells = planeEntry.getValue();
            int minX = cells.stream().mapToInt(Vec3i::getX).min().orElseThrow();
            int minY = cells.stream().mapToInt(Vec3i::getY).min().orElseThrow();
            int minZ = cells.stream().mapToInt(Vec3i::getZ).min().orElseThrow();
            // Adding one covers the far block: cells (0,5,3), (1,5,3) and (0,6,3) give bounds from
            // (0,5,3) to (2,7,4).
            int maxX = cells.stream().mapToInt(Vec3i::getX).max().orElseThrow() + 1;
            int maxY = cells.stream().mapToInt(Vec3i::getY).max().orElseThrow() + 1;
            int maxZ = cells.stream().mapToInt(Vec3i::getZ).max().orElseThrow() + 1;
            surfaces.add(new Surface(
                    planeEntry.getKey().normal(),
                    new AABB(minX, minY, minZ, maxX, maxY, maxZ),
                    List.copyOf(cells)));
        }
        return List.copyOf(surfaces);
    }

    /**
     * Plane pairs are checked in a fixed order, so a cell braced on all three axes is put in an XY
     * plane with normal NORTH.
     */
    private static Direction planeNormal(ServerLevel level, BlockPos cell) {
        if (braced(level, cell, Direction.UP) && braced(level, cell, Direction.EAST)) {
            return Direction.NORTH; // XY plane
        }
        if (braced(level, cell, Direction.UP) && braced(level, cell, Direction.SOUTH)) {
            return Direction.EAST; // ZY plane
        }
        if (braced(level, cell, Direction.EAST) && braced(level, cell, Direction.SOUTH)) {
            return Direction.UP; // XZ plane
        }
        return null;
    }

    private static boolean braced(ServerLevel level, BlockPos cell, Direction axis) {
        return linked(level, cell.relative(axis)) && linked(level, cell.relative(axis.getOpposite()));
    }

    /**
     * Unloaded positions count as unlinked, so a cell next to an unloaded chunk may get no plane.
     */
    private static boolean linked(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return state.is(Rivencraft.CRYSTAL_BLOCK.get()) || state.is(Rivencraft.CRYSTAL_PORTAL.get());
    }
}
