// Stand-in for Minecraft's EntityTypes (26.x holder of the vanilla entity types), registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    private EntityTypes() {}
    /**
     * This stub registers only three types, with Minecraft's hitbox sizes but without its tracking
     * range, update interval or no-save settings.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", EntityType.Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    /** Players are not created through the type; the factory refuses. */
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of((t, l) -> { throw new UnsupportedOperationException("players are not spawned by type"); }, MobCategory.MISC).sized(0.6F, 1.8F));

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
