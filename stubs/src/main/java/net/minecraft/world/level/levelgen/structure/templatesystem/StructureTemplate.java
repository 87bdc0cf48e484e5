// Stand-in for Minecraft's StructureTemplate: a box of block states placed into a level, rotated about the settings' pivot.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public record StructureBlockInfo(BlockPos pos, BlockState state) {}

    public Vec3i getSize() { return size; }

    /** Replaces the content: size and the blocks at template-local positions. */
    public void fill(Vec3i size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.blocks.clear();
        this.blocks.addAll(blocks);
    }

    /** Reads the vanilla structure file layout: size, palette (block names; properties are not applied) and blocks. */
    public void load(CompoundTag tag) {
        ListTag sizeTag = tag.getListOrEmpty("size");
        List<BlockState> palette = new ArrayList<>();
        for (Tag entry : tag.getListOrEmpty("palette"))
            palette.add(BuiltInRegistries.BLOCK.getValue(Identifier.parse(((CompoundTag) entry).getString("Name"))).defaultBlockState());
        List<StructureBlockInfo> infos = new ArrayList<>();
        for (Tag entry : tag.getListOrEmpty("blocks")) {
            CompoundTag block = (CompoundTag) entry;
            infos.add(new StructureBlockInfo(new BlockPos(intAt(block.getListOrEmpty("pos"), 0), intAt(block.getListOrEmpty("pos"), 1),
                    intAt(block.getListOrEmpty("pos"), 2)), palette.get(block.getInt("state"))));
        }
        fill(new Vec3i(intAt(sizeTag, 0), intAt(sizeTag, 1), intAt(sizeTag, 2)), infos);
    }

    private static int intAt(ListTag list, int index) { return index < list.size() && list.get(index) instanceof NumericTag n ? n.getAsInt() : 0; }

    /** Maps a template-local position to the level, rotated about the pivot. */
    public static BlockPos transform(StructurePlaceSettings settings, BlockPos local) {
        int x = local.getX(), z = local.getZ(), px = settings.getRotationPivot().getX(), pz = settings.getRotationPivot().getZ();
        Rotation rotation = settings.getRotation();
        // No mirror is applied, as these settings have none; vanilla negates x or z for a mirror
        // before the same rotation.
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, local.getY(), pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, local.getY(), pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, local.getY(), px + pz - x);
            default -> local;
        };
    }

    /**
     * The pivot argument is ignored here and block states are set unrotated; vanilla rotates each
     * state and runs the settings' processors.
     */
    public boolean placeInWorld(LevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            BlockPos pos = transform(settings, info.pos()).offset(origin);
            level.setBlock(pos, info.state(), flags);
        }
        return true;
    }
}
