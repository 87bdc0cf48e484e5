/*
 * A saved link destination: a dimension, a block position, and the yaw and pitch to apply on
 * arrival. CODEC reads and writes named fields for saved data, and STREAM_CODEC writes position,
 * yaw, pitch in that order for packets.
 */
package net.priredor.rivencraft.book;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

public record LinkTarget(GlobalPos location, float yaw, float pitch) {
    public static final Codec<LinkTarget> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GlobalPos.CODEC.fieldOf("location").forGetter(LinkTarget::location),
            Codec.FLOAT.fieldOf("yaw").forGetter(LinkTarget::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(LinkTarget::pitch)
    ).apply(instance, LinkTarget::new));

    public static final StreamCodec<ByteBuf, LinkTarget> STREAM_CODEC = StreamCodec.composite(
            GlobalPos.STREAM_CODEC, LinkTarget::location,
            ByteBufCodecs.FLOAT, LinkTarget::yaw,
            ByteBufCodecs.FLOAT, LinkTarget::pitch,
            LinkTarget::new
    );

    public static LinkTarget from(ServerPlayer player) {
        // Records the block the player stands in, not their exact coordinates, together with the
        // current facing. Yaw comes from getYRot and pitch from getXRot.
        return new LinkTarget(
                GlobalPos.of(player.level().dimension(), player.blockPosition()),
                player.getYRot(),
                player.getXRot()
        );
    }
}
