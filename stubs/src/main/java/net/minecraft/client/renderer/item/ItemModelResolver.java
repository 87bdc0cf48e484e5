// Stand-in for Minecraft's ItemModelResolver: fills an item render state for a stack (no models are resolved).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
                                 LivingEntity owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        state.stack = stack.copy();
        state.displayContext = context;
    }
}
