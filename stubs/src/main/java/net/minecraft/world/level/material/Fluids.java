// Stand-in for Minecraft's Fluids: empty, water and lava, registered in BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

/**
 * Only three fluids are registered here; Minecraft also registers flowing_water and flowing_lava.
 */
public final class Fluids {
    private Fluids() {}
    public static final Fluid EMPTY = register("empty", new Fluid() {});
    public static final FlowingFluid WATER = register("water", new FlowingFluid(() -> Blocks.WATER.defaultBlockState()));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(() -> Blocks.LAVA.defaultBlockState()));

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
