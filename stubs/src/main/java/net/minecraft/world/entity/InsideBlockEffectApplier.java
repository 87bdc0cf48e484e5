// Stand-in for Minecraft's InsideBlockEffectApplier: collects effects of blocks an entity is inside (ignored here).
package net.minecraft.world.entity;

import java.util.function.Consumer;

public interface InsideBlockEffectApplier {
    InsideBlockEffectApplier NOOP = (type, effect) -> {};
    void apply(Object type, Consumer<Entity> effect);
}
