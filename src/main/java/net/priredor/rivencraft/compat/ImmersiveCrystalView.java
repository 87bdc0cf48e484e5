/*
 * Builds, spawns and checks view-only portal entities that show a link book's destination on each
 * surface of a crystal group. refresh works out the wanted views, compares them with tagged
 * portals found near the owner, and rebuilds the whole set when they differ. Each tag encodes
 * owner, facing, surface cell shape, target and flags, so any change to these produces a mismatch
 * and a rebuild. Portals are found only by tag prefix inside an 18-block-inflated box around the
 * owner; no other state is kept.
 */
package net.priredor.rivencraft.compat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.portal.CrystalPortalNetwork;
import net.priredor.rivencraft.portal.CrystalPortalSurfaces;
import net.priredor.rivencraft.portal.PortalBookTravel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.shape.SpecialFlatPortalShape;
import qouteall.q_misc_util.my_util.DQuaternion;
import qouteall.q_misc_util.my_util.Mesh2D;

final class ImmersiveCrystalView {
    /**
     * Portals whose tag starts with this prefix plus the owner's packed position belong to that
     * owner.
     */
    private static final String PREFIX = "rivencraft:crystal:mc263:v1:";
    /**
     * preserveFacing is filled from the descriptive-book flag and selects the identity rotation in
     * spawn.
     */
    private record View(CrystalPortalSurfaces.Surface surface, Direction normal,
                        LinkBookTarget target, boolean preserveFacing, boolean relative, String tag) {}

    static boolean refresh(ServerLevel source, BlockPos owner, CrystalPortalNetwork.Plan plan, ItemStack book) {
        List<View> wanted = views(source, owner, plan, book);
        // An empty list means no valid destination, so stale views are cleared and the group
        // reports not live.
        if (wanted.isEmpty()) {
            remove(source, owner);
            return false;
        }
        // Partial or stale sets are replaced wholesale rather than patched.
        if (!complete(source, owner, wanted)) {
            remove(source, owner);
            for (View view : wanted) spawn(source, view);
        }
        // Checks again after spawning, so a portal that could not be created or came up invalid
        // makes the result false.
        return complete(source, owner, wanted);
    }

