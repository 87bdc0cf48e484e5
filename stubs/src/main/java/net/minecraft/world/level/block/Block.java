// Stand-in for Minecraft's Block: a registered block kind with its states, item link and public placement/break hooks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64,
            UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 256, UPDATE_ALL = 3, UPDATE_ALL_IMMEDIATE = 11;
    /**
     * What a broken block drops. The default drops the block's own item (unless the block has no
     * loot table); a host that reads loot tables replaces it.
     */
    public static BiFunction<BlockState, ServerLevel, List<ItemStack>> DROPS = (state, level) ->
            state.getBlock().properties().hasLootTable() && state.getBlock().asItem() != net.minecraft.world.item.Items.AIR
                    ? List.of(new ItemStack(state.getBlock())) : List.of();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final String descriptionId;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
        var id = properties.id();
        // Without an id this stub falls back to block.unregistered, whereas Minecraft requires the
        // id to be set.
        this.descriptionId = id == null ? "block.unregistered" : "block." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
    }

    /** The block's codec; the stand-in's codecs build a fresh block from default properties. */
    protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) { return MapCodec.unit(() -> factory.apply(Properties.of())); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public String getDescriptionId() { return descriptionId; }
    @Override public Item asItem() { return Item.byBlock(this); }
    public boolean isRandomlyTicking(BlockState state) { return super.isRandomlyTicking(state); }

    @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {}
    public float getExplosionResistance() { return properties.explosionResistance(); }

    /**
     * This stub ignores pos and blockEntity, whereas Minecraft passes them into the loot context
     * used to roll the drops.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return DROPS.apply(state, level);
    }
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (level instanceof ServerLevel server) for (ItemStack s : getDrops(state, server, pos, blockEntity)) popResource(level, pos, s);
    }
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
    }
    /**
     * This prints the description id, such as Block{block.minecraft.stone}, where Minecraft prints
     * the registry id, Block{minecraft:stone}.
     */
    @Override public String toString() { return "Block{" + descriptionId + "}"; }
}
