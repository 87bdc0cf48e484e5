// Stand-in for Minecraft's ItemStackRenderState: the item a renderer will draw this frame (drawing does nothing).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext;

    public boolean isEmpty() { return stack.isEmpty(); }
    public void clear() { stack = ItemStack.EMPTY; displayContext = null; }
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (!isEmpty()) collector.submitItem(stack, pose, light, overlay, outlineColor);
    }
}
