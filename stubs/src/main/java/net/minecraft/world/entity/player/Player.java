// Stand-in for Minecraft's Player: a living entity with an inventory, abilities, menus and a profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    /**
     * Minecraft decides creative mode from the game mode; this stub reads the instabuild flag.
     */
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Always no permissions in this stub, whatever the player's operator level.
     */
    public PermissionSet permissions() { return PermissionSet.NO_PERMISSIONS; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }

    // Hands and equipment live in the inventory: main hand = selected hotbar slot, off hand = slot 40.
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            case FEET -> inventory.getItem(36);
            case LEGS -> inventory.getItem(37);
            case CHEST -> inventory.getItem(38);
            case HEAD -> inventory.getItem(39);
            default -> super.getItemBySlot(slot);
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setSelectedItem(stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            case FEET -> inventory.setItem(36, stack);
            case LEGS -> inventory.setItem(37, stack);
            case CHEST -> inventory.setItem(38, stack);
            case HEAD -> inventory.setItem(39, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    // Menus.
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }
    /**
     * Neither overload opens anything in this stub and the extra-data writer is never called;
     * Minecraft's server player opens the menu and returns its container id.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
    public void sendOverlayMessage(Component message) {}

    // Dropping items into the world.
    @Nullable public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }
    /**
     * throwRandomly is ignored here and no throw motion is set beyond the item's default upward
     * 0.2; Minecraft throws the item along the look direction or in a random direction.
     */
    @Nullable public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        if (stack.isEmpty() || level().isClientSide()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack.copy());
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        stack.setCount(0);
        level().addFreshEntity(item);
        return item;
    }
    @Nullable public ItemEntity drop(ItemStack stack, boolean includeThrowerName, Prediction prediction) { return drop(stack, includeThrowerName); }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        net.minecraft.core.NonNullList<ItemStack> all = net.minecraft.core.NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
        for (int i = 0; i < all.size(); i++) all.set(i, inventory.getItem(i));
        net.minecraft.world.ContainerHelper.saveAllItems(output.child("Inventory"), all);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        net.minecraft.core.NonNullList<ItemStack> all = net.minecraft.core.NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
        net.minecraft.world.ContainerHelper.loadAllItems(input.childOrEmpty("Inventory"), all);
        for (int i = 0; i < all.size(); i++) inventory.setItem(i, all.get(i));
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
    }
}
