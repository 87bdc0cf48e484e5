// Stand-in for Minecraft's AbstractContainerMenu: slots, carried stack, data slots and real click/slot moves.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private int stateId;
    @Nullable private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    public int getStateId() { return stateId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); lastData.add(0); return slot; }
    protected void addInventoryHotbarSlots(Container inventory, int x, int y) {
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, x + c * 18, y));
    }
    protected void addInventoryExtendedSlots(Container inventory, int x, int y) {
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, x + c * 18, y + r * 18));
    }
    protected void addStandardInventorySlots(Container inventory, int x, int y) {
        addInventoryExtendedSlots(inventory, x, y);
        addInventoryHotbarSlots(inventory, x, y + 58);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; sendAllDataToRemote(); }
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
        lastCarried = carried.copy();
        for (int i = 0; i < dataSlots.size(); i++) lastData.set(i, dataSlots.get(i).get());
        if (synchronizer != null) synchronizer.sendInitialData(this);
    }
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }
    /**
     * Unlike Minecraft, no slot or data listeners are notified here; the synchronizer, when set,
     * is the only receiver of changes.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                lastSlots.set(i, now.copy());
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int v = dataSlots.get(i).get();
            if (lastData.get(i) != v) { lastData.set(i, v); if (synchronizer != null) synchronizer.sendDataChange(this, i, v); }
        }
    }

    public boolean clickMenuButton(Player player, int id) { return false; }
    public Slot getSlot(int index) { return slots.get(index); }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    /**
     * Minecraft wraps this call and turns any exception into a crash report; here exceptions from
     * doClick pass straight through.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        doClick(slotId, button, input, player);
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        switch (input) {
            case PICKUP, QUICK_MOVE -> {
                if (button != 0 && button != 1) return;
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (!carried.isEmpty()) {
                        if (button == 0) { player.drop(carried, true); carried = ItemStack.EMPTY; }
                        else player.drop(carried.split(1), true);
                    }
                    return;
                }
                if (slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                if (input == ContainerInput.QUICK_MOVE) {
                    if (!slot.mayPickup(player)) return;
                    // Minecraft repeats quick moves with no limit; the loop below stops after 128
                    // repeats.
                    ItemStack moved = quickMoveStack(player, slotId);
                    // Repeat while the same item keeps moving, as a shift-click drains a slot.
                    for (int n = 0; n < 128 && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); n++) moved = quickMoveStack(player, slotId);
                    return;
                }
                // Minecraft first lets the slot or the carried item take over the click, as
                // bundles do; this stub goes straight to the plain pickup and place rules.
                ItemStack here = slot.getItem();
                if (here.isEmpty()) {
                    if (!carried.isEmpty()) {
                        int n = button == 0 ? carried.getCount() : 1;
                        carried = slot.safeInsert(carried, n);
                    }
                } else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) {
                        int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                        slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> { carried = taken; slot.onTake(player, taken); });
                    } else if (slot.mayPlace(carried)) {
                        if (ItemStack.isSameItemSameComponents(here, carried)) {
                            carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                        } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                            ItemStack old = here;
                            slot.setByPlayer(carried);
                            carried = old;
                            slot.onTake(player, old);
                        }
                    } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                        slot.tryRemove(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(taken -> {
                            carried.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
                    }
                }
                slot.setChanged();
            }
            case SWAP -> {
                if (slotId < 0 || slotId >= slots.size() || (button < 0 || button >= 9) && button != 40) return;
                Slot slot = slots.get(slotId);
                ItemStack source = inventory.getItem(button);
                ItemStack here = slot.getItem();
                if (source.isEmpty() && here.isEmpty()) return;
                if (source.isEmpty()) {
                    if (slot.mayPickup(player)) { inventory.setItem(button, here); slot.setByPlayer(ItemStack.EMPTY); slot.onTake(player, here); }
                } else if (here.isEmpty()) {
                    if (slot.mayPlace(source)) {
                        int max = slot.getMaxStackSize(source);
                        if (source.getCount() > max) slot.setByPlayer(source.split(max));
                        else { inventory.setItem(button, ItemStack.EMPTY); slot.setByPlayer(source); }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(source)) {
                    int max = slot.getMaxStackSize(source);
                    if (source.getCount() > max) {
                        slot.setByPlayer(source.split(max));
                        slot.onTake(player, here);
                        if (!inventory.add(here)) player.drop(here, true);
                    } else {
                        inventory.setItem(button, here);
                        slot.setByPlayer(source);
                        slot.onTake(player, here);
                    }
                }
            }
            case CLONE -> {
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0 && slotId < slots.size() && slots.get(slotId).hasItem()) {
                    ItemStack s = slots.get(slotId).getItem();
                    carried = s.copyWithCount(s.getMaxStackSize());
                }
            }
            case THROW -> {
                if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                int n = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || slotId >= slots.size() || carried.isEmpty()) return;
                // One forward pass here; Minecraft makes two passes, skipping full stacks in the
                // first, and walks backwards when button is not 0.
                for (Slot s : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    if (s.hasItem() && ItemStack.isSameItemSameComponents(s.getItem(), carried) && s.mayPickup(player) && canTakeItemForPickAll(carried, s)) {
                        ItemStack taken = s.safeTake(s.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            // Drag-splitting across slots is not handled in this stub; Minecraft spreads the
            // carried stack over the dragged slots.
            case QUICK_CRAFT -> {}
        }
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }
    public void setItem(int slot, int stateId, ItemStack stack) { getSlot(slot).set(stack); this.stateId = stateId; }
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }
    public void setCarried(ItemStack stack) { carried = stack; }
    public ItemStack getCarried() { return carried; }

    /** Moves as much of the stack as fits into slots [start, end), merging first, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) { stack.setCount(0); here.setCount(total); slot.setChanged(); moved = true; }
                    else if (here.getCount() < max) { stack.shrink(max - here.getCount()); here.setCount(max); slot.setChanged(); moved = true; }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
