/*
 * Strips carried items from an entity when it departs through a link, dropping them as item
 * entities at the departure point in the source level. disarmAt tests players, containers, horses
 * and mobs independently, so a single entity can be emptied by several branches. mayTravel refuses
 * item entities.
 */
package net.priredor.rivencraft.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class LinkDisarmService {
    private LinkDisarmService() {}

    public static boolean mayTravel(Entity entity) {
        return !(entity instanceof ItemEntity);
    }

    public static void disarmAt(Entity entity, ServerLevel source, Vec3 departure) {
        if (entity instanceof ServerPlayer player) {
            eject(player.getInventory(), source, departure);
            // broadcastChanges sends the emptied inventory to the player's client right away.
            player.containerMenu.broadcastChanges();
        }
        if (entity instanceof Container container) eject(container, source, departure);
        if (entity instanceof AbstractHorse horse) {
            eject(horse.getInventory(), source, departure);
        }
        if (entity instanceof Mob mob) dropEquipment(mob, source, departure);
    }

    /**
     * Each non-empty slot is cleared before its stack is dropped, so the same stack object moves
     * to the ground; setChanged runs even when nothing was removed.
     */
    private static void eject(Container inventory, ServerLevel source, Vec3 departure) {
        for (int i = 0; i < inventory.getContainerSize(); ++i) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                inventory.setItem(i, ItemStack.EMPTY);
                drop(stack, source, departure);
            }
        }
        inventory.setChanged();
    }

    private static void dropEquipment(Mob mob, ServerLevel source, Vec3 departure) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = mob.getItemBySlot(slot);
            if (stack.isEmpty()) continue;

            // The slot is cleared before the drop roll, so equipment that fails the roll is
            // removed from the mob without being dropped.
            float dropChance = mob.getDropChances().byEquipment(slot);
            mob.setItemSlot(slot, ItemStack.EMPTY);
            // A chance of zero or less never drops; otherwise a random float below the chance
            // drops, e.g. a chance of 0.085 drops about 8.5% of the time.
            if (dropChance <= 0.0F || mob.getRandom().nextFloat() >= dropChance) continue;

            // Chances above 1.0 drop undamaged. Example for damageable gear with max damage 250:
            // reserve = 225; if inner nextInt(225) gives 100, nextInt(101) may give 40, so wear =
            // 210, and clamping to 1..225 keeps 210.
            if (dropChance <= 1.0F && stack.isDamageableItem()) {
                int reserve = Math.max(stack.getMaxDamage() - 25, 1);
                int wear = stack.getMaxDamage()
                        - mob.getRandom().nextInt(1 + mob.getRandom().nextInt(reserve));
                stack.setDamageValue(Math.clamp(wear, 1, reserve));
            }
            drop(stack, source, departure);
        }
    }

    private static void drop(ItemStack stack, ServerLevel source, Vec3 departure) {
        ItemEntity item = new ItemEntity(source, departure.x, departure.y, departure.z, stack);
        // The default pickup delay is applied before the drop can be collected.
        item.setDefaultPickUpDelay();
        source.addFreshEntity(item);
    }
}
