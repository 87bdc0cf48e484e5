/*
 * Entry class of the mod: it declares one deferred register per registry (blocks, items, entity
 * types, sounds, block entity types, menus, data components, recipe serializers) and defines every
 * block, item, component, menu and serializer as a static holder filled later by those registers.
 * Static fields initialise in textual order when the class loads, so each register is declared
 * above the entries that use it. The loader then calls the constructor once. It attaches every
 * register to the mod bus, hooks game-bus listeners for level, tick, command and login events, and
 * calls the provider registration hooks.
 */
package net.priredor.rivencraft;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.priredor.rivencraft.age.PortAcceleratedTicks;
import net.priredor.rivencraft.age.PortAgeCommands;
import net.priredor.rivencraft.age.PortAgeWeather;
import net.priredor.rivencraft.age.PortDecayProviders;
import net.priredor.rivencraft.age.PortEnvironmentalProviders;
import net.priredor.rivencraft.age.PortHazardProviders;
import net.priredor.rivencraft.age.PortMeteorProvider;
import net.priredor.rivencraft.age.PortStatusEffectProviders;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.priredor.rivencraft.block.BookReceptacleBlock;
import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.BuddingCrystalBlock;
import net.priredor.rivencraft.block.CloudPlatformBlock;
import net.priredor.rivencraft.block.CrystalPortalBlock;
import net.priredor.rivencraft.block.DecayBlock;
import net.priredor.rivencraft.block.InkMixerBlock;
import net.priredor.rivencraft.block.LinkModifierBlock;
import net.priredor.rivencraft.block.PortBookBinderBlock;
import net.priredor.rivencraft.block.StarFissureBlock;
import net.priredor.rivencraft.block.WritingDeskBlock;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.priredor.rivencraft.block.entity.InkMixerBlockEntity;
import net.priredor.rivencraft.block.entity.LinkModifierBlockEntity;
import net.priredor.rivencraft.block.entity.PortBookBinderBlockEntity;
import net.priredor.rivencraft.block.entity.StarFissureBlockEntity;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.priredor.rivencraft.compat.ImmersiveBookPreviews;
import net.priredor.rivencraft.compat.ImmersivePortalsCompatibility;
import net.priredor.rivencraft.compat.RuinsCompatibility;
import net.priredor.rivencraft.compat.TerraBlenderBiomes;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.event.BookStandConversionHandler;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.DescriptiveBookItem;
import net.priredor.rivencraft.item.InkVialItem;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.item.NotebookItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.item.SealedNotebookItem;
import net.priredor.rivencraft.item.SymbolPortfolioItem;
import net.priredor.rivencraft.menu.InkMixerMenu;
import net.priredor.rivencraft.menu.LinkModifierMenu;
import net.priredor.rivencraft.menu.NotebookMenu;
import net.priredor.rivencraft.menu.PortBookBinderMenu;
import net.priredor.rivencraft.menu.WritingDeskMenu;
import net.priredor.rivencraft.registry.ModCreativeTabs;
import net.priredor.rivencraft.registry.PortBiomeSources;
import net.priredor.rivencraft.registry.PortChunkGenerators;
import net.priredor.rivencraft.writing.LinkingBookRecipe;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The loader finds this class through the annotation and builds a single instance, passing the mod
 * event bus and container to the constructor.
 */
