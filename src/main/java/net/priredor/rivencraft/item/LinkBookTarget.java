/*
 * Immutable link destination: a dimension id plus position and facing. CODEC stores it with named
 * fields, and STREAM_CODEC writes the same six values in order for network use. at captures a
 * server player's current spot. valid rejects non-finite numbers and horizontal coordinates beyond
 * 30 million.
 */
package net.priredor.rivencraft.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public record LinkBookTarget(
        Identifier dimension,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {
    /**
     * These field names are the stored keys, so renaming one makes previously saved targets fail
     * to decode.
     */
    public static final Codec<LinkBookTarget> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(LinkBookTarget::dimension),
            Codec.DOUBLE.fieldOf("x").forGetter(LinkBookTarget::x),
            Codec.DOUBLE.fieldOf("y").forGetter(LinkBookTarget::y),
            Codec.DOUBLE.fieldOf("z").forGetter(LinkBookTarget::z),
            Codec.FLOAT.fieldOf("yaw").forGetter(LinkBookTarget::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(LinkBookTarget::pitch)
    ).apply(instance, LinkBookTarget::new));

    /**
     * Values are written and read in exactly this order, so both ends must use the same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkBookTarget> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, LinkBookTarget::dimension,
            ByteBufCodecs.DOUBLE, LinkBookTarget::x,
            ByteBufCodecs.DOUBLE, LinkBookTarget::y,
            ByteBufCodecs.DOUBLE, LinkBookTarget::z,
            ByteBufCodecs.FLOAT, LinkBookTarget::yaw,
            ByteBufCodecs.FLOAT, LinkBookTarget::pitch,
            LinkBookTarget::new
    );

    /**
     * Yaw is taken from getYRot and pitch from getXRot, matching the record's component order.
     */
    public static LinkBookTarget at(ServerPlayer player) {
        return new LinkBookTarget(
                player.level().dimension().identifier(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()
        );
    }

    /**
     * y only has to be finite; x and z are also bounded. Example: x = 30000000.5 fails, x =
     * -30000000 passes, and NaN or infinity in any of the five numbers fails.
     */
    public boolean valid() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Float.isFinite(yaw) && Float.isFinite(pitch)
                && Math.abs(x) <= 30_000_000.0D && Math.abs(z) <= 30_000_000.0D;
    }
}
