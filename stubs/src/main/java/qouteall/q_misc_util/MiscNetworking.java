// Stand-in for Immersive Portals' MiscNetworking: the dimension id sync payload (server -> client).
package qouteall.q_misc_util;

import io.netty.buffer.ByteBuf;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import qouteall.q_misc_util.dimension.DimensionIntId;

public final class MiscNetworking {
    private MiscNetworking() {}

    public record DimIdSyncPacket(List<ResourceKey<Level>> dimensions) implements CustomPacketPayload {
        public static final Type<DimIdSyncPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("imm_ptl", "dim_id_sync"));
        public static final StreamCodec<ByteBuf, DimIdSyncPacket> STREAM_CODEC =
                ResourceKey.streamCodec(Registries.DIMENSION).apply(ByteBufCodecs.list()).map(DimIdSyncPacket::new, DimIdSyncPacket::dimensions);

        public static DimIdSyncPacket createFromServer(MinecraftServer server) {
            return new DimIdSyncPacket(List.copyOf(DimensionIntId.getServerMap(server).getDimIdSet()));
        }
        @Override public Type<DimIdSyncPacket> type() { return TYPE; }
    }
}
