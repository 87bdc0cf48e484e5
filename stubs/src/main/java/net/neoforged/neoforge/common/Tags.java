// Stand-in for NeoForge's Tags: the shared "c:" convention tags the mod checks.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    /** A pair of same-named block and item tags. */
    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {
        static BlockItemTag common(String path) {
            Identifier id = Identifier.fromNamespaceAndPath("c", path);
            return new BlockItemTag(TagKey.create(Registries.BLOCK, id), TagKey.create(Registries.ITEM, id));
        }
    }

    public static final class BlockItems {
        public static final BlockItemTag ORES = BlockItemTag.common("ores");
        public static final BlockItemTag STORAGE_BLOCKS = BlockItemTag.common("storage_blocks");

        private BlockItems() {}
    }
}
