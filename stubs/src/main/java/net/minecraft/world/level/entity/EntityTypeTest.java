// Stand-in for Minecraft's EntityTypeTest: a typed filter used by entity lookups.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {
    @Nullable T tryCast(B entity);
    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Nullable public T tryCast(B entity) { return type.isInstance(entity) ? type.cast(entity) : null; }
            public Class<? extends B> getBaseClass() { return type; }
        };
    }
}
