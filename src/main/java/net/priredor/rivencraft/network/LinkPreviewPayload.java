/*
 * Serializes a cube of blocks around a link destination, together with camera yaw, pitch and a sky
 * color. Each block travels as its position plus its numeric block-state id. The decoder turns ids
 * back into states and returns an unmodifiable list.
 */
package net.priredor.rivencraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A compact block snapshot of a link destination, used to render its preview on the client. */
public record LinkPreviewPayload(
        ResourceKey<Level> dimension,
        BlockPos origin,
        float yaw,
        float pitch,
        int skyColor,
        List<SnapshotBlock> blocks)
        implements CustomPacketPayload {

    /**
     * Edge length of the snapshot cube, giving MAX_BLOCKS = 32 * 32 * 32 = 32768.
     */
    public static final int SNAPSHOT_SIZE = 32;
    /** Upper bound on blocks accepted when decoding: one full snapshot cube. */
    private static final int MAX_BLOCKS = SNAPSHOT_SIZE * SNAPSHOT_SIZE * SNAPSHOT_SIZE;
    public static final Type<LinkPreviewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("rivencraft", "link_preview"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LinkPreviewPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeResourceKey(payload.dimension);
                buffer.writeBlockPos(payload.origin);
                buffer.writeFloat(payload.yaw);
                buffer.writeFloat(payload.pitch);
                buffer.writeInt(payload.skyColor);
                buffer.writeVarInt(payload.blocks.size());
                for (SnapshotBlock block : payload.blocks) {
                    buffer.writeBlockPos(block.pos());
                    // States are sent as registry ids from Block.getId, so both sides need the
                    // same block-state id mapping for stateById to return the intended state.
                    buffer.writeVarInt(Block.getId(block.state()));
                }
            }, buffer -> {
                ResourceKey<Level> dimension = buffer.readResourceKey(Registries.DIMENSION);
                BlockPos origin = buffer.readBlockPos();
                float yaw = buffer.readFloat();
                float pitch = buffer.readFloat();
                int skyColor = buffer.readInt();
                int length = buffer.readVarInt();
                // Checks the declared length before allocating, so a value such as 40000, above
                // 32768, fails decoding.
                if (length < 0 || length > MAX_BLOCKS) throw new IllegalArgumentException("Invalid link preview size: " + length);
                List<SnapshotBlock> blocks = new ArrayList<>(length);
                // Position is read before the state id, matching the writer's order.
                for (int i = 0; i < length; i++) blocks.add(new SnapshotBlock(buffer.readBlockPos(), Block.stateById(buffer.readVarInt())));
                // List.copyOf gives an unmodifiable list, so holders of the payload cannot change
                // the decoded snapshot.
                return new LinkPreviewPayload(dimension, origin, yaw, pitch, skyColor, List.copyOf(blocks));
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * One snapshot entry, pairing a position with the block state sent for it.
     */
    public record SnapshotBlock(BlockPos pos, BlockState state) {}
}
