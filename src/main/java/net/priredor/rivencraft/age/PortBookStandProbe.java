/*
 * Exercises lectern-to-book-stand conversion, stand request validation, persistence, retrieval and
 * break drops. `create` runs 24 rounds: four horizontal facings, each hand, and three samples.
 * Each round places a fresh lectern at POS, converts it with the held item, and checks the stand's
 * content, the held stack and the facing. It then checks which use requests `validatedStandBook`
 * accepts and round-trips the block entity through saved tags. Finally it tests sneaking retrieval
 * and the drops from breaking a reconverted stand. Afterwards an occupied lectern and dirt must be
 * refused, and a named linking-book stand is left in place for `verify`.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.BookStandBlock;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.event.BookStandConversionHandler;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.network.PortBookNetworking;
import net.priredor.rivencraft.network.UseBookStandPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Complete block-entity persistence and access-validation proof.
 */
final class PortBookStandProbe {
    /**
     * Every round reuses this position; each one overwrites it with a new lectern.
     */
    private static final BlockPos POS = new BlockPos(0, 64, 0);

    static void create(ServerLevel level) {
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("a5c323a1-3b58-4dd6-927f-e08000800110"), "RivenStandProbe"));
        // From this spot, near POS, a valid request is expected to pass; the distance check later
        // moves the player away and back here.
        fake.setPos(0.5D, 64.0D, 2.5D);
        try {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                for (InteractionHand hand : InteractionHand.values()) {
                    // The page sample has count 3, so the check for count minus one proves exactly
                    // one item moved; for the single books the hand must end empty.
                    for (ItemStack sample : List.of(
                            new ItemStack(Rivencraft.LINKING_BOOK.get()),
                            new ItemStack(Rivencraft.DESCRIPTIVE_BOOK.get()),
                            PageItem.createLinkPanelPage().copyWithCount(3))) {
                        level.setBlock(POS, Blocks.LECTERN.defaultBlockState()
                                .setValue(LecternBlock.FACING, facing), Block.UPDATE_ALL);
                        // A copy is placed in the hand so the sample itself stays untouched for
                        // later comparisons.
                        fake.setItemInHand(hand, sample.copy());
                        if (!BookStandConversionHandler.convert(fake, hand, POS)) {
                            throw new IllegalStateException("Conversion failed");
                        }
                        var blockEntity = (BookStandBlockEntity) level.getBlockEntity(POS);
                        // The single item the stand is expected to hold, and the book claimed by
                        // valid requests.
                        ItemStack stored = sample.copyWithCount(1);
                        // The facing check confirms the stand took the lectern's orientation; for
                        // example, a lectern facing east must become a stand facing east.
                        if (!ItemStack.matches(blockEntity.getBook(), stored)
                                || fake.getItemInHand(hand).getCount() != sample.getCount() - 1
                                || blockEntity.getBlockState().getValue(BookStandBlock.FACING) != facing) {
                            throw new IllegalStateException("Conversion lost ownership or facing");
                        }
                        // A request carries dimension, position and the claimed book; the cases
                        // below change one part each and expect refusal.
                        var packet = new UseBookStandPayload(level.dimension().identifier(), POS, stored.copy());
                        if (PortBookNetworking.validatedStandBook(fake, packet).isEmpty()) {
                            throw new IllegalStateException("Valid source rejected");
                        }
                        fake.setPos(100.0D, 64.0D, 100.0D);
                        if (!PortBookNetworking.validatedStandBook(fake, packet).isEmpty()) {
                            throw new IllegalStateException("Distant source accepted");
                        }
                        fake.setPos(0.5D, 64.0D, 2.5D);
                        // A request naming minecraft:overworld is expected to be refused for this
                        // level.
                        if (!PortBookNetworking.validatedStandBook(fake, new UseBookStandPayload(
                                Identifier.fromNamespaceAndPath("minecraft", "overworld"), POS, stored)).isEmpty()) {
                            throw new IllegalStateException("Wrong dimension accepted");
                        }
                        // Claiming dirt instead of the stored book is expected to be refused.
                        if (!PortBookNetworking.validatedStandBook(fake, new UseBookStandPayload(
                                packet.dimension(), POS, new ItemStack(Items.DIRT))).isEmpty()) {
                            throw new IllegalStateException("Replaced book accepted");
                        }

                        // Full metadata includes the block entity's type id, which `loadStatic`
                        // needs to rebuild a BookStandBlockEntity.
                        CompoundTag saved = blockEntity.saveWithFullMetadata(level.registryAccess());
                        BlockEntity loaded = BlockEntity.loadStatic(
                                POS, blockEntity.getBlockState(), saved, level.registryAccess());
                        if (!(loaded instanceof BookStandBlockEntity loadedStand)
                                || !ItemStack.matches(loadedStand.getBook(), stored)) {
                            throw new IllegalStateException("Stand serialization lost content");
                        }

                        // With the inventory emptied, `countItem` afterwards counts only what
                        // retrieval returned.
                        fake.getInventory().clearContent();
                        // Sneaking use with an empty hand must revert the block to a lectern with
                        // the same facing and give back one item. After that, the old request must
                        // fail, because no stand remains.
                        fake.setShiftKeyDown(true);
                        blockEntity.getBlockState().useWithoutItem(level, fake,
                                new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));
                        fake.setShiftKeyDown(false);
                        if (!level.getBlockState(POS).is(Blocks.LECTERN)
                                || level.getBlockState(POS).getValue(LecternBlock.FACING) != facing
                                || fake.getInventory().countItem(stored.getItem()) != 1
                                || !PortBookNetworking.validatedStandBook(fake, packet).isEmpty()) {
                            throw new IllegalStateException("Retrieval did not restore lectern or recover item exactly once");
                        }

                        // A new stand is made from the stored item so that breaking it tests the
                        // drops.
                        fake.getInventory().clearContent();
                        fake.setItemInHand(hand, stored.copy());
                        BookStandConversionHandler.convert(fake, hand, POS);
                        level.destroyBlock(POS, true);
                        // Collects drops in a box around POS and sums the stack counts. Anything
                        // other than one book and one lectern means items were duplicated or lost.
                        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(-2, 62, -2, 3, 68, 3));
                        int bookCount = drops.stream().filter(drop -> drop.getItem().is(stored.getItem()))
                                .mapToInt(drop -> drop.getItem().getCount()).sum();
                        int lecternCount = drops.stream().filter(drop -> drop.getItem().is(Items.LECTERN))
                                .mapToInt(drop -> drop.getItem().getCount()).sum();
                        if (bookCount != 1 || lecternCount != 1) {
                            throw new IllegalStateException("Break drops duplicated/lost: " + bookCount + "/" + lecternCount);
                        }
                        // Discarding the drops keeps them out of the next round's counts, since
                        // every round breaks at the same spot.
                        drops.forEach(ItemEntity::discard);
                    }
                }
            }

            // A lectern with HAS_BOOK set must refuse conversion.
            level.setBlock(POS, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_ALL);
            fake.setItemInHand(InteractionHand.MAIN_HAND, PageItem.createLinkPanelPage());
            if (BookStandConversionHandler.convert(fake, InteractionHand.MAIN_HAND, POS)) {
                throw new IllegalStateException("Occupied lectern converted");
            }
            level.setBlock(POS, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            fake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT));
            if (BookStandConversionHandler.convert(fake, InteractionHand.MAIN_HAND, POS)) {
                throw new IllegalStateException("Unrelated item accepted");
            }
            // The last stand keeps a named linking book so `verify` can find it after a restart.
            ItemStack named = new ItemStack(Rivencraft.LINKING_BOOK.get());
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Stand persistence"));
            fake.setItemInHand(InteractionHand.MAIN_HAND, named);
            if (!BookStandConversionHandler.convert(fake, InteractionHand.MAIN_HAND, POS)) {
                throw new IllegalStateException("Final stand missing");
            }
        } finally {
            // Resets the sneak flag and inventory even when a check throws partway through.
            fake.setShiftKeyDown(false);
            fake.getInventory().clearContent();
        }
        // Checks the final stand right away; `verify` can also run on its own later against the
        // reloaded world.
        verify(level);
    }

    /**
     * Passes only if POS holds a BookStandBlockEntity whose book is a linking book named "Stand
     * persistence".
     */
    static void verify(ServerLevel level) {
        if (!(level.getBlockEntity(POS) instanceof BookStandBlockEntity blockEntity)
                || !blockEntity.getBook().is(Rivencraft.LINKING_BOOK.get())
                || !blockEntity.getBook().getHoverName().getString().equals("Stand persistence")) {
            throw new IllegalStateException("Stand restart persistence failed");
        }
    }
}
