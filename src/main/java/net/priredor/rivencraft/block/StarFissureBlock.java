/*
 * Teleports an entity inside the block, on the server, to the top of the Overworld spawn column,
 * subject to a shared travel cooldown. The cooldown is checked against the server tick count and
 * marked on both the departing and the arriving entity. A link sound then plays at the departure
 * point and at the arrival point.
 */
package net.priredor.rivencraft.block;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.entity.StarFissureBlockEntity;
import net.priredor.rivencraft.portal.PortalTravelCooldown;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * The star portal of an Age: anything that falls in is linked out, to the Overworld spawn.
 */
public final class StarFissureBlock extends BaseEntityBlock {
    public static final MapCodec<StarFissureBlock> CODEC = simpleCodec(StarFissureBlock::new);

    public StarFissureBlock(Properties properties) { super(properties); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    /** The block entity renderer draws the starfield. */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StarFissureBlockEntity(pos, state); }

    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean applyClientEffects) {
        // Clients never teleport, and an entity for which canUsePortal(false) is false is left
        // where it is.
        if (!(level instanceof ServerLevel source) || !entity.canUsePortal(false)) return;
        // The server tick count is one clock for all dimensions, so a mark made here is compared
        // against the same count after arrival.
        long gameTime = source.getServer().getTickCount();
        if (PortalTravelCooldown.blocked(entity, gameTime)) return;
        ServerLevel overworld = source.getServer().overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        // Lands on the top block of the spawn column.
        Vec3 arrival = new Vec3(spawn.getX() + 0.5, overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ()), spawn.getZ() + 0.5);
        // Captured before teleporting, because the entity's position changes afterwards.
        Vec3 departure = entity.position();
        // Marked before teleporting so the entity is already on cooldown while the transition
        // runs.
        PortalTravelCooldown.mark(entity, gameTime);
        // Keeps the entity's rotation, clears its velocity, and adds a portal ticket at the
        // arrival.
        Entity arrived = entity.teleport(new TeleportTransition(overworld, arrival, Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                TeleportTransition.PLACE_PORTAL_TICKET));
        // A failed teleport returns null: no reset or sound follows, but the cooldown mark on the
        // original entity stays.
        if (arrived == null) return;
        // Fall distance built up before linking does not carry over to the landing.
        arrived.resetFallDistance();
        // The arrived entity can be a different instance after a dimension change, so it is marked
        // as well.
        PortalTravelCooldown.mark(arrived, gameTime);
        // A null player means every nearby player hears the sound.
        source.playSound(null, departure.x, departure.y, departure.z, Rivencraft.LINK_FISSURE.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
        overworld.playSound(null, arrival.x, arrival.y, arrival.z, Rivencraft.LINK_FISSURE.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
    }
}
