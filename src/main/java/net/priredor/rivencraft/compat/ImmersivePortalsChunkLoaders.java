/*
 * Keeps at most one temporary Immersive Portals chunk loader per player, so that a remote area can
 * be previewed, and also wraps two related portal-library calls. open registers a loader and
 * records its expiry tick in a shared map. close, expire, closeForDimension and closeAll remove
 * entries from that map and from the library together, so the two stay in step. Every method that
 * touches the map is synchronized on the class. expire is meant to be called each server tick but
 * only does work every 20th tick.
 */
package net.priredor.rivencraft.compat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import qouteall.q_misc_util.dimension.DimensionIntId;

public final class ImmersivePortalsChunkLoaders {
    /**
     * 20 * 60 * 5 = 6000 ticks, which is five minutes at the normal 20 ticks per second.
     */
    private static final long MAX_PREVIEW_TICKS = 20L * 60L * 5L;
    /**
     * Keys are compared by reference, not by equals, so a different ServerPlayer object for the
     * same person is a separate key.
     */
    private static final Map<ServerPlayer, PreviewLoader> LOADERS = new IdentityHashMap<>();

    private record PreviewLoader(ChunkLoader loader, long expiresAt) {
    }

    private ImmersivePortalsChunkLoaders() {
    }

    public static synchronized void open(ServerPlayer player, ServerLevel level, BlockPos center) {
        // Drops any earlier preview first, so a player never holds two loaders at once.
        close(player);
        // The arithmetic shift rounds toward negative infinity: block x 37 gives chunk 2, and
        // block x -1 gives chunk -1.
        int chunkX = center.getX() >> 4;
        int chunkZ = center.getZ() >> 4;
        // Ensure the 3x3 chunk area around the center is loaded.
        for (int x = chunkX - 1; x <= chunkX + 1; x++) {
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
                level.getChunk(x, z);
            }
        }

        // The loader covers a radius of 8 chunks around the center chunk, in the center's
        // dimension.
        ChunkLoader chunkLoader = new ChunkLoader(level.dimension(), chunkX, chunkZ, 8);
        PortalAPI.addChunkLoaderForPlayer(player, chunkLoader);
        LOADERS.put(player, new PreviewLoader(
            chunkLoader,
            player.getServer().getTickCount() + MAX_PREVIEW_TICKS
        ));
        // Pushes chunk tracking to the player now instead of waiting for the library's next
        // update.
        ImmPtlChunkTracking.immediatelyUpdateForPlayer(player);
    }

    public static synchronized void close(ServerPlayer player) {
        PreviewLoader removed = LOADERS.remove(player);
        // A player with no open preview leaves nothing to undo.
        if (removed != null) {
            PortalAPI.removeChunkLoaderForPlayer(player, removed.loader());
        }
    }

    public static synchronized void expire(MinecraftServer server) {
        // The scan runs only on every 20th tick, and other calls return at once.
        if (server.getTickCount() % 20 != 0) {
            return;
        }

        LOADERS.entrySet().removeIf(entry -> {
            // Also drops loaders whose dimension is no longer present on the server.
            boolean expired = server.getTickCount() >= entry.getValue().expiresAt()
                || server.getLevel(entry.getValue().loader().dimension()) == null;
            if (expired) {
                PortalAPI.removeChunkLoaderForPlayer(entry.getKey(), entry.getValue().loader());
            }
            return expired;
        });
    }

    public static synchronized void closeForDimension(ResourceKey<Level> dimension) {
        LOADERS.entrySet().removeIf(entry -> {
            boolean matches = entry.getValue().loader().dimension().equals(dimension);
            if (matches) {
                PortalAPI.removeChunkLoaderForPlayer(entry.getKey(), entry.getValue().loader());
            }
            return matches;
        });
    }

    public static synchronized void closeAll() {
        // Each loader is deregistered before the map is cleared, because clearing loses the loader
        // references.
        LOADERS.forEach((player, loader) -> PortalAPI.removeChunkLoaderForPlayer(player, loader.loader()));
        LOADERS.clear();
    }

    public static void dimensionsChanged(MinecraftServer server) {
        DimensionIntId.onServerDimensionChanged(server);
    }

    public static void teleport(
        ServerPlayer player,
        ServerLevel destination,
        Vec3 position,
        float yaw,
        float pitch
    ) {
        // Rotation is set before the teleport so that the player arrives facing the given yaw and
        // pitch.
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(pitch);
        PortalAPI.teleportEntity(player, destination, position);
    }
}
