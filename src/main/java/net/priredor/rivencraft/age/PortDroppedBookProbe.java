/*
 * Runs a self-check on a server level that exercises PortHandheldTravel with a linking book and a
 * descriptive book held by a fake player. It asserts that the held book stays put when travel
 * reports failure, when the supplier throws, and when the dropped book entity is cancelled from
 * joining the level. It also asserts that the book leaves the hand once travel succeeds. verify
 * then expects exactly two dropped book entities near the origin and checks that each survives a
 * save and load. Any mismatch throws.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.PortHandheldTravel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

final class PortDroppedBookProbe {
    private PortDroppedBookProbe() {}

    static void create(ServerLevel level) {
        PortAgeTravel.findLanding(level);
        // A fixed profile gives the probe the same identity on every run.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("4db5c544-0a0c-421d-a128-c520bda64642"), "RivenBookProbe"));
        // This position lies inside the box that verify searches for dropped books.
        player.setPos(0.5, 64.0, 0.5);
        try {
            // The main hand holds the linking book and the off hand holds the descriptive book.
            // Each pass ends with one successful travel, which is why verify expects two entities.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack book = new ItemStack(hand == InteractionHand.MAIN_HAND
                        ? Rivencraft.LINKING_BOOK.get() : Rivencraft.DESCRIPTIVE_BOOK.get());
                book.set(DataComponents.CUSTOM_NAME, Component.literal("Dropped fixture " + hand));
                book.set(Rivencraft.LINK_BOOK_TARGET.get(), new LinkBookTarget(Identifier.fromNamespaceAndPath(
                        "minecraft", "overworld"), 12.25, 80.5, -42.75, 135.0F, -20.0F));
                player.setItemInHand(hand, book);

                // A non-null string from the supplier is returned as the failure, and the same
                // book instance must still be in hand, compared by reference.
                String failure = PortHandheldTravel.travel(player, hand, book, () -> "expected failure");
                if (!"expected failure".equals(failure) || player.getItemInHand(hand) != book) {
                    throw new IllegalStateException("Failed travel consumed the book");
                }
                // An exception from the supplier must propagate unchanged and must not remove the
                // book. If travel swallows it, the AssertionError below is thrown, and the
                // IllegalStateException catch does not catch it.
                try {
                    PortHandheldTravel.travel(player, hand, book, () -> {
                        throw new IllegalStateException("fixture");
                    });
                    throw new AssertionError("Fixture exception was swallowed");
                } catch (IllegalStateException expected) {
                    if (!"fixture".equals(expected.getMessage()) || player.getItemInHand(hand) != book) {
                        throw expected;
                    }
                }

                // Cancels only DroppedBookEntity instances joining this level. Travel can then
                // report success while the drop is rejected, and the book must stay in hand.
                Consumer<EntityJoinLevelEvent> cancel = event -> {
                    if (event.getLevel() == level && event.getEntity() instanceof DroppedBookEntity) {
                        event.setCanceled(true);
                    }
                };
                NeoForge.EVENT_BUS.addListener(cancel);
                try {
                    failure = PortHandheldTravel.travel(player, hand, book, () -> null);
                    if (failure != null || player.getItemInHand(hand) != book) {
                        throw new IllegalStateException("Rejected dropped entity consumed the book");
                    }
                } finally {
                    // The listener is unregistered in finally so that a failed check cannot leave
                    // it cancelling later drops.
                    NeoForge.EVENT_BUS.unregister(cancel);
                }

                // With no listener, a null result means success, and the hand must now be empty.
                failure = PortHandheldTravel.travel(player, hand, book, () -> null);
                if (failure != null || !player.getItemInHand(hand).isEmpty()) {
                    throw new IllegalStateException("Successful travel retained the active book");
                }
            }
        } finally {
            // Clears the fake player's inventory even when a check throws, so no probe books stay
            // with the reused player.
            player.getInventory().clearContent();
        }
        verify(level);
    }

    static void verify(ServerLevel level) {
        List<DroppedBookEntity> books = level.getEntitiesOfClass(DroppedBookEntity.class,
                new AABB(-2.0, 60.0, -2.0, 3.0, 68.0, 3.0));
        if (books.size() != 2) {
            throw new IllegalStateException("Expected two dropped books, found " + books.size());
        }
        for (DroppedBookEntity entity : books) {
            // Each entity is saved with registry context and loaded into a fresh entity. The copy
            // must have an equal item, an age of -32768 and a count of 1.
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            entity.saveWithoutId(output);
            DroppedBookEntity copy = new DroppedBookEntity(Rivencraft.DROPPED_BOOK.get(), level);
            copy.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    output.buildResult()));
            if (!ItemStack.isSameItemSameComponents(copy.getItem(), entity.getItem())
                    || copy.getAge() != -32768
                    || copy.getItem().getCount() != 1) {
                throw new IllegalStateException("Dropped book persistence regression");
            }
            TagValueOutput copied = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            copy.saveWithoutId(copied);
            // The two sides use different defaults (-1 and -2), so if the key is missing from both
            // the values differ and the check fails.
            if (copied.buildResult().getIntOr("BookDecayTicks", -1)
                    != output.buildResult().getIntOr("BookDecayTicks", -2)) {
                throw new IllegalStateException("Dropped book decay counter was not preserved");
            }
        }
    }
}
