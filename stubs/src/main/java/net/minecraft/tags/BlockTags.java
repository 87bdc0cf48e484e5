// Stand-in for Minecraft's BlockTags: the Block tag keys the mod and the stand-ins name (contents come from data tag files).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> PORTALS = create("portals");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> GRASS_BLOCKS = create("grass_blocks");
    public static final TagKey<Block> DIRT = create("dirt");

    public static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
}
