// Stand-in for Minecraft's AbstractHorse: a mob with a saddle/chest inventory.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Mob {
    protected SimpleContainer inventory = new SimpleContainer(getInventorySize());
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
    protected int getInventorySize() { return 1; }
    public SimpleContainer getInventory() { return inventory; }
}
