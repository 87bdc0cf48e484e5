// Stand-in for Minecraft's Mob: a living entity with equipment drop chances (no AI).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final DropChances dropChances = new DropChances(new EnumMap<>(EquipmentSlot.class));

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }
    public DropChances getDropChances() { return dropChances; }

    /** Chance per slot that worn equipment drops; vanilla's default is 0.085. */
    public record DropChances(Map<EquipmentSlot, Float> byEquipment) {
        public float byEquipment(EquipmentSlot slot) { return byEquipment.getOrDefault(slot, 0.085F); }
    }
}
