/*
 * Server-to-client snapshot of the Age catalog, carrying the server's catalog version, the
 * dimension identifiers, and per-dimension colors, day cycles and descriptions keyed by dimension
 * identifier. The client is expected to send the version back in an acknowledgement.
 */
package net.priredor.rivencraft.age;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AgeCatalogPayload(int version, List<Identifier> dimensions,
                                Map<Identifier, PortAgeColors> colors,
                                Map<Identifier, PortDayCycle> dayCycles,
                                Map<Identifier, PortAgeDescription> descriptions)
    implements CustomPacketPayload {
  public static final Type<AgeCatalogPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("rivencraft", "age_catalog"));
  /**
   * Fields are written and read in the order version, dimensions, colors, dayCycles, descriptions;
   * the accessors and the constructor reference follow the record's component order.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, AgeCatalogPayload> STREAM_CODEC =
      StreamCodec.composite(ByteBufCodecs.VAR_INT, AgeCatalogPayload::version,
          Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()), AgeCatalogPayload::dimensions,
          ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, PortAgeColors.STREAM_CODEC),
          AgeCatalogPayload::colors,
          ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC,
          PortDayCycle.STREAM_CODEC), AgeCatalogPayload::dayCycles,
          ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC,
          PortAgeDescription.STREAM_CODEC), AgeCatalogPayload::descriptions,
          AgeCatalogPayload::new);

  /**
   * Copies every collection into an unmodifiable one, so a decoded HashMap cannot be changed
   * afterwards; List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or
   * values.
   */
  public AgeCatalogPayload {
    dimensions = List.copyOf(dimensions);
    colors = Map.copyOf(colors);
    dayCycles = Map.copyOf(dayCycles);
    descriptions = Map.copyOf(descriptions);
  }

  @Override public Type<AgeCatalogPayload> type() {
    return TYPE;
  }
}
