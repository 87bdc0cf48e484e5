// Stand-in for Minecraft's Camera: follows an entity in a level (position only, no view math).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Level level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;

    public void setLevel(Level level) { this.level = level; }
    public void setEntity(Entity entity) { this.entity = entity; }
    public void update(DeltaTracker deltaTracker) {
        if (entity != null) position = entity.position();
    }
}
