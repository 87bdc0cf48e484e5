/*
 * Implements the linking book item and the server-side link journey. travel reads the book's
 * target and link properties and returns a message at the first check that fails. It then resolves
 * relative destinations, checks that the spot is in bounds and unobstructed, and teleports. After
 * a move it hands off to applySuccessfulLink for effects, momentum and disarming. A null return
 * means the player moved, and any other return is the failure text. The destinationName methods
 * and the tooltip turn a dimension id into a display name, preferring a saved age name or the
 * book's stored name over vanilla dimension labels.
 */
package net.priredor.rivencraft.item;

import java.util.Set;
import java.util.function.Consumer;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.age.AgeCatalogSync;
import net.priredor.rivencraft.age.RuntimeAgeBackend;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LinkingBookItem extends Item {
    public LinkingBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Books carrying a target component get the enchantment glint; otherwise the base item
        // decides.
        return stack.has(Rivencraft.LINK_BOOK_TARGET.get()) || super.isFoil(stack);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.SUCCESS;
    }

    public static String travel(ServerPlayer player, ItemStack book) {
        // Non-portal overload; the portal flag is only passed on to applySuccessfulLink and its
        // visual effects.
        return travel(player, book, false);
    }

    public static String travel(ServerPlayer player, ItemStack book, boolean portal) {
        LinkBookTarget destination = book.get(Rivencraft.LINK_BOOK_TARGET.get());
        LinkProperties properties =
                book.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE);
        if (destination == null) return "Unbound Linking Book (26.3 port preview)";
        if (!destination.valid()) return "Invalid Linking Book destination";
        // This first allowsTravel test uses the book's written dimension and runs before the level
        // lookup. The later test repeats it with the resolved level, to cover travel that leaves
        // the current dimension.
        if (player.level().dimension().identifier().equals(destination.dimension())
                && !properties.allowsTravel(true)) {
            return "Same-dimension linking requires an Intra-Linking page";
        }
        ServerLevel target = player.level().getServer()
                .getLevel(ResourceKey.create(Registries.DIMENSION, destination.dimension()));
        if (target == null) return "Destination dimension is unavailable: " + destination.dimension();
        // Travel is refused while AgeCatalogSync.ready reports false for this player and
        // destination dimension.
        if (!AgeCatalogSync.ready(player, destination.dimension()))
            return "Destination catalog not acknowledged by client";
        if (!properties.allowsTravel(target == player.level()))
            return "Intra-Linking Only cannot travel between dimensions";
        // Resolution comes after the dimension checks because a relative link needs both levels.
        // The result is validated again because it replaces the written target.
        destination = PortLinkDestinations.resolve(player.level(), target, player.blockPosition(),
                destination, properties);
        if (!destination.valid()) return "Invalid relative destination";
        BlockPos feet = BlockPos.containing(destination.x(), destination.y(), destination.z());
        // Both the feet block and the block above it must lie inside the vertical range. With min
        // Y -64 and max Y 320, feet at 319 fail because 320 is not below max.
        if (feet.getY() < target.getMinY() || feet.getY() + 1 >= target.getMaxY()
                || !target.getWorldBorder().isWithinBounds(feet)) {
            return "Destination is outside the world bounds";
        }
        // Forces the chunk at the feet to load before the collision test reads blocks there.
        target.getChunkAt(feet);
        // The player's current box is shifted by the offset to the destination, so the test covers
        // the exact space the player will occupy on arrival.
        if (!target.noCollision(player, player.getBoundingBox()
                .move(destination.x() - player.getX(), destination.y() - player.getY(),
                        destination.z() - player.getZ()))) {
            return "Linked destination is obstructed";
        }
        // Level, position and velocity are captured before teleporting, because teleportTo changes
        // all three. The effects, momentum and disarm steps need the pre-link values.
        ServerLevel source = player.level();
        Vec3 departure = player.position();
        Vec3 incoming = player.getDeltaMovement();
        boolean moved = player.teleportTo(target, destination.x(), destination.y(),
                destination.z(), Set.of(), destination.yaw(), destination.pitch(), true);
        if (moved) {
            // The platform is placed under the player's actual position after the move, not under
            // the requested coordinates.
            PortLinkDestinations.generatePlatform(target, player.position(), properties);
            applySuccessfulLink(player, properties, source, departure, incoming,
                    destination.yaw(), portal);
        }
        return moved ? null : "Teleportation failed";
    }

    public static void applySuccessfulLink(
            ServerPlayer player, LinkProperties properties, ServerLevel source,
            Vec3 departure, Vec3 incoming, float destinationYaw) {
        applySuccessfulLink(player, properties, source, departure, incoming, destinationYaw, false);
    }

    public static void applySuccessfulLink(
            ServerPlayer player, LinkProperties properties, ServerLevel source,
            Vec3 departure, Vec3 incoming, float destinationYaw, boolean portal) {
        // Effects play in the source level at the departure point, before velocity is changed.
        LinkVisualEffects.play(source, departure, player, properties, portal);
        // Flag 4 carries horizontal speed over, turned to face the destination yaw
        if (properties.has(LinkProperties.MAINTAIN_MOMENTUM)) {
            // Worked example: incoming (3, y, 4) gives speed 5. At yaw 0 that becomes (0, y + 0.2,
            // 5). The vertical speed is kept and raised by 0.2.
            double speed = Math.hypot(incoming.x, incoming.z);
            double yaw = Math.toRadians(destinationYaw);
            player.setDeltaMovement(
                    -speed * Math.sin(yaw),
                    incoming.y + 0.2D,
                    speed * Math.cos(yaw));
        } else {
            // Without the momentum flag the player arrives at rest.
            player.setDeltaMovement(Vec3.ZERO);
        }
        // Flag 1 disarms at the departure point
        if (properties.has(LinkProperties.DISARM)) {
            // Disarming happens in the source level at the departure point, not where the player
            // arrived.
            LinkDisarmService.disarmAt(player, source, departure);
        }
    }

    public static String destinationName(ServerLevel level) {
        Identifier id = level.dimension().identifier();
        // Saved age names win. The fallback covers the three vanilla dimensions and otherwise
        // shows the raw id, so an unnamed custom dimension reads as namespace:path.
        return RuntimeAgeBackend.savedAgeName(level.getServer(), id).orElseGet(() -> {
            if (id.equals(Level.OVERWORLD.identifier())) return "Overworld";
            if (id.equals(Level.NETHER.identifier())) return "The Nether";
            if (id.equals(Level.END.identifier())) return "The End";
            return id.toString();
        });
    }

    public static Component destinationName(ItemStack book, LinkBookTarget target) {
        String name = book.get(Rivencraft.LINK_DESTINATION_NAME.get());
        // A stored name that is blank, such as only spaces, is ignored and the dimension label is
        // used instead.
        if (name != null && !name.isBlank()) return Component.literal(name);
        Identifier id = target.dimension();
        if (id.equals(Level.OVERWORLD.identifier()))
            return Component.translatable("dimension.minecraft.overworld");
        if (id.equals(Level.NETHER.identifier()))
            return Component.translatable("dimension.minecraft.the_nether");
        if (id.equals(Level.END.identifier()))
            return Component.translatable("dimension.minecraft.the_end");
        // Unlike the ServerLevel overload, this one has no saved-age lookup and returns
        // translatable names for vanilla dimensions.
        return Component.literal(id.toString());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        LinkBookTarget target = stack.get(Rivencraft.LINK_BOOK_TARGET.get());
        if (target == null) {
            tooltip.accept(Component.literal("Unbound (26.3 port preview)"));
        } else {
            // Coordinates are floored to block positions, so an x of -3.5 shows as -4.
            BlockPos pos = BlockPos.containing(target.x(), target.y(), target.z());
            tooltip.accept(Component.translatable("item.rivencraft.linking_book.destination",
                    destinationName(stack, target).getString(), pos.getX(), pos.getY(), pos.getZ()));
        }
        LinkProperties properties =
                stack.getOrDefault(Rivencraft.LINK_PROPERTIES.get(), LinkProperties.NONE);
        // Link properties are listed for bound and unbound books alike; a stack without them falls
        // back to NONE.
        properties.appendTooltip(tooltip);
    }
}
