// Stand-in for Minecraft's FlatLayerInfo: a layer of one block, some blocks thick.
package net.minecraft.world.level.levelgen.flat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FlatLayerInfo {
    public static final Codec<FlatLayerInfo> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, 4064).fieldOf("height").forGetter(FlatLayerInfo::getHeight),
            Identifier.CODEC.xmap(BuiltInRegistries.BLOCK::getValue, BuiltInRegistries.BLOCK::getKey).fieldOf("block")
                    .forGetter(layer -> layer.getBlockState().getBlock())
    ).apply(instance, FlatLayerInfo::new));
    private final Block block;
    private final int height;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int getHeight() { return height; }
    public BlockState getBlockState() { return block.defaultBlockState(); }
    @Override public String toString() { return (height != 1 ? height + "*" : "") + BuiltInRegistries.BLOCK.getKey(block); }
}
