// Stand-in for Minecraft's PalettedContainer: a plain cubic array of values (size^3) with no palette compression.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.values = new Object[size * size * size];
        java.util.Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) { return (y * size + z) * size + x; }
    @SuppressWarnings("unchecked") @Override public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }
    @SuppressWarnings("unchecked") public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z); T old = (T) values[i]; values[i] = value; return old;
    }
    public void set(int x, int y, int z, T value) { values[index(x, y, z)] = value; }
    @SuppressWarnings("unchecked") @Override public void getAll(Consumer<T> consumer) {
        java.util.Set<Object> seen = new java.util.LinkedHashSet<>(java.util.Arrays.asList(values));
        for (Object value : seen) consumer.accept((T) value);
    }
    @SuppressWarnings("unchecked") @Override public void count(CountConsumer<T> consumer) {
        Map<Object, Integer> counts = new LinkedHashMap<>();
        for (Object value : values) counts.merge(value, 1, Integer::sum);
        counts.forEach((value, count) -> consumer.accept((T) value, count));
    }
    /**
     * Tests each stored value, so a true answer here is exact. Minecraft tests its palette, which
     * can still hold values that are no longer stored.
     */
    @SuppressWarnings("unchecked") @Override public boolean maybeHas(Predicate<T> predicate) {
        for (Object value : values) if (predicate.test((T) value)) return true;
        return false;
    }
}
