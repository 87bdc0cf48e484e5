// Stand-in for Minecraft's ItemEntity: an item stack lying in the world, with pickup delay, owner and despawn age.
package net.minecraft.world.entity.item;

import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000, INFINITE_PICKUP_DELAY = 32767, INFINITE_LIFETIME = -32768;
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    @Nullable private UUID thrower;
    @Nullable private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    /**
     * This stub gives a fixed upward motion of 0.2; Minecraft adds a random horizontal spread of
     * up to 0.1 each way.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(level, x, y, z, stack, 0, 0.2, 0); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    @Nullable public UUID getTarget() { return target; }
    @Override public boolean isPickable() { return false; }

    /**
     * Only ageing and the pickup countdown run here; Minecraft also moves the item, applies
     * gravity and merges it with nearby items.
     */
    @Override public void tick() {
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide() && age >= LIFETIME) discard();
    }

    /** Walking into the item gives it to the player when the delay is over and the player is its target (if any). */
    @Override public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay != 0 || target != null && !target.equals(player.getUUID())) return;
        int before = item.getCount();
        if (player.getInventory().add(item) || item.getCount() < before) {
            if (item.isEmpty()) discard();
        }
    }

    /**
     * Minecraft first refuses damage the stack is immune to, such as fire for fire-resistant
     * items; this stub takes any damage.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || item.isEmpty()) return false;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    @Override public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof ItemEntity source) {
            item = source.item.copy();
            age = source.age;
            pickupDelay = source.pickupDelay;
            thrower = source.thrower;
            target = source.target;
        }
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putShort("Health", (short) health);
        output.putShort("Age", (short) age);
        output.putShort("PickupDelay", (short) pickupDelay);
        output.storeNullable("Thrower", UUID_CODEC, thrower);
        output.storeNullable("Owner", UUID_CODEC, target);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        health = input.getShortOr("Health", (short) 5);
        age = input.getShortOr("Age", (short) 0);
        pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        thrower = input.read("Thrower", UUID_CODEC).orElse(null);
        target = input.read("Owner", UUID_CODEC).orElse(null);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        if (item.isEmpty()) discard();
    }
}