    private static List<View> views(ServerLevel source, BlockPos owner, CrystalPortalNetwork.Plan plan, ItemStack book) {
        List<View> views = new ArrayList<>();
        boolean descriptive = book.is(Rivencraft.DESCRIPTIVE_BOOK.get());
        boolean relative = book.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE)
                .has(LinkProperties.RELATIVE_LINK);
        // Without the relative property one destination is resolved from the owner and shared;
        // with it, each surface resolves its own from its centre.
        LinkBookTarget shared = relative ? null : PortalBookTravel.destination(source, book, owner, 0.0F, 0.0F);
        if (!relative && (shared == null || !shared.valid())) return List.of();
        for (CrystalPortalSurfaces.Surface surface : CrystalPortalSurfaces.group(source, plan)) {
            LinkBookTarget target = relative
                    ? PortalBookTravel.destination(source, book, BlockPos.containing(surface.bounds().getCenter()), 0.0F, 0.0F)
                    : shared;
            // A single invalid surface target voids views for the whole group.
            if (target == null || !target.valid()) return List.of();
            // Sorting the packed cell positions before hashing gives the same number for the same
            // cell set in any order.
            int shape = surface.cells().stream().mapToLong(BlockPos::asLong).sorted().boxed().toList().hashCode();
            // Two portals per surface, one facing each way; for a surface with normal NORTH the
            // tags contain "north" and "south".
            for (Direction normal : List.of(surface.normal(), surface.normal().getOpposite())) {
                String tag = ownerTag(owner) + normal.getSerializedName() + ":" + shape + ":" + target
                        + ":" + descriptive + ":" + relative;
                views.add(new View(surface, normal, target, descriptive, relative, tag));
            }
        }
        return List.copyOf(views);
    }

    static void remove(ServerLevel source, BlockPos owner) {
        for (Portal portal : existing(source, owner)) portal.discard();
    }

    private static List<Portal> existing(ServerLevel source, BlockPos owner) {
        String prefix = ownerTag(owner);
        // Portals outside the owner's block inflated by 18 are not found, so they are neither
        // counted nor discarded.
        return source.getEntitiesOfClass(Portal.class, new AABB(owner).inflate(18.0),
                entity -> entity.portalTag != null && entity.portalTag.startsWith(prefix));
    }

    private static boolean complete(ServerLevel source, BlockPos owner, List<View> wanted) {
        List<Portal> existing = existing(source, owner);
        // A count mismatch means missing or extra portals; duplicates among equal counts are
        // caught by tags.add below.
        if (existing.size() != wanted.size()) return false;
        HashSet<String> tags = new HashSet<>();
        for (Portal view : existing) {
            // A portal that is teleportable, interactable or invalid counts as a mismatch and
            // forces a respawn.
            if (view.getTeleportable() || view.isInteractable() || !view.isPortalValid() || !tags.add(view.portalTag)) return false;
        }
        return tags.equals(wanted.stream().map(View::tag).collect(Collectors.toSet()));
    }

    private static void spawn(ServerLevel source, View view) {
        Portal portal = Portal.ENTITY_TYPE.create(source, EntitySpawnReason.TRIGGERED);
        if (portal == null) return;
        CrystalPortalSurfaces.Surface surface = view.surface();
        Direction normal = view.normal();
        LinkBookTarget target = view.target();
        PortalAPI.setPortalOrthodoxShape(portal, normal, surface.bounds());
        // The origin is pulled 0.125 block against the normal.
        portal.setOriginPos(portal.getOriginPos().add(normal.getUnitVec3().scale(-0.125)));
        Mesh2D mesh = new Mesh2D();
        // The portal spans 2 units in normalized coordinates, so one block is 2/width and half a
        // block is 1/width; width 3 gives halfU 1/3.
        double halfU = 1.0 / portal.getWidth();
        double halfV = 1.0 / portal.getHeight();
        for (BlockPos cell : surface.cells()) {
            // Each cell's face centre is its block centre moved half a block along the normal.
            Vec3 face = Vec3.atCenterOf(cell).add(normal.getUnitVec3().scale(0.5));
            Vec3 offset = face.subtract(portal.getOriginPos());
            // Projecting onto the axes and scaling by 2/width maps the portal edges to -1..1; with
            // width 3, a face 1 block along W from the origin gives u 0.667 and a quad from 0.333
            // to 1.0.
            double u = 2.0 * offset.dot(portal.getAxisW()) / portal.getWidth();
            double v = 2.0 * offset.dot(portal.getAxisH()) / portal.getHeight();
            mesh.addQuad(u - halfU, v - halfV, u + halfU, v + halfV);
        }
        portal.setPortalShape(new SpecialFlatPortalShape(mesh));
        // Descriptive books keep an unrotated view; others turn the view to the target's pitch and
        // yaw.
        DQuaternion rotation = view.preserveFacing()
                ? DQuaternion.identity
                : cameraRotation(normal, target);
        // 1.62 is added as eye height at the destination and matched at the anchor below.
        Vec3 eye = new Vec3(target.x(), target.y() + 1.62, target.z());
        Vec3 anchor = surface.bounds().getCenter();
        // Wall surfaces anchor at their bottom edge plus eye height; floor or ceiling surfaces at
        // their centre raised by eye height.
        anchor = normal.getAxis().isHorizontal()
                ? new Vec3(anchor.x, surface.bounds().minY + 1.62, anchor.z)
                : anchor.add(0.0, 1.62, 0.0);
        // Chosen so the anchor point, after rotation about the origin, lands on the destination
        // eye position.
        Vec3 destination = eye.subtract(rotation.rotate(anchor.subtract(portal.getOriginPos())));
        PortalAPI.setPortalTransformation(portal,
                ResourceKey.create(Registries.DIMENSION, target.dimension()),
                destination, rotation, 1.0);
        // The portal only shows the destination: no travel, interaction or cross-portal collision.
        portal.setTeleportable(false);
        portal.setInteractable(false);
        portal.setCrossPortalCollisionEnabled(false);
        portal.portalTag = view.tag();
        PortalAPI.spawnServerEntity(portal);
    }

    private static DQuaternion cameraRotation(Direction normal, LinkBookTarget target) {
        // The source camera looks into the surface; its up is world up, or negative Z when the
        // surface lies on the Y axis.
        Vec3 sourceLook = normal.getOpposite().getUnitVec3();
        Vec3 sourceUp = normal.getAxis() == Direction.Axis.Y ? new Vec3(0, 0, -1) : new Vec3(0, 1, 0);
        Vec3 destinationLook = Vec3.directionFromRotation(target.pitch(), target.yaw());
        Vec3 destinationUp = Vec3.directionFromRotation(target.pitch() - 90.0F, target.yaw());
        DQuaternion from = DQuaternion.fromFacingVecs(sourceLook.cross(sourceUp), sourceUp);
        DQuaternion to = DQuaternion.fromFacingVecs(destinationLook.cross(destinationUp), destinationUp);
        // to times the conjugate of from maps the source camera frame onto the destination frame.
        return to.hamiltonProduct(from.getConjugated()).getNormalized();
    }

    private static String ownerTag(BlockPos owner) {
        return PREFIX + owner.asLong() + ":";
    }

    private ImmersiveCrystalView() {
    }
}
