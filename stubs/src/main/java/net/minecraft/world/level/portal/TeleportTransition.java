// Stand-in for Minecraft's TeleportTransition: where and how an entity is moved to another (or the same) level.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        boolean missingRespawnBlock, boolean asPassenger, PostTeleportTransition postTeleportTransition) {
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }

    public static final PostTeleportTransition DO_NOTHING = entity -> {};
    /**
     * Does nothing here; in Minecraft it places a portal chunk ticket at the entity's position.
     */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {};

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, PostTeleportTransition post) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, false, post);
    }
}
