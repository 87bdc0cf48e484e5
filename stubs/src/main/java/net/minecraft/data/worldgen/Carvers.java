// Stand-in for Minecraft's Carvers: registers the vanilla carvers the age pages use (cave, nether_cave, canyon).
package net.minecraft.data.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

public final class Carvers {
    public static final ResourceKey<WorldCarver> CAVE = key("cave"), NETHER_CAVE = key("nether_cave"), CANYON = key("canyon");

    private Carvers() {}

    private static ResourceKey<WorldCarver> key(String name) { return ResourceKey.create(Registries.CARVER, Identifier.withDefaultNamespace(name)); }

    public static void bootstrap(BootstrapContext<WorldCarver> context) {
        // Vanilla registers these as configured carvers, not into the worldgen/carver registry
        // used here.
        context.register(CAVE, new WorldCarver(0.15F, 2));
        context.register(NETHER_CAVE, new WorldCarver(0.2F, 2));
        context.register(CANYON, new WorldCarver(0.01F, 3));
    }
}
