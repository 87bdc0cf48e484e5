/*
 * Declares one block entity type for each of eight rivencraft blocks. Each type's supplier runs
 * only during registry events and looks up its block from ModBlocks at that time. This works
 * because the game fills the block registry before the block entity type registry. register must
 * be called with the mod event bus for any of these holders to resolve.
 */
package net.priredor.rivencraft.registry;

import net.priredor.rivencraft.block.entity.BookBinderBlockEntity;
import net.priredor.rivencraft.block.entity.BookReceptacleBlockEntity;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.block.entity.CrystalPortalBlockEntity;
import net.priredor.rivencraft.block.entity.InkMixerBlockEntity;
import net.priredor.rivencraft.block.entity.LinkModifierBlockEntity;
import net.priredor.rivencraft.block.entity.StarFissureBlockEntity;
import net.priredor.rivencraft.block.entity.WritingDeskBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Holds the deferred entries until register attaches them to the bus. Calling get on a holder
     * before registration has run fails.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "rivencraft");

    /**
     * Each builder lists exactly one valid block. A block entity of this type is accepted only on
     * a book stand, and build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BookStandBlockEntity>> BOOK_STAND =
            BLOCK_ENTITIES.register("book_stand",
                    () -> BlockEntityType.Builder.of(BookStandBlockEntity::new, new Block[]{ModBlocks.BOOK_STAND.get()}).build(null));

    /**
     * Same pattern: the supplier resolves ModBlocks.WRITING_DESK only when the registry event
     * runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WritingDeskBlockEntity>> WRITING_DESK =
            BLOCK_ENTITIES.register("writing_desk",
                    () -> BlockEntityType.Builder.of(WritingDeskBlockEntity::new, new Block[]{ModBlocks.WRITING_DESK.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BookBinderBlockEntity>> BOOK_BINDER =
            BLOCK_ENTITIES.register("book_binder",
                    () -> BlockEntityType.Builder.of(BookBinderBlockEntity::new, new Block[]{ModBlocks.BOOK_BINDER.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InkMixerBlockEntity>> INK_MIXER =
            BLOCK_ENTITIES.register("ink_mixer",
                    () -> BlockEntityType.Builder.of(InkMixerBlockEntity::new, new Block[]{ModBlocks.INK_MIXER.get()}).build(null));

    /**
     * The link modifier's entity type is bound to the link modifier block alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LinkModifierBlockEntity>> LINK_MODIFIER =
            BLOCK_ENTITIES.register("link_modifier",
                    () -> BlockEntityType.Builder.of(LinkModifierBlockEntity::new, new Block[]{ModBlocks.LINK_MODIFIER.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StarFissureBlockEntity>> STAR_FISSURE =
            BLOCK_ENTITIES.register("star_fissure",
                    () -> BlockEntityType.Builder.of(StarFissureBlockEntity::new, new Block[]{ModBlocks.STAR_FISSURE.get()}).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BookReceptacleBlockEntity>> BOOK_RECEPTACLE =
            BLOCK_ENTITIES.register("book_receptacle",
                    () -> BlockEntityType.Builder.of(BookReceptacleBlockEntity::new, new Block[]{ModBlocks.BOOK_RECEPTACLE.get()}).build(null));

    /**
     * Tied to the crystal portal block only, so the portal's block entity cannot exist on any
     * other block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrystalPortalBlockEntity>> CRYSTAL_PORTAL =
            BLOCK_ENTITIES.register("crystal_portal",
                    () -> BlockEntityType.Builder.of(CrystalPortalBlockEntity::new, new Block[]{ModBlocks.CRYSTAL_PORTAL.get()}).build(null));

    private ModBlockEntities() {
    }

    /**
     * Attaches the deferred register to the bus. Call it once during mod construction, alongside
     * ModBlocks.register.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
