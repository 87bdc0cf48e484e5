/*
 * Builds Immersive Portals view-only portals that show a linked destination inside the cells of a
 * crystal frame. activate clears earlier views for the receptacle, resolves a destination point,
 * then spawns two portals per surface, one facing each way. Every portal carries a tag built from
 * the receptacle position. remove and complete use that tag to find the portals again within 18
 * blocks. spawn turns each surface's cells into a mesh in the portal's normalized coordinates, and
 * cameraRotation aligns the surface's frame with the target's pitch and yaw.
 */
package net.priredor.rivencraft.compat;

import java.util.List;
import java.util.Optional;

import net.priredor.rivencraft.book.LinkTarget;
import net.priredor.rivencraft.book.LinkingService;
import net.priredor.rivencraft.portal.CrystalPortalNetwork;
import net.priredor.rivencraft.portal.CrystalPortalSurfaces;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.shape.SpecialFlatPortalShape;
import qouteall.q_misc_util.my_util.DQuaternion;
import qouteall.q_misc_util.my_util.Mesh2D;

public final class ImmersivePortalsCrystalView {
    private static final String PREFIX = "rivencraft:crystal:v2:";
    /**
     * Portals tagged with this prefix are still removed by remove, but complete does not count
     * them.
     */
    private static final String OLD_PREFIX = "rivencraft:crystal:";

    private ImmersivePortalsCrystalView() {
    }

    public static void activate(
        ServerLevel source,
        BlockPos receptacle,
        CrystalPortalNetwork.Plan plan,
        LinkTarget target,
        boolean requireFooting
    ) {
        // Clears views from any earlier activation before building new ones.
        remove(source, receptacle);
        ServerLevel destinationLevel = source.getServer().getLevel(target.location().dimension());
        // No portals are made when the destination dimension is not loaded or no destination point
        // resolves.
        if (destinationLevel == null) {
            return;
        }
        Optional<Vec3> destination = LinkingService.resolveDestination(
            destinationLevel,
            target.location().pos(),
            requireFooting
        );
        if (destination.isEmpty()) {
            return;
        }
        // Lifts the feet position by 1.62 blocks, a standing player's eye height, so the view is
        // seen from eye level.
        Vec3 destinationCamera = destination.get().add(0.0D, 1.62D, 0.0D);

        // Each surface gets a front portal and a back portal, so the view shows from both sides of
        // the frame.
        for (CrystalPortalSurfaces.Surface surface : CrystalPortalSurfaces.group(source, plan)) {
            spawn(source, receptacle, surface, surface.normal(), target, destinationCamera);
            spawn(
                source,
                receptacle,
                surface,
                surface.normal().getOpposite(),
                target,
                destinationCamera
            );
        }
    }

    public static void remove(ServerLevel source, BlockPos receptacle) {
        String tag = tag(receptacle);
        String oldTag = OLD_PREFIX + receptacle.asLong();
        // The 18-block margin around the receptacle limits how far from it a frame's portals can
        // be found.
        AABB searchArea = new AABB(receptacle).inflate(18.0D);
        for (Portal portal : source.getEntitiesOfClass(
            Portal.class,
            searchArea,
            entity -> entity.portalTag != null
                && (entity.portalTag.equals(tag) || entity.portalTag.equals(oldTag))
        )) {
            portal.discard();
        }
    }

    public static boolean complete(
        ServerLevel source,
        BlockPos receptacle,
        CrystalPortalNetwork.Plan plan,
        LinkTarget target
    ) {
        String tag = tag(receptacle);
        List<Portal> views = source.getEntitiesOfClass(
            Portal.class,
            new AABB(receptacle).inflate(18.0D),
            entity -> tag.equals(entity.portalTag)
        );
        // Two portals are expected per surface, so three surfaces need six tagged portals.
        int expected = CrystalPortalSurfaces.group(source, plan).size() * 2;
        // An empty surface group never counts as complete, even though zero portals would match
        // zero expected.
        return expected > 0
            && views.size() == expected
            && views.stream().allMatch(view -> target.location().dimension().equals(view.getDestDim()));
    }

    private static void spawn(
        ServerLevel source,
        BlockPos receptacle,
        CrystalPortalSurfaces.Surface surface,
        Direction normal,
        LinkTarget target,
        Vec3 destinationCamera
    ) {
        Portal portal = Portal.ENTITY_TYPE.create(source);
        if (portal == null) {
            return;
        }

        PortalAPI.setPortalOrthodoxShape(portal, normal, surface.bounds());
        // Moves the portal plane back 0.125 blocks, against the normal.
        portal.setOriginPos(portal.getOriginPos().add(Vec3.atLowerCornerOf(normal.getNormal()).scale(-0.125D)));

        Mesh2D mesh = new Mesh2D();
        // This is half of a one-block cell in the [-1, 1] coordinate range, where the portal's
        // full width spans 2 units.
        double cellWidth = 1.0D / portal.getWidth();
        double cellHeight = 1.0D / portal.getHeight();
        for (BlockPos cell : surface.cells()) {
            // Gives the center of the cell face on the side the normal points to.
            Vec3 cellCenter = Vec3.atCenterOf(cell)
                .add(Vec3.atLowerCornerOf(normal.getNormal()).scale(0.5D));
            Vec3 relative = cellCenter.subtract(portal.getOriginPos());
            // Projects onto the width axis and scales so the portal edges land at -1 and 1. With
            // width 3, a cell center 1 block from the origin gives u = 2/3 and a quad from 1/3 to
            // 1.
            double u = relative.dot(portal.getAxisW()) * 2.0D / portal.getWidth();
            double v = relative.dot(portal.getAxisH()) * 2.0D / portal.getHeight();
            mesh.addQuad(
                u - cellWidth,
                v - cellHeight,
                u + cellWidth,
                v + cellHeight
            );
        }
        portal.setPortalShape(new SpecialFlatPortalShape(mesh));
        PortalAPI.setPortalTransformation(
            portal,
            target.location().dimension(),
            destinationCamera,
            cameraRotation(normal, target),
            1.0D
        );
        // These are views only: entities cannot pass through them or interact with them.
        portal.setTeleportable(false);
        portal.setInteractable(false);
        // Uses the current-prefix tag so that remove and complete can find this portal.
        portal.portalTag = tag(receptacle);
        PortalAPI.spawnServerEntity(portal);
    }

    private static DQuaternion cameraRotation(Direction normal, LinkTarget target) {
        // The viewer looks into the surface, that is, against its normal.
        Vec3 sourceForward = Vec3.atLowerCornerOf(normal.getOpposite().getNormal());
        // Floor and ceiling surfaces use negative Z as up, because world up would be parallel to
        // forward for them.
        Vec3 sourceUp = normal.getAxis() == Direction.Axis.Y
            ? new Vec3(0.0D, 0.0D, -1.0D)
            : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 destinationForward = Vec3.directionFromRotation(target.pitch(), target.yaw());
        // Up is the direction 90 degrees higher in pitch than forward, at the same yaw.
        Vec3 destinationUp = Vec3.directionFromRotation(target.pitch() - 90.0F, target.yaw());
        DQuaternion source = DQuaternion.fromFacingVecs(sourceForward.cross(sourceUp), sourceUp);
        DQuaternion destination = DQuaternion.fromFacingVecs(
            destinationForward.cross(destinationUp),
            destinationUp
        );
        // Builds the rotation that takes the source frame to the destination frame: the
        // destination times the inverse of the source, normalized.
        return destination.hamiltonProduct(source.getConjugated()).getNormalized();
    }

    private static String tag(BlockPos receptacle) {
        return PREFIX + receptacle.asLong();
    }
}
