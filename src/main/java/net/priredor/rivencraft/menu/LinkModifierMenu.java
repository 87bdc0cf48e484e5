/*
 * Edits a single linking or descriptive book placed in a link modifier block, with the player
 * inventory starting at menu index 1. Server requests arrive as button ids, setSeed and setTitle.
 * Each checks the book, changes its components or the saved age, clears any armed retirement and
 * broadcasts. Data slots send the client a retirement-armed flag, whether the book's age has a
 * saved seed, and the 64-bit seed split into four 16-bit words. Retiring an age takes two steps:
 * RETIRE_AGE arms it by recording the age and a copy of the book, and CONFIRM_RETIRE_AGE acts only
 * if both still match; any change to the book slot disarms it.
 */
package net.priredor.rivencraft.menu;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.priredor.rivencraft.block.entity.LinkModifierBlockEntity;
import net.priredor.rivencraft.item.LinkProperties;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class LinkModifierMenu extends AbstractContainerMenu {
    /**
     * Button ids: 4 arms retirement and 8 confirms it, while the rest each toggle one link
     * property.
     */
    public static final int TOGGLE_DISARM = 1, TOGGLE_MOMENTUM = 2, TOGGLE_INTRA = 3, TOGGLE_INTRA_ONLY = 5, TOGGLE_RELATIVE = 6, TOGGLE_PLATFORM = 7, RETIRE_AGE = 4, CONFIRM_RETIRE_AGE = 8;
    private final LinkModifierBlockEntity modifier;
    private final Container books;
    private final Player owner;
    private final int[] seedWords = new int[4];
    private boolean clientHasSeed;
    private boolean clientRetirementArmed;
    /**
     * Server-side retirement state, where a non-null age means a confirmation is awaited.
     */
    private Identifier pendingAge;
    private ItemStack pendingBook = ItemStack.EMPTY;

    public LinkModifierMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory, inventory.player.level().getBlockEntity(data.readBlockPos()) instanceof LinkModifierBlockEntity found ? found : null);
    }

    public LinkModifierMenu(int id, Inventory inventory, LinkModifierBlockEntity modifier) {
        super(Rivencraft.LINK_MODIFIER_MENU.get(), id);
        this.modifier = modifier;
        // With no block entity, a one-slot placeholder keeps the book slot bound.
        this.books = modifier == null ? new SimpleContainer(1) : modifier;
        owner = inventory.player;
        addDataSlot(new DataSlot() {
            public int get() { return awaitingRetirementConfirmation() ? 1 : 0; }
            public void set(int value) { clientRetirementArmed = value != 0; }
        });
        addDataSlot(new DataSlot() {
            public int get() { return hasSeed() ? 1 : 0; }
            public void set(int value) { clientHasSeed = value != 0; }
        });
        for (int i = 0; i < seedWords.length; i++) {
            int word = i;
            addDataSlot(new DataSlot() {
                // Word i carries seed bits 16i to 16i+15, so seed 0x0001000200030004 is sent as
                // words 4, 3, 2 and 1.
                public int get() { return (int) ((seed() >>> (word * 16)) & 0xFFFFL); }
                public void set(int value) { seedWords[word] = value & 0xFFFF; }
            });
        }
        addSlot(new Slot(books, 0, 80, 35) {
            public boolean mayPlace(ItemStack stack) { return isBook(stack); }
            // The book slot holds exactly one book.
            public int getMaxStackSize() { return 1; }
            public void setChanged() {
                super.setChanged();
                // Any change made through the slot disarms a pending retirement, so a swapped book
                // can't be retired.
                resetRetirement();
            }
        });
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
    }

    private static boolean isBook(ItemStack stack) {
        return stack.is(Rivencraft.LINKING_BOOK.get()) || stack.is(Rivencraft.DESCRIPTIVE_BOOK.get());
    }

    public ItemStack book() { return books.getItem(0); }
    public boolean hasSeed() {
        // The client trusts the synced flag, while the server checks that the book's age id is a
        // key of the saved ages.
        return book().is(Rivencraft.DESCRIPTIVE_BOOK.get()) && book().has(Rivencraft.AGE_BOOK_ID.get()) && (owner.level().isClientSide()
                ? clientHasSeed
                : RuntimeAgeBackend.savedAges(((ServerPlayer) owner).level().getServer()).containsKey(book().get(Rivencraft.AGE_BOOK_ID.get())));
    }
    public long seed() {
        if (owner.level().isClientSide()) {
            long value = 0;
            // Rebuilds the seed from the four synced words, the reverse of the split in the data
            // slots.
            for (int i = 0; i < seedWords.length; i++) value |= (seedWords[i] & 0xFFFFL) << (i * 16);
            return value;
        }
        // Returns 0 when the book has no saved seed.
        return hasSeed() ? RuntimeAgeBackend.savedAges(((ServerPlayer) owner).level().getServer()).get(book().get(Rivencraft.AGE_BOOK_ID.get())) : 0L;
    }
    /**
     * Needs both gamemaster permission and a seeded descriptive book.
     */
    public boolean canRetire(Player player) { return Commands.LEVEL_GAMEMASTERS.check(player.permissions()) && hasSeed(); }
    public boolean awaitingRetirementConfirmation() { return owner.level().isClientSide() ? clientRetirementArmed : pendingAge != null; }
    private void resetRetirement() { pendingAge = null; pendingBook = ItemStack.EMPTY; }

    private boolean retireAge(Player player, boolean confirm) {
        // A request from a non-server or unauthorized player also disarms any pending retirement.
        if (!(player instanceof ServerPlayer serverPlayer) || !canRetire(player)) {
            resetRetirement(); return false;
        }
        Identifier age = book().get(Rivencraft.AGE_BOOK_ID.get());
        if (!confirm) {
            pendingAge = age;
            pendingBook = book().copy();
            broadcastChanges();
            return true;
        }
        // Confirmation fails, and disarms, if the age or the exact book stack changed since
        // arming.
        if (!age.equals(pendingAge) || !ItemStack.matches(book(), pendingBook)) {
            resetRetirement(); broadcastChanges(); return false;
        }
        // Disarmed before acting, so one confirmation can never run twice.
        resetRetirement();
        String outcome;
        boolean retired = false;
        MinecraftServer server = serverPlayer.level().getServer();
        ServerLevel target = server.getLevel(ResourceKey.create(Registries.DIMENSION, age));
        // Refuses while the age's dimension is loaded with players in it; an unloaded dimension
        // goes ahead.
        if (target != null && !target.players().isEmpty()) outcome = "occupied";
        else {
            // Storage errors are caught, logged and reported to the player as storage_failed.
            try { RuntimeAgeBackend.retire(server, age); outcome = "retired"; retired = true; }
            catch (RuntimeException exception) { outcome = "storage_failed"; Rivencraft.LOGGER.warn("Could not retire Age {} from Link Modifier", age, exception); }
        }
        // The outcome string picks the message key suffix: occupied, retired or storage_failed.
        player.sendSystemMessage(Component.translatable("message.rivencraft.link_modifier.delete." + outcome));
        broadcastChanges();
        return retired;
    }

    public boolean setSeed(Player player, Identifier expectedAge, String text) {
        if (player.level().isClientSide() || !stillValid(player) || !hasSeed() || !(player instanceof ServerPlayer serverPlayer)) return false;
        Identifier age = book().get(Rivencraft.AGE_BOOK_ID.get());
        // Rejects the request if the book's age is no longer the one the client named.
        if (!age.equals(expectedAge)) return false;
        resetRetirement();
        boolean changed = false;
        try {
            // The length is checked before stripping; the 20-character minimum long value fits
            // within 21. A NumberFormatException from parsing is an IllegalArgumentException, so
            // it ends up in the catch below.
            if (text == null || text.length() > 21) throw new IllegalArgumentException("Invalid seed text");
            long requested = Long.parseLong(text.strip());
            MinecraftServer server = serverPlayer.level().getServer();
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, age));
            if (level != null && !level.players().isEmpty()) throw new IllegalArgumentException("Age occupied");
            RuntimeAgeBackend.reseed(server, age, requested); changed = true;
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            // reported to the player as seed_failed below
        }
        player.sendSystemMessage(Component.translatable(changed ? "message.rivencraft.link_modifier.seed_changed" : "message.rivencraft.link_modifier.seed_failed"));
        broadcastChanges();
        return changed;
    }

    public boolean setTitle(Player player, String title) {
        // Titles over 32 characters are refused before stripping; a blank title removes the custom
        // name.
        if (player.level().isClientSide() || !stillValid(player) || !isBook(book()) || title == null || title.length() > 32) return false;
        resetRetirement();
        String clean = title.strip();
        if (clean.isEmpty()) book().remove(DataComponents.CUSTOM_NAME);
        else book().set(DataComponents.CUSTOM_NAME, Component.literal(clean));
        books.setChanged(); broadcastChanges(); return true;
    }

    public boolean clickMenuButton(Player player, int id) {
        if (player.level().isClientSide() || !stillValid(player) || !isBook(book())) return false;
        if (id == RETIRE_AGE || id == CONFIRM_RETIRE_AGE) return retireAge(player, id == CONFIRM_RETIRE_AGE);
        // link property bit toggled by each button
        int flag = switch (id) {
            case TOGGLE_DISARM -> LinkProperties.DISARM;
            case TOGGLE_MOMENTUM -> LinkProperties.MAINTAIN_MOMENTUM;
            case TOGGLE_INTRA -> LinkProperties.INTRA_LINKING;
            case TOGGLE_INTRA_ONLY -> LinkProperties.INTRA_LINKING_ONLY;
            case TOGGLE_RELATIVE -> LinkProperties.RELATIVE_LINK;
            // On linking books the platform button toggles generation, and on descriptive books it
            // toggles disabling.
            case TOGGLE_PLATFORM -> book().is(Rivencraft.LINKING_BOOK.get()) ? LinkProperties.GENERATE_PLATFORM : LinkProperties.DISABLE_PLATFORM;
            default -> 0;
        };
        // Unknown ids are refused, as are intra-linking toggles on descriptive books.
        if (flag == 0 || ((flag == LinkProperties.INTRA_LINKING || flag == LinkProperties.INTRA_LINKING_ONLY) && book().is(Rivencraft.DESCRIPTIVE_BOOK.get()))) return false;
        resetRetirement();
        int flags = book().getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE).flags();
        // Turning intra-only on also sets intra-linking: from no flags, the result has both set.
        if (flag == LinkProperties.INTRA_LINKING_ONLY && (flags & LinkProperties.INTRA_LINKING_ONLY) == 0) flags |= LinkProperties.INTRA_LINKING;
        // Turning intra-linking off also clears intra-only, so intra-only is never left on by
        // itself.
        if (flag == LinkProperties.INTRA_LINKING && (flags & LinkProperties.INTRA_LINKING) != 0) flags &= ~LinkProperties.INTRA_LINKING_ONLY;
        book().set(Rivencraft.LINK_PROPERTIES.get(), new LinkProperties(flags ^ flag));
        books.setChanged(); broadcastChanges(); return true;
    }

    /**
     * Only the player who opened the menu may use it.
     */
    public boolean stillValid(Player player) { return player == owner && modifier != null && modifier.stillValid(player); }

    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack copy = source.copy();
        // The book goes to the player inventory, filled from the end; anything else tries the book
        // slot, whose mayPlace and size limit admit only one book.
        if (index == 0 ? !moveItemStackTo(source, 1, slots.size(), true) : !moveItemStackTo(source, 0, 1, false)) return ItemStack.EMPTY;
        if (source.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
