package net.priredor.rivencraft.compat;

import java.util.Set;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import qouteall.q_misc_util.MiscNetworking;
import qouteall.q_misc_util.dimension.DimIntIdMap;
import qouteall.q_misc_util.dimension.DimensionIntId;

/**
 * Bridge to the portal mod's integer dimension ID map; brings it in line with the server's
 * current levels and fails if the mod does not accept them.
 */
final class ImmersivePortalsDimensionAdapter {
    private ImmersivePortalsDimensionAdapter() {
    }

    static void sendTo(ServerPlayer player) {
        player.connection.send(new ClientboundCustomPayloadPacket(
                MiscNetworking.DimIdSyncPacket.createFromServer(player.level().getServer())));
    }

    static void synchronize(MinecraftServer server) {
        // Immutable snapshot of the live levels, compared before and after the rebuild.
        Set<ResourceKey<Level>> live = Set.copyOf(server.levelKeys());
        DimIntIdMap record = DimensionIntId.getServerMap(server);
        // Skips the rebuild when the map already holds exactly the live levels.
        if (record.getDimIdSet().equals(live)) return;
        DimensionIntId.onServerDimensionChanged(server);
        // A map that still differs after the rebuild becomes an exception, which the caller turns
        // into false.
        if (!DimensionIntId.getServerMap(server).getDimIdSet().equals(live))
            throw new IllegalStateException("The portal mod did not accept the current server dimensions");
    }
}
