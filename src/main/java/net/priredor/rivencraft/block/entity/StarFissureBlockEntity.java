package net.priredor.rivencraft.block.entity;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.TheEndPortalBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries no data; it exists so the fissure renders like an end portal.
 */
public final class StarFissureBlockEntity extends TheEndPortalBlockEntity {
    public StarFissureBlockEntity(BlockPos pos, BlockState state) {
        super(Rivencraft.STAR_FISSURE_BLOCK_ENTITY.get(), pos, state);
    }
}
