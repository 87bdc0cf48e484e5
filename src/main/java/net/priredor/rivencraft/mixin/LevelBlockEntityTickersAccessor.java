/*
 * Exposes Level's private blockEntityTickers list through a generated getter.
 */
package net.priredor.rivencraft.mixin;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Level.class)
public interface LevelBlockEntityTickersAccessor {
    /**
     * Returns the field's list itself, so changes made through it affect the level.
     */
    @Accessor("blockEntityTickers")
    List<TickingBlockEntity> rivencraft$blockEntityTickers();
}
