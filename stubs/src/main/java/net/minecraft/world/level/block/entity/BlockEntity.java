// Stand-in for Minecraft's BlockEntity: per-position data of an EntityBlock, saved through ValueOutput/ValueInput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    @Nullable private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    @Nullable public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public BlockEntityType<?> getType() { return type; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    /** NeoForge: called when the block entity is added to a loaded level. */
    public void onLoad() {}
    /** 26.x: called before the block is replaced, e.g. to drop container contents. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (this instanceof net.minecraft.world.Container c && level != null) net.minecraft.world.Containers.dropContents(level, pos, c);
    }

    /** NeoForge: free-form data saved with the block entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /**
     * Only tells the level that this position changed; Minecraft's version also updates
     * neighbouring comparator output when the block state is not air.
     */
    public void setChanged() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    protected void loadAdditional(ValueInput input) {}
    protected void saveAdditional(ValueOutput output) {}

    public final void loadWithComponents(ValueInput input) {
        input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(t -> persistentData = t);
        loadAdditional(input);
    }
    /**
     * Writes no data components, whereas Minecraft's version also stores the block entity's
     * components next to the additional data.
     */
    public final void saveWithoutMetadata(ValueOutput output) {
        saveAdditional(output);
        if (persistentData != null) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
    }
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveWithoutMetadata(out);
        return out.buildResult();
    }
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveWithoutMetadata(out);
        out.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        out.putInt("x", worldPosition.getX());
        out.putInt("y", worldPosition.getY());
        out.putInt("z", worldPosition.getZ());
        return out.buildResult();
    }

    /**
     * An exception thrown while loading reaches the caller here; Minecraft's loadStatic catches
     * it, logs it and returns null.
     */
    @Nullable public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);
        Identifier id = input.getString("id").map(Identifier::tryParse).orElse(null);
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        BlockEntity be = type.create(pos, state);
        if (be == null) return null;
        be.loadWithComponents(input);
        return be;
    }

    @Nullable public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    @Override public String toString() { return getClass().getSimpleName() + "@" + worldPosition; }
}
