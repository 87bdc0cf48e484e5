// Stand-in for Minecraft's ValueInput: a keyed source of saved data (backed by NBT in TagValueInput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);
    Optional<ValueInput> child(String key);
    ValueInput childOrEmpty(String key);
    Optional<ValueInputList> childrenList(String key);
    ValueInputList childrenListOrEmpty(String key);
    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);
    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);
    boolean getBooleanOr(String key, boolean fallback);
    byte getByteOr(String key, byte fallback);
    short getShortOr(String key, short fallback);
    Optional<Integer> getInt(String key);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    Optional<Long> getLong(String key);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    Optional<String> getString(String key);
    String getStringOr(String key, String fallback);
    Optional<int[]> getIntArray(String key);
    HolderLookup.Provider lookup();

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();
        Stream<T> stream();
    }
    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();
        Stream<ValueInput> stream();
    }
}
