// Stand-in for Minecraft's ValueInput: a keyed source of saved data (backed by NBT in TagValueInput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Declares only part of Minecraft's ValueInput; for example, reading through a MapCodec is absent.
 */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    Optional<ValueInput> child(String key);
    ValueInput childOrEmpty(String key);
    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);
    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);
    boolean getBooleanOr(String key, boolean fallback);
    short getShortOr(String key, short fallback);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    Optional<String> getString(String key);
    String getStringOr(String key, String fallback);

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();
        Stream<T> stream();
    }
}
