// Stand-in for Immersive Portals' Portal: a portal entity with origin, axes, size, shape, destination and flags.
package qouteall.imm_ptl.core.portal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.shape.PortalShape;
import qouteall.q_misc_util.my_util.DQuaternion;

public class Portal extends Entity {
    /** Registered by the portal mod; the host sets it only when it provides that mod. */
    public static EntityType<Portal> ENTITY_TYPE;

    public String portalTag;
    /**
     * These are plain fields here and are never written to save data or synced to clients, unlike
     * the real portal entity, which persists its geometry and destination and sends them to
     * clients.
     */
    private Vec3 originPos = Vec3.ZERO, axisW = new Vec3(1, 0, 0), axisH = new Vec3(0, 1, 0), destination = Vec3.ZERO;
    private double width = 1, height = 1, scale = 1;
    private ResourceKey<Level> destDimension;
    private DQuaternion rotation = DQuaternion.identity;
    private PortalShape portalShape;
    private boolean teleportable = true, interactable = true, crossPortalCollision = true;

    public Portal(EntityType<?> type, Level level) { super(type, level); }

    public Vec3 getOriginPos() { return originPos; }
    public void setOriginPos(Vec3 origin) { originPos = origin; setPos(origin); }
    public Vec3 getAxisW() { return axisW; }
    public Vec3 getAxisH() { return axisH; }
    public void setOrientation(Vec3 axisW, Vec3 axisH) { this.axisW = axisW.normalize(); this.axisH = axisH.normalize(); }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public void setSize(double width, double height) { this.width = width; this.height = height; }
    public void setPortalShape(PortalShape shape) { portalShape = shape; }
    public ResourceKey<Level> getDestDim() { return destDimension; }
    public void setDestination(ResourceKey<Level> dimension, Vec3 destination, DQuaternion rotation, double scale) {
        this.destDimension = dimension; this.destination = destination; this.rotation = rotation; this.scale = scale;
    }
    public boolean getTeleportable() { return teleportable; }
    public void setTeleportable(boolean value) { teleportable = value; }
    public boolean isInteractable() { return interactable; }
    public void setInteractable(boolean value) { interactable = value; }
    public void setCrossPortalCollisionEnabled(boolean value) { crossPortalCollision = value; }
    public boolean isPortalValid() { return destDimension != null && width > 0 && height > 0 && !isRemoved(); }
}
