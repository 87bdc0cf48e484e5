/*
 * Read-only accessor for private fields of AbstractSpreadingStructurePlacement: the frequency
 * reduction method, the frequency, the salt and the optional exclusion zone. There are getters
 * only, so the placement itself cannot be changed through it.
 */
package net.priredor.rivencraft.mixin;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSpreadingStructurePlacement.class)
public interface StructurePlacementAccessor {
    @Accessor("frequencyReductionMethod")
    AbstractSpreadingStructurePlacement.FrequencyReductionMethod rivencraft$frequencyReductionMethod();

    @Accessor("frequency")
    float rivencraft$frequency();

    @Accessor("salt")
    int rivencraft$salt();

    @Accessor("exclusionZone")
    Optional<AbstractSpreadingStructurePlacement.ExclusionZone> rivencraft$exclusionZone();
}