@Mod(Rivencraft.MOD_ID)
public final class Rivencraft {
    /**
     * Namespace for every id created below. Changing it changes every registered id at once.
     */
    public static final String MOD_ID = "rivencraft";
    /**
     * Shared logger, used once at the end of the constructor.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    // Blocks
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);

    // Items
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    // Entity types
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    /**
     * Hitbox is 0.65 wide and 0.4 tall. Clients track the entity within 10 chunks, and position
     * updates go out every 20 ticks. The ResourceKey passed to build repeats the register name
     * "dropped_book", so the two strings must be changed together.
     */
    public static final Supplier<EntityType<DroppedBookEntity>> DROPPED_BOOK = ENTITIES.register("dropped_book",
        () -> EntityType.Builder.<DroppedBookEntity>of(DroppedBookEntity::new, MobCategory.MISC)
            .sized(0.65f, 0.4f)
            .clientTrackingRange(10)
            .updateInterval(20)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(MOD_ID, "dropped_book"))));

    // Sounds
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, MOD_ID);
    /**
     * Registers one sound whose id is the mod namespace plus the given name. A variable-range
     * event lets its audible distance scale with playback volume. Each call adds a new entry, and
     * the register rejects a repeated name.
     */
    private static Supplier<SoundEvent> sound(String name) {
        // This factory runs only when the sound registry is filled, not when the field is
        // initialised.
        return SOUNDS.register(name,
            () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(MOD_ID, name)));
    }
    /**
     * Gives ids such as rivencraft:linking.link. The returned holder is unbound until
     * registration, so calling get() from a static initialiser would throw.
     */
    public static final Supplier<SoundEvent> LINK = sound("linking.link");
    public static final Supplier<SoundEvent> LINK_DISARM = sound("linking.link-disarm");
    public static final Supplier<SoundEvent> LINK_INTRA = sound("linking.link-intra");
    public static final Supplier<SoundEvent> LINK_FISSURE = sound("linking.link-fissure");
    public static final Supplier<SoundEvent> LINK_PORTAL = sound("linking.link-portal");
    public static final Supplier<SoundEvent> METEOR_ROAR = sound("entity.meteor.roar");

    // Block entities
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    // Menus
    private static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, MOD_ID);

    // Recipe serializers
    private static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
        DeferredRegister.create(Registries.RECIPE_SERIALIZER, MOD_ID);

    // Components
    private static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, MOD_ID);
    /**
     * Every component pairs a persistent Codec, used when the stack is saved, with a StreamCodec
     * used to sync the stack to clients. Both must describe the same value type, or saved and
     * synced stacks will disagree.
     */
    public static final Supplier<DataComponentType<Identifier>> AGE_BOOK_ID =
        COMPONENTS.registerComponentType("age_book_id",
            builder -> builder.persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC));
    /**
     * Carries the whole NotebookContents value through that type's own codecs, so changing its
     * fields means changing both CODEC and STREAM_CODEC.
     */
    public static final Supplier<DataComponentType<NotebookContents>> NOTEBOOK_CONTENTS =
        COMPONENTS.registerComponentType("notebook_contents",
            builder -> builder.persistent(NotebookContents.CODEC).networkSynchronized(NotebookContents.STREAM_CODEC));
    /**
     * Plain string on disk and as UTF-8 on the network. Neither codec here adds a length limit.
     */
    public static final Supplier<DataComponentType<String>> LINK_DESTINATION_NAME =
        COMPONENTS.registerComponentType("link_destination_name",
            builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    public static final Supplier<DataComponentType<LinkBookTarget>> LINK_BOOK_TARGET =
        COMPONENTS.registerComponentType("link_book_target",
            builder -> builder.persistent(LinkBookTarget.CODEC).networkSynchronized(LinkBookTarget.STREAM_CODEC));
    /**
     * Boolean flag stored per stack. A stack without the component has no value at all, which is
     * different from false.
     */
    public static final Supplier<DataComponentType<Boolean>> LINK_PANEL_PAGE =
        COMPONENTS.registerComponentType("link_panel_page",
            builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    public static final Supplier<DataComponentType<Identifier>> SYMBOL_PAGE_ID =
        COMPONENTS.registerComponentType("symbol_page_id",
            builder -> builder.persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC));
    public static final Supplier<DataComponentType<String>> BOOK_AUTHOR =
        COMPONENTS.registerComponentType("book_author",
            builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    /**
     * The disk codec accepts a list of any length, but the network codec caps it at 252 entries.
     * For example, a stack holding 253 symbol ids still saves, but encoding it for a client fails
     * with a too-large error.
     */
    public static final Supplier<DataComponentType<java.util.List<Identifier>>> BOOK_SYMBOLS =
        COMPONENTS.registerComponentType("book_symbols",
            builder -> builder.persistent(Identifier.CODEC.listOf())
                .networkSynchronized(ByteBufCodecs.list(252).apply(Identifier.STREAM_CODEC)));
    public static final Supplier<DataComponentType<Boolean>> PAGE_GLYPH_ONLY =
        COMPONENTS.registerComponentType("page_glyph_only",
            builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    /**
     * Stored as a plain int on disk and as a VAR_INT on the wire, where small non-negative counts
     * take one or two bytes and negative values take five.
     */
    public static final Supplier<DataComponentType<Integer>> INK_REMAINING =
        COMPONENTS.registerComponentType("ink_remaining",
            builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final Supplier<DataComponentType<LinkProperties>> LINK_PROPERTIES =
        COMPONENTS.registerComponentType("link_properties",
            builder -> builder.persistent(LinkProperties.CODEC).networkSynchronized(LinkProperties.STREAM_CODEC));

    /**
     * Plain block with every property copied from the amethyst block, including its sounds and
     * hardness.
     */
    public static final DeferredBlock<Block> CRYSTAL_BLOCK = BLOCKS.registerBlock("crystal_block",
            Block::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK));

    /**
     * Starts from the amethyst copy, then overrides map colour and sets hardness and resistance
     * both to 0.3. noLootTable makes it drop nothing when broken.
     */
    public static final DeferredBlock<CloudPlatformBlock> CLOUD_PLATFORM = BLOCKS.registerBlock("cloud_platform",
            CloudPlatformBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK)
                    .mapColor(MapColor.COLOR_BLUE)
                    .strength(0.3f)
                    .noLootTable());

    /**
     * noOcclusion stops this block from hiding the faces of its neighbours, which a block whose
     * shape is not a full cube needs to avoid see-through gaps.
     */
    public static final DeferredBlock<BookReceptacleBlock> BOOK_RECEPTACLE = BLOCKS.registerBlock("book_receptacle",
            BookReceptacleBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_BLOCK)
                    .noOcclusion()
                    .mapColor(MapColor.COLOR_BLUE));

    /**
     * The item shares the block's name and places the block when used.
     */
    public static final DeferredItem<BlockItem> BOOK_RECEPTACLE_ITEM = ITEMS.registerSimpleBlockItem(BOOK_RECEPTACLE);

    /**
     * Copies the nether portal's properties, then removes collision so entities pass through,
     * emits light 11 in every state, and drops nothing.
     */
    public static final DeferredBlock<CrystalPortalBlock> CRYSTAL_PORTAL = BLOCKS.registerBlock("crystal_portal",
            CrystalPortalBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.NETHER_PORTAL)
                    .noCollision()
                    .noOcclusion()
                    .lightLevel(state -> 11)
                    .noLootTable());

    /**
     * BlockEntityType takes the factory plus the blocks it may attach to. BOOK_RECEPTACLE.get()
     * sits inside the lambda, so it runs only after the block is registered; hoisting it out would
     * throw during class init.
     */
    public static final Supplier<BlockEntityType<BookReceptacleBlockEntity>> BOOK_RECEPTACLE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("book_receptacle", () -> new BlockEntityType<>(BookReceptacleBlockEntity::new, BOOK_RECEPTACLE.get()));

    /**
     * Binds the portal block entity to CRYSTAL_PORTAL only. Placing the factory on any other block
     * will not create it.
     */
    public static final Supplier<BlockEntityType<CrystalPortalBlockEntity>> CRYSTAL_PORTAL_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("crystal_portal", () -> new BlockEntityType<>(CrystalPortalBlockEntity::new, CRYSTAL_PORTAL.get()));

    /**
     * Stone copy with hardness 5 and blast resistance 10. No loot, so breaking it yields nothing.
     */
    public static final DeferredBlock<DecayBlock> DECAY = BLOCKS.registerBlock("decay",
            DecayBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                    .strength(5.0f, 10.0f)
                    .noLootTable());

    /**
     * The end portal's light level is replaced with 6. All other properties are copied as they
     * stand.
     */
    public static final DeferredBlock<StarFissureBlock> STAR_FISSURE = BLOCKS.registerBlock("star_fissure",
            StarFissureBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.END_PORTAL)
                    .lightLevel(state -> 6));

    /**
     * Same lazy pattern as the other block entity types: STAR_FISSURE is resolved only when the
     * factory runs.
     */
    public static final Supplier<BlockEntityType<StarFissureBlockEntity>> STAR_FISSURE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("star_fissure", () -> new BlockEntityType<>(StarFissureBlockEntity::new, STAR_FISSURE.get()));

    // Book stand
    public static final DeferredBlock<BookStandBlock> BOOK_STAND = BLOCKS.registerBlock("book_stand",
            BookStandBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.LECTERN));

    /**
     * Lectern-derived block with its own block entity. No block item for it is registered in this
     * class.
     */
    public static final Supplier<BlockEntityType<BookStandBlockEntity>> BOOK_STAND_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("book_stand", () -> new BlockEntityType<>(BookStandBlockEntity::new, BOOK_STAND.get()));

    // Workstation blocks
    public static final DeferredBlock<PortBookBinderBlock> BOOK_BINDER = BLOCKS.registerBlock("book_binder",
            PortBookBinderBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion());
    /**
     * Item form of the binder, declared between its block and its block entity. The field order is
     * fine because each holder resolves lazily.
     */
    public static final DeferredItem<BlockItem> BOOK_BINDER_ITEM = ITEMS.registerSimpleBlockItem(BOOK_BINDER);

    // Link modifier
    public static final DeferredBlock<LinkModifierBlock> LINK_MODIFIER =
            BLOCKS.registerBlock("link_modifier", LinkModifierBlock::new,
                    () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STONE).noOcclusion());
    /**
     * Registered after LINK_MODIFIER, so the block holder already exists when this line runs.
     */
    public static final DeferredItem<BlockItem> LINK_MODIFIER_ITEM =
            ITEMS.registerSimpleBlockItem(LINK_MODIFIER);
    /**
     * Tied only to LINK_MODIFIER, which is declared a few lines above.
     */
    public static final Supplier<BlockEntityType<LinkModifierBlockEntity>> LINK_MODIFIER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("link_modifier",
                    () -> new BlockEntityType<>(LinkModifierBlockEntity::new, LINK_MODIFIER.get()));
    /**
     * IMenuTypeExtension.create expects a factory taking a window id, the player inventory and a
     * network buffer. The server can then send extra opening data, so LinkModifierMenu needs a
     * constructor with that signature.
     */
    public static final Supplier<MenuType<LinkModifierMenu>> LINK_MODIFIER_MENU =
            MENUS.register("link_modifier",
                    () -> IMenuTypeExtension.create(LinkModifierMenu::new));

    /**
     * Crafting-table copy without occlusion, like the binder and desk.
     */
    public static final DeferredBlock<InkMixerBlock> INK_MIXER = BLOCKS.registerBlock("ink_mixer",
            InkMixerBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion());
    /**
     * Item form of the ink mixer, registered right after its block.
     */
    public static final DeferredItem<BlockItem> INK_MIXER_ITEM = ITEMS.registerSimpleBlockItem(INK_MIXER);

    /**
     * Binder block entity and menu sit after the ink mixer block. The declaration order does not
     * matter because every cross reference is read through get() inside a factory.
     */
    public static final Supplier<BlockEntityType<PortBookBinderBlockEntity>> BOOK_BINDER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("book_binder", () -> new BlockEntityType<>(PortBookBinderBlockEntity::new, BOOK_BINDER.get()));
    /**
     * Same buffer-taking factory shape as the link modifier menu.
     */
    public static final Supplier<MenuType<PortBookBinderMenu>> BOOK_BINDER_MENU =
            MENUS.register("book_binder", () -> IMenuTypeExtension.create(PortBookBinderMenu::new));
    /**
     * Ink mixer block entity, bound to INK_MIXER alone.
     */
    public static final Supplier<BlockEntityType<InkMixerBlockEntity>> INK_MIXER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("ink_mixer", () -> new BlockEntityType<>(InkMixerBlockEntity::new, INK_MIXER.get()));
    /**
     * Menu for the ink mixer, built the same way as the others.
     */
    public static final Supplier<MenuType<InkMixerMenu>> INK_MIXER_MENU =
            MENUS.register("ink_mixer", () -> IMenuTypeExtension.create(InkMixerMenu::new));

    /**
     * Crafting-table copy with occlusion off.
     */
    public static final DeferredBlock<WritingDeskBlock> WRITING_DESK = BLOCKS.registerBlock("writing_desk",
            WritingDeskBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion());
    /**
     * Item form of the writing desk.
     */
    public static final DeferredItem<BlockItem> WRITING_DESK_ITEM = ITEMS.registerSimpleBlockItem(WRITING_DESK);
    /**
     * Writing desk block entity, bound to WRITING_DESK alone.
     */
    public static final Supplier<BlockEntityType<WritingDeskBlockEntity>> WRITING_DESK_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("writing_desk", () -> new BlockEntityType<>(WritingDeskBlockEntity::new, WRITING_DESK.get()));
    /**
     * Desk menu, using the same buffer factory form as the others.
     */
    public static final Supplier<MenuType<WritingDeskMenu>> WRITING_DESK_MENU =
            MENUS.register("writing_desk", () -> IMenuTypeExtension.create(WritingDeskMenu::new));
    /**
     * Unlike the other menus, no block or block entity is registered alongside this one in this
     * class.
     */
    public static final Supplier<MenuType<NotebookMenu>> NOTEBOOK_MENU =
            MENUS.register("notebook", () -> IMenuTypeExtension.create(NotebookMenu::new));

    /**
     * Notebook, folder and portfolio stack to 1. The sealed notebook below stacks to 16.
     */
    public static final DeferredItem<NotebookItem> NOTEBOOK =
        ITEMS.registerItem("notebook", NotebookItem::new, properties -> properties.stacksTo(1));
    /**
     * Each collation folder occupies a slot on its own.
     */
    public static final DeferredItem<CollationFolderItem> COLLATION_FOLDER =
        ITEMS.registerItem("collation_folder", CollationFolderItem::new, properties -> properties.stacksTo(1));
    /**
     * Single-item stacks for the portfolio as well.
     */
    public static final DeferredItem<SymbolPortfolioItem> SYMBOL_PORTFOLIO =
        ITEMS.registerItem("symbol_portfolio", SymbolPortfolioItem::new, properties -> properties.stacksTo(1));
    /**
     * Up to 16 sealed notebooks per stack. Stacks with different component values still keep
     * apart.
     */
    public static final DeferredItem<SealedNotebookItem> SEALED_NOTEBOOK =
        ITEMS.registerItem("sealed_notebook", SealedNotebookItem::new, properties -> properties.stacksTo(16));

    /**
     * Item for CRYSTAL_BLOCK, declared well after its block. Holders are looked up by name, so
     * this position is harmless.
     */
    public static final DeferredItem<BlockItem> CRYSTAL_BLOCK_ITEM = ITEMS.registerSimpleBlockItem(CRYSTAL_BLOCK);

    // Crystal blocks
    public static final DeferredBlock<BuddingCrystalBlock> BUDDING_CRYSTAL = BLOCKS.registerBlock(
            "budding_crystal", BuddingCrystalBlock::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.BUDDING_AMETHYST).mapColor(MapColor.COLOR_BLUE));
    /**
     * Item for the budding crystal, whose properties copy budding amethyst with a blue map colour.
     */
    public static final DeferredItem<BlockItem> BUDDING_CRYSTAL_ITEM = ITEMS.registerSimpleBlockItem(BUDDING_CRYSTAL);
    /**
     * The two floats size the bud's hitbox, and the first grows through the stages: 3 here, then
     * 4, 5 and 7 for the cluster. Each stage copies the matching amethyst stage's properties.
     */
    public static final DeferredBlock<AmethystClusterBlock> SMALL_CRYSTAL_BUD = BLOCKS.registerBlock(
            "small_crystal_bud", properties -> new AmethystClusterBlock(3.0F, 4.0F, properties),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.SMALL_AMETHYST_BUD));
    /**
     * Item form of the small bud.
     */
    public static final DeferredItem<BlockItem> SMALL_CRYSTAL_BUD_ITEM = ITEMS.registerSimpleBlockItem(SMALL_CRYSTAL_BUD);
    /**
     * Medium stage: first value 4, second 3.
     */
    public static final DeferredBlock<AmethystClusterBlock> MEDIUM_CRYSTAL_BUD = BLOCKS.registerBlock(
            "medium_crystal_bud", properties -> new AmethystClusterBlock(4.0F, 3.0F, properties),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.MEDIUM_AMETHYST_BUD));
    /**
     * Item form of the medium bud.
     */
    public static final DeferredItem<BlockItem> MEDIUM_CRYSTAL_BUD_ITEM = ITEMS.registerSimpleBlockItem(MEDIUM_CRYSTAL_BUD);
    /**
     * Large stage: first value 5, second 3.
     */
    public static final DeferredBlock<AmethystClusterBlock> LARGE_CRYSTAL_BUD = BLOCKS.registerBlock(
            "large_crystal_bud", properties -> new AmethystClusterBlock(5.0F, 3.0F, properties),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.LARGE_AMETHYST_BUD));
    /**
     * Item form of the large bud.
     */
    public static final DeferredItem<BlockItem> LARGE_CRYSTAL_BUD_ITEM = ITEMS.registerSimpleBlockItem(LARGE_CRYSTAL_BUD);
    /**
     * Final stage, with the largest first value of 7.
     */
    public static final DeferredBlock<AmethystClusterBlock> CRYSTAL_CLUSTER = BLOCKS.registerBlock(
            "crystal_cluster", properties -> new AmethystClusterBlock(7.0F, 3.0F, properties),
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_CLUSTER));
    /**
     * Item form of the crystal cluster.
     */
    public static final DeferredItem<BlockItem> CRYSTAL_CLUSTER_ITEM = ITEMS.registerSimpleBlockItem(CRYSTAL_CLUSTER);
    /**
     * Item with default properties and no custom class.
     */
    public static final DeferredItem<Item> CRYSTAL_SHARD = ITEMS.registerSimpleItem("crystal_shard");

    // Page & ink items
    public static final DeferredItem<PageItem> PAGE = ITEMS.registerItem("page", PageItem::new);
    /**
     * Ink vials stack to 16. The remaining ink of a vial lives in INK_REMAINING.
     */
    public static final DeferredItem<InkVialItem> INK_VIAL =
        ITEMS.registerItem("ink_vial", InkVialItem::new, properties -> properties.stacksTo(16));

    // Books
    public static final DeferredItem<DescriptiveBookItem> DESCRIPTIVE_BOOK =
            ITEMS.registerItem("descriptive_book", DescriptiveBookItem::new, p -> p.stacksTo(1));
    /**
     * Both book types are limited to one per stack.
     */
    public static final DeferredItem<LinkingBookItem> LINKING_BOOK =
            ITEMS.registerItem("linking_book", LinkingBookItem::new, p -> p.stacksTo(1));
    /**
     * Registers an existing static serializer instead of creating one in the factory. Recipe files
     * select it by the type id rivencraft:linking_book.
     */
    public static final Supplier<RecipeSerializer<LinkingBookRecipe>> LINKING_BOOK_RECIPE =
            RECIPE_SERIALIZERS.register("linking_book", () -> LinkingBookRecipe.SERIALIZER);

    /**
     * Runs once during loading. Registry entries are only queued here, since the registers fill
     * later when the mod bus fires its registration events.
     */
    public Rivencraft(final IEventBus modEventBus, final ModContainer container) {
        // The config spec is registered before anything else in this constructor.
        container.registerConfig(ModConfig.Type.LOCAL, PortConfig.SPEC);
        // Attaching each register to the mod bus is what binds the holders above. A register left
        // out here leaves its holders unbound, and get() on them throws.
        BLOCKS.register(modEventBus);
        SOUNDS.register(modEventBus);
        ITEMS.register(modEventBus);
        ENTITIES.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENUS.register(modEventBus);
        COMPONENTS.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
        // These two hooks run with no bus argument, once, before any game is loaded.
        RuinsCompatibility.register();
        ImmersiveBookPreviews.register();
        // These three receive the mod bus, unlike the two calls just above.
        ModCreativeTabs.register(modEventBus);
        PortBiomeSources.register(modEventBus);
        PortChunkGenerators.register(modEventBus);
        // NeoForge.EVENT_BUS carries game-time events such as level loads, ticks, commands and
        // logins. addListener infers the event type from each method's parameter.
        NeoForge.EVENT_BUS.addListener(RuntimeAgeBackend::onLevelLoad);
        // LOWEST priority makes this listener run after every other listener for server start, so
        // it sees what they have already done.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, ImmersivePortalsCompatibility::onServerStarted);
        // Weather runs in the pre phase of each level tick, while the accelerated-tick handler
        // below runs in the post phase.
        NeoForge.EVENT_BUS.addListener(PortAgeWeather::onLevelTickPre);
        NeoForge.EVENT_BUS.addListener(PortAcceleratedTicks::onLevelTickPost);
        NeoForge.EVENT_BUS.addListener(PortAgeCommands::register);
        NeoForge.EVENT_BUS.addListener(TerraBlenderBiomes::onTagsUpdated);
        // Also LOWEST, so this runs after the other server-about-to-start listeners.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, TerraBlenderBiomes::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(BookStandConversionHandler::onRightClickBlock);
        // Catalog syncing listens on login here, and on logout and server stop a few lines down.
        // Its payload types go on the mod bus.
        NeoForge.EVENT_BUS.addListener(net.priredor.rivencraft.age.AgeCatalogSync::onLogin);
        // Three seasonal compatibility listeners cover level load, login and the post phase of
        // level ticks.
        NeoForge.EVENT_BUS.addListener(net.priredor.rivencraft.compat.SereneSeasonsCompatibility::onLevelLoad);
        NeoForge.EVENT_BUS.addListener(net.priredor.rivencraft.compat.SereneSeasonsCompatibility::onLogin);
        NeoForge.EVENT_BUS.addListener(net.priredor.rivencraft.compat.SereneSeasonsCompatibility::onLevelTickPost);
        NeoForge.EVENT_BUS.addListener(net.priredor.rivencraft.age.AgeCatalogSync::onLogout);
        NeoForge.EVENT_BUS.addListener(net.priredor.rivencraft.age.AgeCatalogSync::onServerStopped);
        // Payload registration is a mod-bus event, so these two listeners go on modEventBus rather
        // than the game bus.
        modEventBus.addListener(net.priredor.rivencraft.age.AgeCatalogSync::registerPayloads);
        modEventBus.addListener(net.priredor.rivencraft.network.PortBookNetworking::registerPayloads);
        // Each provider group's register() is called once, after all listeners are attached.
        PortStatusEffectProviders.register();
        PortDecayProviders.register();
        PortHazardProviders.register();
        PortMeteorProvider.register();
        PortEnvironmentalProviders.register();
        // Logged once, at the end of construction.
        LOGGER.info("Initializing Rivencraft 26.3 port slice (not release-ready)");
    }
}
