/*
 * Strips an entity of what it carries before a link. Player inventories, container entities and
 * horse inventories are emptied into item entities at the carrier's position, and mob equipment
 * drops according to its drop chances, while mayTravel refuses every ItemEntity outright. The
 * checks in disarm are independent, so an entity that matches several types, such as a horse that
 * is also a mob, goes through each.
 */
package net.priredor.rivencraft.book;

import net.priredor.rivencraft.mixin.MobDropChanceAccessor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class LinkDisarmService {
    private LinkDisarmService() {
    }

    public static boolean mayTravel(Entity entity) {
        return !(entity instanceof ItemEntity);
    }

    public static void disarm(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            eject(player, player.getInventory());
            // Pushes the emptied slots to the player's open menu.
            player.containerMenu.broadcastChanges();
        }
        if (entity instanceof Container container) eject(entity, container);
        if (entity instanceof AbstractHorse horse) eject(entity, horse.getInventory());
        if (entity instanceof Mob mob) dropEquipment(mob);
    }

    private static void eject(Entity carrier, Container inventory) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            // The slot is cleared before the stack is spawned, so the same stack is never both
            // held and dropped.
            inventory.setItem(slot, ItemStack.EMPTY);
            carrier.spawnAtLocation(stack);
        }
        inventory.setChanged();
    }

    private static void dropEquipment(Mob mob) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = mob.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            float dropChance = ((MobDropChanceAccessor) mob).rivencraft$getEquipmentDropChance(slot);
            // The slot is cleared before the roll, so equipment that fails its drop chance is
            // removed without dropping.
            mob.setItemSlot(slot, ItemStack.EMPTY);
            if (dropChance <= 0F || mob.getRandom().nextFloat() >= dropChance) continue;
            // A chance above 1 always passes the roll and skips wear. Worked numbers: a max damage
            // of 100 gives a reserve of 75, the nested rolls give damage from 26 to 100, and the
            // clamp narrows that to 26 to 75.
            if (dropChance <= 1F && stack.isDamageableItem()) {
                int reserve = Math.max(stack.getMaxDamage() - 25, 1);
                int damage = stack.getMaxDamage() - mob.getRandom().nextInt(1 + mob.getRandom().nextInt(reserve));
                stack.setDamageValue(Math.clamp(damage, 1, reserve));
            }
            mob.spawnAtLocation(stack);
        }
    }
}
