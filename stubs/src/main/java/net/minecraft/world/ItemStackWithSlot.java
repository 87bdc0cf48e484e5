// Stand-in for Minecraft's ItemStackWithSlot: a stack saved with its slot number.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("Slot").forGetter(ItemStackWithSlot::slot),
            ItemStack.CODEC.fieldOf("Item").forGetter(ItemStackWithSlot::stack)).apply(i, ItemStackWithSlot::new));
}
