/*
 * Exposes Mob's equipment drop-chance lookup as a callable method, so other code can read the
 * chance for one equipment slot.
 */
package net.priredor.rivencraft.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mob.class)
public interface MobDropChanceAccessor {
    @Invoker("getEquipmentDropChance")
    float rivencraft$getEquipmentDropChance(EquipmentSlot slot);
}
