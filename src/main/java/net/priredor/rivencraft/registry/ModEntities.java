/*
 * Registers the dropped book entity type under the rivencraft namespace and exposes it as a
 * holder. The register method attaches the deferred register to the mod event bus.
 */
package net.priredor.rivencraft.registry;

import net.priredor.rivencraft.entity.DroppedBookEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "rivencraft");

    /**
     * The hitbox is 0.65 blocks wide and 0.40 high. Clients within 10 chunks track the entity, and
     * position updates go out every 20 ticks, which is one per second. The MISC category keeps it
     * out of mob spawning caps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroppedBookEntity>> DROPPED_BOOK = ENTITIES.register(
            "dropped_book",
            () -> EntityType.Builder.of(DroppedBookEntity::new, MobCategory.MISC)
                    .sized(0.65F, 0.40F)
                    .clientTrackingRange(10)
                    .updateInterval(20)
                    .build("rivencraft:dropped_book")
    );

    private ModEntities() {
    }

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }
}
