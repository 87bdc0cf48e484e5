// Stand-in for Minecraft's FlowingFluid: a fluid with source and flowing states (flow is not simulated).
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final FluidState source = new FluidState(this, 8);
    private final Supplier<BlockState> block;
    FlowingFluid(Supplier<BlockState> block) { this.block = block; }
    public FluidState getSource(boolean falling) { return source; }
    @Override protected BlockState createLegacyBlock(FluidState state) { return state.isEmpty() ? super.createLegacyBlock(state) : block.get(); }
}
