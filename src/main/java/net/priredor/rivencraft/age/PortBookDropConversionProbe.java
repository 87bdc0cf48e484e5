/*
 * Builds a scene that drops books in several ways and checks that each becomes a DroppedBookEntity
 * with its data kept. `create` first converts one detached, heavily configured ItemEntity directly
 * through `DroppedBookEntity.fromDrop`. It compares the live fields and the saved tags of source
 * and replacement. It then spawns books through a fresh entity, a player toss, a container spill,
 * a broken book stand and an already-custom entity, plus a page and a book whose converted join is
 * cancelled. `verify`, run afterwards, finds each drop by its custom name inside AREA.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.block.entity.BookStandBlockEntity;
import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PageItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

final class PortBookDropConversionProbe {
    /**
     * Owner UUID set on the probe items and required on the converted entities, so a conversion
     * that dropped the owner is detected.
     */
    private static final UUID OWNER = UUID.fromString("cc5909e5-aafa-43d6-b841-a917ec9c0115");
    /**
     * Spans x and z from -16 to 32 and the full build height, so drops that bounce or scatter from
     * the floor at x,z 0..15 are still found.
     */
    private static final AABB AREA = new AABB(-16, -64, -16, 32, 320, 32);

    /**
     * The custom name is the key `verify` uses to pick each entity out, through `getHoverName`;
     * `descriptive` chooses DESCRIPTIVE_BOOK over LINKING_BOOK.
     */
    private static ItemStack book(boolean descriptive, String name) {
        ItemStack stack = new ItemStack(descriptive ? Rivencraft.DESCRIPTIVE_BOOK.get() : Rivencraft.LINKING_BOOK.get());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    static void create(ServerLevel level) {
        // Stone floor under the drop site.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // The fake player is the recorded thrower of the source and performs the toss drop further
        // down.
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("84f38604-48fe-48d3-a4fb-f858a7200115"), "RivenDropProbe"));
        fake.setPos(8.5D, 64.0D, 8.5D);

        // This source is never added to the level; it only feeds `fromDrop` and serves as the
        // reference for comparison.
        ItemEntity source = new ItemEntity(level, 8.5D, 66.0D, 8.5D, book(false, "state_copy"));
        // Every value set below differs from its default, so a conversion that failed to copy any
        // one of them would fail the check that follows.
        source.getItem().set(Rivencraft.LINK_BOOK_TARGET.get(), new LinkBookTarget(
                level.dimension().identifier(), -0.5D, 64.0D, -1.25D, 135.0F, -20.0F));
        source.getItem().set(Rivencraft.LINK_DESTINATION_NAME.get(), "Named destination");
        source.getItem().set(Rivencraft.LINK_PROPERTIES.get(), new LinkProperties(5));
        source.setTarget(OWNER);
        source.setThrower(fake);
        source.setPickUpDelay(80);
        source.setDeltaMovement(new Vec3(0.2D, 0.1D, -0.3D));
        source.setYRot(37.0F);
        source.setXRot(12.0F);
        source.setNoGravity(true);

        DroppedBookEntity replacement = DroppedBookEntity.fromDrop(source);
        // Besides the copied state, the replacement must carry a UUID different from the source's
        // and an age of exactly -32768.
        if (!replacement.position().equals(source.position())
                || !replacement.getDeltaMovement().equals(source.getDeltaMovement())
                || replacement.getYRot() != 37.0F
                || replacement.getXRot() != 12.0F
                || !replacement.isNoGravity()
                || !ItemStack.matches(replacement.getItem(), source.getItem())
                || !OWNER.equals(replacement.getTarget())
                || replacement.getUUID().equals(source.getUUID())
                || replacement.getAge() != -32768) {
            throw new IllegalStateException("Drop conversion lost placement, ownership or item components");
        }
        // Pickup delay, owner, thrower and item are compared through saved tags. DISCARDING makes
        // serialization problems produce no report.
        TagValueOutput originalSaved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        TagValueOutput replacementSaved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        source.saveWithoutId(originalSaved);
        replacement.saveWithoutId(replacementSaved);
        for (String field : List.of("PickupDelay", "Owner", "Thrower", "Item")) {
            // A key absent from both saves counts as equal, because `Objects.equals(null, null)`
            // is true.
            if (!Objects.equals(originalSaved.buildResult().get(field), replacementSaved.buildResult().get(field))) {
                throw new IllegalStateException("Drop conversion lost metadata: " + field);
            }
        }

        // Names ending in "description" become descriptive books. Only the two "manual" books get
        // data: a copied target and destination, or the current dimension as age id. `verify`
        // expects all four to be converted anyway.
        for (String name : List.of("manual_link", "manual_description", "unwritten_link", "unwritten_description")) {
            ItemStack itemStack = book(name.endsWith("description"), name);
            if (name.equals("manual_link")) {
                itemStack.set(Rivencraft.LINK_BOOK_TARGET.get(), source.getItem().get(Rivencraft.LINK_BOOK_TARGET.get()));
                itemStack.set(Rivencraft.LINK_DESTINATION_NAME.get(), "Named destination");
            }
            if (name.equals("manual_description")) {
                itemStack.set(Rivencraft.AGE_BOOK_ID.get(), level.dimension().identifier());
            }
            // No gravity and zero motion keep the entity at its spawn point above the floor.
            ItemEntity item = new ItemEntity(level, 8.5D, 66.0D, 8.5D, itemStack);
            item.setNoGravity(true);
            item.setDeltaMovement(Vec3.ZERO);
            item.setTarget(OWNER);
            level.addFreshEntity(item);
        }

        fake.drop(book(false, "player_toss"), false, Prediction.SERVER_ONLY);
        Containers.dropItemStack(level, 8.5D, 65.0D, 8.5D, book(true, "container"));

        // The stand sits on the stone floor; `destroyBlock` with drops enabled releases the
        // stand's book as an item entity.
        BlockPos standPos = new BlockPos(10, 64, 8);
        level.setBlock(standPos, Rivencraft.BOOK_STAND.get().defaultBlockState(), Block.UPDATE_ALL);
        // The cast relies on placing BOOK_STAND having created a BookStandBlockEntity at that
        // position.
        BookStandBlockEntity stand = (BookStandBlockEntity) level.getBlockEntity(standPos);
        stand.setBook(book(false, "stand"));
        level.destroyBlock(standPos, true);

        // Already a DroppedBookEntity, so `verify`'s exactly-one check catches any second copy
        // made from it.
        DroppedBookEntity already = new DroppedBookEntity(level, new Vec3(8.5D, 66.0D, 8.5D), book(false, "already_custom"));
        already.setNoGravity(true);
        level.addFreshEntity(already);

        // A page drop must stay a plain item.
        level.addFreshEntity(new ItemEntity(level, 8.5D, 66.0D, 8.5D, PageItem.createLinkPanelPage()));

        // Cancels the join of the converted "cancel_preserve" book.
        Consumer<EntityJoinLevelEvent> canceller = event -> {
            // The identity check on the level limits the cancellation to this probe's world, and
            // the name check limits it to the one book.
            if (event.getLevel() == level && event.getEntity() instanceof DroppedBookEntity converted
                    && converted.getItem().getHoverName().getString().equals("cancel_preserve")) {
                event.setCanceled(true);
            }
        };
        // The listener is registered before the spawn below, so the join of the converted entity
        // reaches it.
        NeoForge.EVENT_BUS.addListener(canceller);
        try {
            ItemEntity source2 = new ItemEntity(level, 8.5D, 66.0D, 8.5D, book(false, "cancel_preserve"));
            source2.setNoGravity(true);
            source2.setDeltaMovement(Vec3.ZERO);
            // Adding this item triggers its conversion; the cancelled join of the replacement is
            // expected to leave exactly one entity with this name.
            level.addFreshEntity(source2);
        } finally {
            // Unregister the listener on a later server tick.
            level.getServer().schedule(new TickTask(0, () -> NeoForge.EVENT_BUS.unregister(canceller)));
        }
    }

    /**
     * Gathers all item entities in AREA once and evaluates every expectation against that single
     * snapshot.
     */
    static void verify(ServerLevel level) {
        List<ItemEntity> entities = level.getEntitiesOfClass(ItemEntity.class, AREA);
        for (String name : List.of("manual_link", "manual_description", "unwritten_link", "unwritten_description",
                "player_toss", "container", "stand", "already_custom", "cancel_preserve")) {
            List<ItemEntity> matches = entities.stream().filter(e -> e.getItem().getHoverName().getString().equals(name)).toList();
            // cancel_preserve passes with any entity type, as long as exactly one copy exists;
            // every other name must be a DroppedBookEntity.
            if (matches.size() != 1 || (!name.equals("cancel_preserve") && !(matches.getFirst() instanceof DroppedBookEntity))) {
                throw new IllegalStateException("Expected one open book for " + name + ", found " + matches.size());
            }
        }
        // The loop above has already established exactly one match, so `orElseThrow` here only
        // ever finds that entity.
        ItemEntity named = entities.stream()
                .filter(e -> e.getItem().getHoverName().getString().equals("manual_link"))
                .findFirst().orElseThrow();
        if (!OWNER.equals(named.getTarget()) || !"Named destination".equals(named.getItem().get(Rivencraft.LINK_DESTINATION_NAME.get()))) {
            throw new IllegalStateException("Converted book lost owner or destination");
        }
        // Page stacks spawned above must remain plain ItemEntity instances.
        if (entities.stream().filter(e -> e.getItem().is(Rivencraft.PAGE.get()))
                .anyMatch(DroppedBookEntity.class::isInstance)) {
            throw new IllegalStateException("Non-book item was converted");
        }
    }
}
