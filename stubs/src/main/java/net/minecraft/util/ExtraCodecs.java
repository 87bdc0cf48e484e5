// Stand-in for Minecraft's ExtraCodecs: extra ready-made codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    public static final Codec<Long> NON_NEGATIVE_LONG = Codec.LONG.validate(v -> v >= 0 ? DataResult.success(v)
            : DataResult.error(() -> "Value must be non-negative: " + v));

    private ExtraCodecs() {}
}
