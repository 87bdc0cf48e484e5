// Stand-in for Immersive Portals' PortalAPI: shapes and places portals and keeps per-player chunk loaders.
package qouteall.imm_ptl.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

public final class PortalAPI {
    private static final Map<ServerPlayer, List<ChunkLoader>> LOADERS = new HashMap<>();
    private PortalAPI() {}

    /** Puts the portal on the given face of the box, facing out along the direction. */
    public static void setPortalOrthodoxShape(Portal portal, Direction facing, AABB box) {
        Vec3 normal = facing.getUnitVec3();
        Vec3 center = box.getCenter();
        Vec3 half = new Vec3(box.getXsize() / 2, box.getYsize() / 2, box.getZsize() / 2);
        portal.setOriginPos(center.add(normal.x * half.x, normal.y * half.y, normal.z * half.z));
        Vec3 up = facing.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 axisW = up.cross(normal).normalize();
        portal.setOrientation(axisW, normal.cross(axisW));
        portal.setSize(Math.abs(axisW.x * box.getXsize() + axisW.y * box.getYsize() + axisW.z * box.getZsize()),
                Math.abs(up.x * box.getXsize() + up.y * box.getYsize() + up.z * box.getZsize()));
    }
    public static void setPortalTransformation(Portal portal, ResourceKey<Level> dimension, Vec3 destination,
                                               DQuaternion rotation, double scale) {
        portal.setDestination(dimension, destination, rotation, scale);
    }
    public static void spawnServerEntity(Portal portal) { portal.level().addFreshEntity(portal); }

    /**
     * In this stub, adding a loader only stores it in a per-player list, and no chunks are loaded
     * or sent. Immersive Portals instead keeps the loader's chunks loaded and syncs them to that
     * player.
     */
    public static void addChunkLoaderForPlayer(ServerPlayer player, ChunkLoader loader) {
        LOADERS.computeIfAbsent(player, key -> new ArrayList<>()).add(loader);
    }
    public static void removeChunkLoaderForPlayer(ServerPlayer player, ChunkLoader loader) {
        List<ChunkLoader> loaders = LOADERS.get(player);
        if (loaders != null) loaders.remove(loader);
    }
    public static List<ChunkLoader> chunkLoaders(ServerPlayer player) { return LOADERS.getOrDefault(player, List.of()); }
}
