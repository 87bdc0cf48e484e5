// Stand-in for Minecraft's ChunkResult: a chunk or the reason there is none.
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

public record ChunkResult<T>(@Nullable T value, @Nullable String error) {
    public static <T> ChunkResult<T> of(T value) { return new ChunkResult<>(value, null); }
    public static <T> ChunkResult<T> error(String error) { return new ChunkResult<>(null, error); }
    @Nullable public T orElse(@Nullable T other) { return value != null ? value : other; }
}
