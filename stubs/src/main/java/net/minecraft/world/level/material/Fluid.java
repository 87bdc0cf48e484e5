// Stand-in for Minecraft's Fluid: a fluid kind (no flow simulation).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 0);
    public FluidState defaultFluidState() { return defaultState; }
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
}
