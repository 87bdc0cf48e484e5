// Stand-in for Minecraft's AmethystBlock (its chime on projectile hit is sound only).
package net.minecraft.world.level.block;

public class AmethystBlock extends Block {
    public AmethystBlock(Properties properties) { super(properties); }
}
