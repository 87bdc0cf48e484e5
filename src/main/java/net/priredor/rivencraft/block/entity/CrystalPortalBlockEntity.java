/*
 * Stores an optional position of the receptacle that owns a portal cell, saves it under
 * "Receptacle" and pushes it to clients. setReceptacle goes through the setChanged override, which
 * on the server sends a block update whose packet carries the full saved data. Null means the cell
 * has no owner.
 */
package net.priredor.rivencraft.block.entity;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A crystal portal cell, pointing at the receptacle that owns it. Clients get the pointer too, to
 * tint the cell.
 */
public final class CrystalPortalBlockEntity extends BlockEntity {
    /**
     * Null until set, or when the saved data has no pointer.
     */
    @Nullable private BlockPos receptacle;

    public CrystalPortalBlockEntity(BlockPos pos, BlockState state) {
        super(Rivencraft.CRYSTAL_PORTAL_BLOCK_ENTITY.get(), pos, state);
    }

    @Nullable public BlockPos receptacle() { return receptacle; }

    public void setReceptacle(@Nullable BlockPos pos) {
        // immutable() keeps a reused mutable position passed by a caller, such as one moved in a
        // loop, from changing the stored pointer later.
        receptacle = pos == null ? null : pos.immutable();
        setChanged();
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing pointer loads as null, an unowned cell.
        receptacle = input.read("Receptacle", BlockPos.CODEC).orElse(null);
    }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // A null pointer writes nothing, which loads back as null, so an unowned cell stays
        // unowned after a reload.
        if (receptacle != null) output.store("Receptacle", BlockPos.CODEC, receptacle);
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    @Override public void setChanged() {
        super.setChanged();
        // On the client, or before the entity has a level, the call only marks the entity dirty.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }
}
