// Stand-in for Minecraft's BlockState: a block with property values, forwarding behaviour to its block.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }
    public boolean is(Holder<Block> holder) { return holder.value() == owner; }
    public boolean isAir() { return owner.properties().isAir; }
    public boolean liquid() { return owner.properties().liquid; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    /**
     * The public class works out solidity from the size of the collision shape, but here only the
     * forceSolid, hasCollision, air and liquid flags decide.
     */
    public boolean isSolid() { return owner.properties().forceSolid || owner.properties().hasCollision && !isAir() && !liquid(); }
    public boolean isSolidRender() { return canOcclude() && isSolid(); }
    public boolean blocksMotion() { return isSolid(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public boolean canBeReplaced() { return owner.properties().replaceable; }
    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos); }
    /**
     * The public class counts only a full-cube collision shape as a full block, but this stub
     * counts any non-empty shape, even a slab.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return !getCollisionShape(level, pos).isEmpty(); }
    /**
     * The face argument is ignored here, so any block with a non-empty collision shape is sturdy
     * on every face; the public class checks the shape of that one face.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) { return owner.getCloneItemStack(level, pos, this, includeData); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }
    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean applyClientEffects) {
        owner.entityInside(this, level, pos, entity, applier, applyClientEffects);
    }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, @Nullable Orientation orientation, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighbor, orientation, movedByPiston);
    }
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(this, level, pos, oldState, movedByPiston); }
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) { owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston); }
}
