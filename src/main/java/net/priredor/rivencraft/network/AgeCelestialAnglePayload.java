/*
 * Carries one age dimension's celestial angle and full sky profile as a custom packet payload. The
 * stream codec writes the dimension key, angle, style, color and a count-prefixed list of bodies.
 * The decoder reads them back in the same order to rebuild the AgeSkyProfile.
 */
package net.priredor.rivencraft.network;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.book.AgeSkyProfile;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Compact per-dimension sky state: the celestial angle and the sky profile of an age dimension.
 */
public record AgeCelestialAnglePayload(ResourceKey<Level> dimension, float angle, AgeSkyProfile sky)
        implements CustomPacketPayload {
    public static final Type<AgeCelestialAnglePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "age_celestial_angle"));

    /**
     * Writer and reader must keep identical field order and types. A change on one side without
     * the same change on the other shifts every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AgeCelestialAnglePayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeResourceKey(payload.dimension);
                buffer.writeFloat(payload.angle);
                buffer.writeEnum(payload.sky.style());
                buffer.writeInt(payload.sky.color());
                // The VarInt count tells the reader how many body records follow.
                buffer.writeVarInt(payload.sky.bodies().size());
                // Each body is written as kind, color, size, angle, period as a double, phase,
                // then the clockwise flag.
                for (AgeSkyProfile.Body body : payload.sky.bodies()) {
                    buffer.writeEnum(body.kind());
                    buffer.writeInt(body.color());
                    buffer.writeFloat(body.size());
                    buffer.writeFloat(body.angle());
                    buffer.writeDouble(body.period());
                    buffer.writeFloat(body.phase());
                    buffer.writeBoolean(body.clockwise());
                }
            }, buffer -> {
                ResourceKey<Level> dimension = buffer.readResourceKey(Registries.DIMENSION);
                float angle = buffer.readFloat();
                AgeSkyProfile.Style style = buffer.readEnum(AgeSkyProfile.Style.class);
                int color = buffer.readInt();
                int bodies = buffer.readVarInt();
                // Rejects negative counts or counts above 20 before allocating, so a count of 21
                // fails decoding instead of sizing the list.
                if (bodies < 0 || bodies > 20) throw new IllegalArgumentException("Invalid celestial body count");
                List<AgeSkyProfile.Body> profile = new ArrayList<>(bodies);
                // Java evaluates constructor arguments left to right, so the reads happen in the
                // order the writer emitted the fields.
                for (int i = 0; i < bodies; i++) profile.add(new AgeSkyProfile.Body(
                        buffer.readEnum(AgeSkyProfile.Kind.class), buffer.readInt(), buffer.readFloat(),
                        buffer.readFloat(), buffer.readDouble(), buffer.readFloat(), buffer.readBoolean()));
                return new AgeCelestialAnglePayload(dimension, angle, new AgeSkyProfile(style, color, profile));
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
