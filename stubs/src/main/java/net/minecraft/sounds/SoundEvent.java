// Stand-in for Minecraft's SoundEvent: a named sound (never played by the host).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;
import java.util.Optional;

public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location, Optional.empty()); }
    public static SoundEvent createFixedRangeEvent(Identifier location, float range) { return new SoundEvent(location, Optional.of(range)); }
    public float getRange(float volume) { return fixedRange.orElse(volume > 1 ? 16 * volume : 16); }
}
