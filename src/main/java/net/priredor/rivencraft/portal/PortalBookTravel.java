/*
 * Works out where a descriptive or linking book sends an entity and moves it there. Players are
 * handed to the book's own travel code, which sends back a failure text or awards progress. Any
 * other entity is checked here step by step: the disarm rule, the resolved destination, the target
 * level, the travel rules, the vertical range, the world border and room at arrival. Only then is
 * it teleported. After arrival, the code builds a platform, disarms, resets the fall, starts the
 * cooldown and plays sounds at both ends.
 */
package net.priredor.rivencraft.portal;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.age.PortAgeTravel;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkDisarmService;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.LinkVisualEffects;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.priredor.rivencraft.item.PortLinkDestinations;
import net.priredor.rivencraft.network.PortBookNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class PortalBookTravel {
    private PortalBookTravel() {
    }

    /**
     * The dimension id comes from the age id on a descriptive book, or from the stored target of
     * any other book that carries one. The result is true only when the server has a level for
     * that id, so a book with neither value gives false.
     */
    public static boolean available(ServerLevel source, ItemStack book) {
        Identifier id = book.is(Rivencraft.DESCRIPTIVE_BOOK.get())
                ? book.get(Rivencraft.AGE_BOOK_ID.get())
                : book.has(Rivencraft.LINK_BOOK_TARGET.get())
                ? book.get(Rivencraft.LINK_BOOK_TARGET.get()).dimension() : null;
        return id != null && source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id)) != null;
    }

    /**
     * Returns null when no place can be found. A descriptive book lands on the block centre from
     * the age landing rule: a landing at (10, 64, -3) becomes (10.5, 64, -2.5). A linking book
     * needs a valid stored target whose level exists, and the exact spot comes from the
     * destination resolver. Any other item gives null.
     */
    public static LinkBookTarget destination(ServerLevel source,
                                             ItemStack book,
                                             BlockPos departure,
                                             float yaw,
                                             float pitch) {
        // Books without link properties use NONE, so the later property checks still have a value
        // to test.
        var properties = book.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE);
        if (book.is(Rivencraft.DESCRIPTIVE_BOOK.get())) {
            Identifier id = book.get(Rivencraft.AGE_BOOK_ID.get());
            ServerLevel level = id == null ? null : source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (level == null) {
                return null;
            }

            BlockPos landing = PortAgeTravel.resolveLanding(level, source, departure, properties.forDescriptiveBook());
            return landing == null ? null : new LinkBookTarget(id, landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5, yaw, pitch);
        }
        if (!book.is(Rivencraft.LINKING_BOOK.get())) {
            return null;
        }

        var target = book.get(Rivencraft.LINK_BOOK_TARGET.get());
        if (target == null || !target.valid()) {
            return null;
        }

        ServerLevel level = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, target.dimension()));
        return level == null ? null : PortLinkDestinations.resolve(source, level, departure, target, properties);
    }

    public static void travel(Entity entity, ServerLevel source, ItemStack book) {
        // The player branch ends here. The linking path shows a returned failure text as an
        // overlay, and awards age travel progress only when no failure came back.
        if (entity instanceof ServerPlayer player) {
            if (book.is(Rivencraft.DESCRIPTIVE_BOOK.get())) {
                PortBookNetworking.travelDescriptive(player, book, null, true);
            } else {
                String failure = LinkingBookItem.travel(player, book, true);
                if (failure != null) {
                    player.sendOverlayMessage(Component.literal(failure));
                } else {
                    ProgressionAdvancements.awardAgeTravel(player);
                }
            }
            return;
        }

        var properties = book.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE);
        // The disarm rule is checked before any destination work, so a refused entity causes no
        // lookups.
        if (properties.has(LinkProperties.DISARM) && !LinkDisarmService.mayTravel(entity)) {
            return;
        }

        boolean descriptive = book.is(Rivencraft.DESCRIPTIVE_BOOK.get());
        LinkBookTarget destination = destination(source, book, entity.blockPosition(), entity.getYRot(), entity.getXRot());
        if (destination == null || !destination.valid()) {
            return;
        }

        ServerLevel target = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, destination.dimension()));
        // && binds tighter than ||, so the property travel rule, given whether the target is the
        // same level, applies only to linking books.
        if (target == null || !entity.canTeleport(source, target) || !descriptive && !properties.allowsTravel(target == source)) {
            return;
        }

        // The feet block rounds the destination down. Travel is refused below the minimum Y, when
        // the top of the box would reach the maximum Y, or outside the border. With height 1.8 and
        // a maximum of 100, feet at 98 pass (99.8) but feet at 99 fail (100.8).
        BlockPos feet = BlockPos.containing(destination.x(), destination.y(), destination.z());
        if (feet.getY() < target.getMinY()
                || entity.getBbHeight() + feet.getY() >= target.getMaxY()
                || !target.getWorldBorder().isWithinBounds(feet)) {
            return;
        }

        Vec3 arrival = new Vec3(destination.x(), destination.y(), destination.z());
        // Fetching the chunk first makes the collision test below run against the arrival area's
        // actual blocks.
        target.getChunkAt(feet);
        // The entity's own box is shifted by the offset to the arrival point, so this tests the
        // exact space it would fill there.
        if (!target.noCollision(entity, entity.getBoundingBox().move(arrival.subtract(entity.position())))) {
            return;
        }

        Vec3 incoming = entity.getDeltaMovement();
        // Without the momentum property the entity arrives at rest.
        Vec3 velocity = Vec3.ZERO;
        // Link property 4 keeps horizontal speed, turns it along the arrival yaw and adds 0.2
        // upward. For example, incoming (3, 0, 4) at yaw 0 becomes (0, 0.2, 5).
        if (properties.has(LinkProperties.MAINTAIN_MOMENTUM)) {
            double speed = Math.hypot(incoming.x, incoming.z);
            double yaw = Math.toRadians(destination.yaw());
            velocity = new Vec3(-speed * Math.sin(yaw), incoming.y + 0.2, speed * Math.cos(yaw));
        }

        // The position is captured before teleporting because teleport moves the entity. The
        // disarm step and the departure sound both need the old spot.
        Vec3 departure = entity.position();
        // Teleport can return a different entity instance, or null on failure, so every later step
        // uses the returned entity.
        Entity arrived = entity.teleport(new TeleportTransition(
                target,
                arrival,
                velocity,
                destination.yaw(),
                destination.pitch(),
                TeleportTransition.PLACE_PORTAL_TICKET
        ));
        if (arrived == null) {
            return;
        }

        // Only linking books get a generated arrival platform.
        if (!descriptive) {
            PortLinkDestinations.generatePlatform(target, arrival, properties);
        }
        if (properties.has(LinkProperties.DISARM)) {
            LinkDisarmService.disarmAt(arrived, source, departure);
        }
        arrived.resetFallDistance();
        // Stamps the current server tick so the arriving entity is held off from traveling again
        // at once.
        PortalTravelCooldown.mark(arrived, source.getServer().getTickCount());
        SoundEvent sound = LinkVisualEffects.sound(properties, true);
        source.playSound(null, departure.x, departure.y, departure.z, sound, SoundSource.BLOCKS, 0.8f, 1.0f);
        target.playSound(null, arrival.x, arrival.y, arrival.z, sound, SoundSource.BLOCKS, 0.8f, 1.0f);
    }
}
