/*
 * Declares the mod's blocks as deferred entries, each built by a factory from properties copied
 * from a vanilla block and then adjusted. The entries become real only after register hooks the
 * deferred register to the mod event bus. ModBlockEntities reads several of these holders from
 * inside its own suppliers, so their names and fields must stay in step.
 */
package net.priredor.rivencraft.registry;

import net.priredor.rivencraft.block.BookBinderBlock;
import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.BuddingCrystalBlock;
import net.priredor.rivencraft.block.CloudPlatformBlock;
import net.priredor.rivencraft.block.CrystalPortalBlock;
import net.priredor.rivencraft.block.DecayBlock;
import net.priredor.rivencraft.block.InkMixerBlock;
import net.priredor.rivencraft.block.LinkModifierBlock;
import net.priredor.rivencraft.block.StarFissureBlock;
import net.priredor.rivencraft.block.WritingDeskBlock;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * createBlocks supplies registerBlock, which builds the Properties and passes them to each
     * factory below.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("rivencraft");

    /**
     * ofFullCopy takes over every lectern property, including strength, sound and map colour.
     */
    public static final DeferredBlock<BookStandBlock> BOOK_STAND = BLOCKS.registerBlock(
            "book_stand",
            BookStandBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.LECTERN)
    );

    /**
     * noOcclusion keeps neighbouring faces visible through the desk's non-full shape.
     */
    public static final DeferredBlock<WritingDeskBlock> WRITING_DESK = BLOCKS.registerBlock(
            "writing_desk",
            WritingDeskBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion()
    );

    public static final DeferredBlock<BookBinderBlock> BOOK_BINDER = BLOCKS.registerBlock(
            "book_binder",
            BookBinderBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion()
    );

    public static final DeferredBlock<InkMixerBlock> INK_MIXER = BLOCKS.registerBlock(
            "ink_mixer",
            InkMixerBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion()
    );

    public static final DeferredBlock<LinkModifierBlock> LINK_MODIFIER = BLOCKS.registerBlock(
            "link_modifier",
            LinkModifierBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion()
    );

    /**
     * A plain block with no custom behaviour: amethyst properties, with its map colour changed to
     * blue.
     */
    public static final DeferredBlock<Block> CRYSTAL_BLOCK = BLOCKS.registerBlock(
            "crystal_block",
            Block::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK).mapColor(MapColor.COLOR_BLUE)
    );

    /**
     * Chained calls override copied values, so the blue map colour replaces amethyst's purple.
     */
    public static final DeferredBlock<BookReceptacleBlock> BOOK_RECEPTACLE = BLOCKS.registerBlock(
            "book_receptacle",
            BookReceptacleBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK).noOcclusion().mapColor(MapColor.COLOR_BLUE)
    );

    /**
     * noCollission lets entities walk into the portal. The constant light level 11 applies to
     * every state, and noLootTable makes breaking it drop nothing.
     */
    public static final DeferredBlock<CrystalPortalBlock> CRYSTAL_PORTAL = BLOCKS.registerBlock(
            "crystal_portal",
            CrystalPortalBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.NETHER_PORTAL)
                    .noCollission()
                    .noOcclusion()
                    .lightLevel(state -> 11)
                    .noLootTable()
    );

    public static final DeferredBlock<BuddingCrystalBlock> BUDDING_CRYSTAL = BLOCKS.registerBlock(
            "budding_crystal",
            BuddingCrystalBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.BUDDING_AMETHYST).mapColor(MapColor.COLOR_BLUE)
    );

    /**
     * The two floats are the shape's height and side inset in pixels. For 7 and 3, an
     * upward-facing cluster spans x and z from 3 to 13 and y from 0 to 7, the same values vanilla
     * uses for its cluster.
     */
    public static final DeferredBlock<AmethystClusterBlock> CRYSTAL_CLUSTER = BLOCKS.registerBlock(
            "crystal_cluster",
            properties -> new AmethystClusterBlock(7.0F, 3.0F, properties),
            BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_CLUSTER)
    );

    /**
     * A large bud of height 5 with inset 3 yields a box from 3 to 13 across and 0 to 5 high.
     */
    public static final DeferredBlock<AmethystClusterBlock> LARGE_CRYSTAL_BUD = BLOCKS.registerBlock(
            "large_crystal_bud",
            properties -> new AmethystClusterBlock(5.0F, 3.0F, properties),
            BlockBehaviour.Properties.ofFullCopy(Blocks.LARGE_AMETHYST_BUD)
    );

    public static final DeferredBlock<AmethystClusterBlock> MEDIUM_CRYSTAL_BUD = BLOCKS.registerBlock(
            "medium_crystal_bud",
            properties -> new AmethystClusterBlock(4.0F, 3.0F, properties),
            BlockBehaviour.Properties.ofFullCopy(Blocks.MEDIUM_AMETHYST_BUD)
    );

    /**
     * The small bud has the greater inset: 4 gives a box 4 to 12 across and 3 high.
     */
    public static final DeferredBlock<AmethystClusterBlock> SMALL_CRYSTAL_BUD = BLOCKS.registerBlock(
            "small_crystal_bud",
            properties -> new AmethystClusterBlock(3.0F, 4.0F, properties),
            BlockBehaviour.Properties.ofFullCopy(Blocks.SMALL_AMETHYST_BUD)
    );

    /**
     * The copied end-portal light level is replaced by a constant 6 for all states.
     */
    public static final DeferredBlock<StarFissureBlock> STAR_FISSURE = BLOCKS.registerBlock(
            "star_fissure",
            StarFissureBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.END_PORTAL).lightLevel(state -> 6)
    );

    /**
     * strength(5, 10) sets a break time of 5 and an explosion resistance of 10 over the stone
     * values, and the block drops nothing.
     */
    public static final DeferredBlock<DecayBlock> DECAY = BLOCKS.registerBlock(
            "decay",
            DecayBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.STONE).strength(5.0F, 10.0F).noLootTable()
    );

    /**
     * The single-argument strength sets both hardness and explosion resistance to 0.3, so the
     * platform breaks almost instantly and drops nothing.
     */
    public static final DeferredBlock<CloudPlatformBlock> CLOUD_PLATFORM = BLOCKS.registerBlock(
            "cloud_platform",
            CloudPlatformBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK).mapColor(MapColor.COLOR_BLUE).strength(0.3F).noLootTable()
    );

    private ModBlocks() {
    }

    /**
     * Must run before the registry events fire, otherwise every DeferredBlock above stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
