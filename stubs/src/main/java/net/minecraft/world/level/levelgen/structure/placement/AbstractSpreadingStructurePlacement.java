// Stand-in for the spreading structure placements' shared settings (frequency, salt, exclusion zone); the mod reads them through a mixin accessor.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class AbstractSpreadingStructurePlacement extends StructurePlacement {
    public final FrequencyReductionMethod frequencyReductionMethod;
    public final float frequency;
    public final int salt;
    public final Optional<ExclusionZone> exclusionZone;

    protected AbstractSpreadingStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        super(locateOffset);
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /**
     * Bare names here; in Minecraft each one carries a function that decides, from seed, salt,
     * chunk and frequency, whether a start stays.
     */
    public enum FrequencyReductionMethod { DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3 }

    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {}
}
