// Stand-in for Minecraft's StructurePlacement: where a structure set may start (plain: never placed).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.Vec3i;

public abstract class StructurePlacement {
    private final Vec3i locateOffset;

    protected StructurePlacement(Vec3i locateOffset) { this.locateOffset = locateOffset; }

    public Vec3i locateOffset() { return locateOffset; }
}
