// Stand-in for Minecraft's StringRepresentable: a value with a stable serialized name, and the enum codec over it.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec that writes getSerializedName() and reads it back. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        Map<String, E> byName = new HashMap<>();
        for (E e : values.get()) byName.put(e.getSerializedName(), e);
        return Codec.STRING.comapFlatMap(name -> {
            E e = byName.get(name);
            return e != null ? DataResult.success(e) : DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
