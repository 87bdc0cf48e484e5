// Stand-in for Minecraft's ExtraCodecs: extra ready-made codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = intRange(0, Integer.MAX_VALUE, "Value must be non-negative");
    public static final Codec<Integer> POSITIVE_INT = intRange(1, Integer.MAX_VALUE, "Value must be positive");
    public static final Codec<Long> NON_NEGATIVE_LONG = Codec.LONG.validate(v -> v >= 0 ? DataResult.success(v)
            : DataResult.error(() -> "Value must be non-negative: " + v));

    private ExtraCodecs() {}
    private static Codec<Integer> intRange(int min, int max, String message) {
        return Codec.INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> message + ": " + v));
    }
}
