/*
 * Client-to-server reply carrying the catalog version the client has received; it is encoded as
 * one VarInt under rivencraft:age_catalog_ack and compared with the server's current version when
 * it arrives.
 */
package net.priredor.rivencraft.age;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AgeCatalogAckPayload(int version) implements CustomPacketPayload {
  public static final Type<AgeCatalogAckPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "age_catalog_ack"));
  public static final StreamCodec<RegistryFriendlyByteBuf, AgeCatalogAckPayload> STREAM_CODEC =
      StreamCodec.composite(ByteBufCodecs.VAR_INT, AgeCatalogAckPayload::version,
          AgeCatalogAckPayload::new);

  @Override public Type<AgeCatalogAckPayload> type() {
    return TYPE;
  }
}
