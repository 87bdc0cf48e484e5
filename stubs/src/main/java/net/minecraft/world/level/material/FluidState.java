// Stand-in for Minecraft's FluidState: a fluid with an amount (8 = source).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) { this.fluid = fluid; this.amount = amount; }
    public Fluid getType() { return fluid; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    /**
     * Amount 8 alone means source here; in Minecraft, flowing fluid at amount 8 is not.
     */
    public boolean isSource() { return amount == 8; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(fluid).is(tag); }
    public float getExplosionResistance() { return isEmpty() ? 0.0F : 100.0F; }
    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }
}
