// Stand-in for Minecraft's PalettedContainerRO: read view over a section's 3D array of values.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
    void getAll(Consumer<T> consumer);
    void count(CountConsumer<T> consumer);
    boolean maybeHas(java.util.function.Predicate<T> predicate);

    @FunctionalInterface
    interface CountConsumer<T> { void accept(T value, int count); }
}
