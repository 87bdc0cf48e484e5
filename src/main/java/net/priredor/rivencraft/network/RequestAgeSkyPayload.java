/*
 * Carries a single dimension key in a packet identified by the request_age_sky id.
 */
package net.priredor.rivencraft.network;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record RequestAgeSkyPayload(ResourceKey<Level> dimension) implements CustomPacketPayload {
    public static final Type<RequestAgeSkyPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "request_age_sky")
    );

    /**
     * Only the key's location is written. Reading attaches the DIMENSION registry, so the decoded
     * key always belongs to the dimension registry.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestAgeSkyPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeResourceKey(payload.dimension()),
                    buffer -> new RequestAgeSkyPayload(buffer.readResourceKey(Registries.DIMENSION))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
