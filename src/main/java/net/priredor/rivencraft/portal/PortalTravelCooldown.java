/*
 * Keeps, per entity, the server tick of its last arrival. The weak map lets unloaded entities drop
 * out, and server stop clears all entries.
 */
package net.priredor.rivencraft.portal;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Prevents a newly arrived entity from returning through the same trigger.
 */
public final class PortalTravelCooldown {
    public static final long TICKS = 40L;

    private static final Map<Entity, Long> LAST_USE = new WeakHashMap<>();

    private PortalTravelCooldown() {
    }

    /**
     * previous is -1 when no tick was recorded. A now earlier than previous is never blocked. With
     * previous 100, tick 139 is blocked and tick 140 is free.
     */
    public static boolean blocked(long now, long previous) {
        return previous >= 0L && now >= previous && now - previous < TICKS;
    }

    public static boolean blocked(Entity entity, long now) {
        return blocked(now, LAST_USE.getOrDefault(entity, -1L));
    }

    public static void mark(Entity entity, long now) {
        LAST_USE.put(entity, now);
    }

    public static void forget(Entity entity) {
        LAST_USE.remove(entity);
    }

    public static void clear() {
        LAST_USE.clear();
    }
}
