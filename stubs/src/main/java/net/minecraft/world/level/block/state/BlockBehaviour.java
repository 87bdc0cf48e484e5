// Stand-in for Minecraft's BlockBehaviour: block settings and the protected, overridable per-state hooks.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final boolean isRandomlyTicking;

    /**
     * Accepts Properties whose id was never set; Minecraft's constructor fails when setId was not
     * called first.
     */
    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.isRandomlyTicking = properties.isRandomlyTicking;
    }
    public Properties properties() { return properties; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean applyClientEffects) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected boolean isRandomlyTicking(BlockState state) { return isRandomlyTicking; }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, @Nullable Orientation orientation, boolean movedByPiston) {}
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {}
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable && !context.getItemInHand().is(state.getBlock().asItem()); }
    protected boolean canBeReplaced(BlockState state, Fluid fluid) { return properties.replaceable || !state.isSolid(); }
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) { return new ItemStack(state.getBlock()); }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    /**
     * Gives a full cube whenever the block has collision; Minecraft returns the state's own shape
     * in that case, so partial blocks collide differently in this stub.
     */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return hasCollision ? Shapes.block() : Shapes.empty(); }

    public static class Properties {
        @Nullable ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean isAir;
        boolean liquid;
        boolean noLootTable;
        boolean forceSolid;
        boolean requiresCorrectTool;
        float destroyTime;
        float explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        MapColor mapColor = MapColor.NONE;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = ofLegacyCopy(block);
            p.isRandomlyTicking = block.properties.isRandomlyTicking;
            p.noLootTable = block.properties.noLootTable;
            return p;
        }
        public static Properties ofLegacyCopy(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude; p.replaceable = o.replaceable; p.isAir = o.isAir;
            p.liquid = o.liquid; p.forceSolid = o.forceSolid; p.requiresCorrectTool = o.requiresCorrectTool;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.lightEmission = o.lightEmission;
            p.mapColor = o.mapColor; p.soundType = o.soundType; p.pushReaction = o.pushReaction;
            return p;
        }
        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public float explosionResistance() { return explosionResistance; }
        public boolean hasLootTable() { return !noLootTable; }
        @Nullable public ResourceKey<Block> id() { return id; }
        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, explosionResistance); return this; }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties instabreak() { return strength(0); }
        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties sound(SoundType sound) { this.soundType = sound; return this; }
        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        public Properties air() { this.isAir = true; return this; }
        public Properties liquid() { this.liquid = true; return this; }
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties forceSolidOn() { this.forceSolid = true; return this; }
    }
}
