// Stand-in for Immersive Portals' ImmPtlChunkTracking: re-syncs the chunks a player sees (counts the requests).
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.server.level.ServerPlayer;

public final class ImmPtlChunkTracking {
    public static int updates;
    private ImmPtlChunkTracking() {}
    public static void immediatelyUpdateForPlayer(ServerPlayer player) { updates++; }
}
