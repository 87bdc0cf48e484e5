/*
 * Drives the ink mixer's screen: three input slots backed by the block entity, a modifier slot
 * that is never filled directly, a result slot showing a preview, and then the player's inventory
 * from index 5. On the server, data slots read the ink remaining and three per-mille modifier
 * chances from the mixer, and the client receives them into its own fields. The server recomputes
 * the result preview after clicks, quick moves and every broadcast. Materials are consumed only
 * when the preview is taken or shift-clicked out.
 */
package net.priredor.rivencraft.menu;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.block.entity.InkMixerBlockEntity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class InkMixerMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices: 0 to 2 are inputs, then the modifier slot and the result slot, so the
     * player inventory starts at 5.
     */
    public static final int MODIFIER = 3, RESULT = 4;
    private static final int PLAYER_START = 5;
    private final InkMixerBlockEntity mixer;
    private final Container inputs;
    private final SimpleContainer result = new SimpleContainer(1);
    private final boolean clientSide;
    private int inkRemaining;
    private final int[] modifierChances = new int[3];

    public InkMixerMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        // Client-side constructor that looks up the block entity at the sent position; anything
        // other than an ink mixer yields a null mixer.
        this(id, inventory, inventory.player.level().getBlockEntity(data.readBlockPos()) instanceof InkMixerBlockEntity found ? found : null);
    }

    public InkMixerMenu(int id, Inventory inventory, InkMixerBlockEntity mixer) {
        super(Rivencraft.INK_MIXER_MENU.get(), id);
        this.mixer = mixer;
        // With no mixer, a throwaway three-slot container still lets the input slots bind.
        this.inputs = mixer == null ? new SimpleContainer(3) : mixer;
        this.clientSide = inventory.player.level().isClientSide();
        addDataSlot(new DataSlot() {
            // The server reads live values from the mixer and the client returns what was synced
            // in through set.
            public int get() { return clientSide ? InkMixerMenu.this.inkRemaining : mixer.inkRemaining(); }
            public void set(int value) { InkMixerMenu.this.inkRemaining = value; }
        });
        for (int index = 0; index < modifierChances.length; index++) {
            // Copied into a per-iteration local because the anonymous class can only capture
            // effectively final variables.
            int chanceIndex = index;
            addDataSlot(new DataSlot() {
                public int get() { return clientSide ? modifierChances[chanceIndex] : mixer.modifierChancePermille(chanceIndex); }
                public void set(int value) { modifierChances[chanceIndex] = value; }
            });
        }
        addSlot(new MixerSlot(0, 8, 27));
        addSlot(new MixerSlot(1, 8, 48));
        addSlot(new MixerSlot(2, 152, 27));
        addSlot(new ModifierSlot(79, 40));
        addSlot(new ResultSlot(152, 48));
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 99 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 8 + column * 18, 157));
        refreshResult();
    }

    public int inkRemaining() { return inkRemaining; }
    public int modifierChancePermille(int index) { return modifierChances[index]; }

    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        if (slotId == MODIFIER) {
            // Only the server acts on a left or right pickup; the client returns unchanged and
            // learns the result through sync. Left click offers the whole carried count and right
            // click offers one item.
            if (!clientSide && stillValid(player) && clickType == ContainerInput.PICKUP && (button == 0 || button == 1)) {
                ItemStack carried = getCarried();
                int amount = button == 1 ? 1 : carried.getCount();
                if (mixer.addModifier(carried, amount)) {
                    // On success the carried stack is set back and the preview and sync are pushed
                    // right away.
                    setCarried(carried);
                    refreshResult();
                    broadcastChanges();
                }
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
        if (!clientSide) refreshResult();
    }

    public boolean stillValid(Player player) { return mixer != null && mixer.stillValid(player); }

    public void broadcastChanges() {
        // Refreshing first lets a changed preview go out in the same broadcast.
        refreshResult();
        super.broadcastChanges();
    }

    private void refreshResult() {
        if (clientSide) return;
        ItemStack preview = mixer == null ? ItemStack.EMPTY : mixer.previewLinkPanel();
        // The slot is only replaced when the preview really differs.
        if (!ItemStack.matches(result.getItem(0), preview)) result.setItem(0, preview);
    }

    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        if (index == RESULT) {
            refreshResult();
            if (!mixer.canCreateLinkPanel()) return ItemStack.EMPTY;
            ItemStack output = result.getItem(0).copy();
            ItemStack remainder = output.copy();
            // The whole output must fit into the player inventory (remainder empty) before any
            // materials are consumed.
            if (!moveItemStackTo(remainder, PLAYER_START, slots.size(), true) || !remainder.isEmpty()) return ItemStack.EMPTY;
            if (!mixer.consumeLinkPanelMaterials()) return ItemStack.EMPTY;
            if (player instanceof ServerPlayer serverPlayer)
                ProgressionAdvancements.award(serverPlayer, "link_panel");
            refreshResult();
            return output;
        }

        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        boolean moved;
        // Inputs go to the player inventory, filled from the end. From the inventory, ink vials go
        // only to slot 0 and paper only to slot 1; nothing else moves and slot 2 is never a
        // target.
        if (index < MODIFIER) moved = moveItemStackTo(source, PLAYER_START, slots.size(), true);
        else if (source.is(Rivencraft.INK_VIAL.get())) moved = moveItemStackTo(source, 0, 1, false);
        else if (source.is(Items.PAPER)) moved = moveItemStackTo(source, 1, 2, false);
        else moved = false;
        if (!moved) return ItemStack.EMPTY;
        // An emptied source slot is set through setByPlayer; otherwise it is only marked changed.
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        refreshResult();
        return original;
    }

    private final class MixerSlot extends Slot {
        MixerSlot(int index, int x, int y) { super(inputs, index, x, y); }
        /**
         * Placement rules are left to the input container for this slot's index.
         */
        public boolean mayPlace(ItemStack stack) { return inputs.canPlaceItem(getContainerSlot(), stack); }
    }

    /**
     * Display-only slot on its own private one-slot container; all interaction with it goes
     * through clicked.
     */
    private static final class ModifierSlot extends Slot {
        ModifierSlot(int x, int y) { super(new SimpleContainer(1), 0, x, y); }
        public boolean mayPlace(ItemStack stack) { return false; }
        public boolean mayPickup(Player player) { return false; }
    }

    private final class ResultSlot extends Slot {
        ResultSlot(int x, int y) { super(result, 0, x, y); }
        public boolean mayPlace(ItemStack stack) { return false; }
        public boolean mayPickup(Player player) {
            // The client allows pickup whenever a preview is shown, while the server also requires
            // that the mixer can currently make a link panel.
            return clientSide ? hasItem() : stillValid(player) && mixer.canCreateLinkPanel();
        }
        public void onTake(Player player, ItemStack stack) {
            // Materials are consumed on the server before the base onTake runs; the advancement is
            // awarded only if consumption succeeds.
            if (!clientSide && mixer.consumeLinkPanelMaterials()) {
                if (player instanceof ServerPlayer serverPlayer)
                    ProgressionAdvancements.award(serverPlayer, "link_panel");
                refreshResult();
            }
            super.onTake(player, stack);
        }
    }
}
