/*
 * Plays the link sound and a cloud of particles at both ends of a player's link: the departure
 * point in the source level and the player's current position. sound picks one event by priority:
 * disarm first, then portal, then intra-linking, then the plain link sound.
 */
package net.priredor.rivencraft.item;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class LinkVisualEffects {
    private LinkVisualEffects() {}

    public static SoundEvent sound(LinkProperties properties, boolean portal) {
        if (properties.has(LinkProperties.DISARM)) return Rivencraft.LINK_DISARM.get();
        if (portal) return Rivencraft.LINK_PORTAL.get();
        return properties.has(LinkProperties.INTRA_LINKING) ? Rivencraft.LINK_INTRA.get() : Rivencraft.LINK.get();
    }

    public static void play(ServerLevel source, Vec3 departure, ServerPlayer player,
            LinkProperties properties, boolean portal) {
        SoundEvent sound = sound(properties, portal);
        burst(source, departure, sound);
        // Reads the player's current level and position, so it must run after the player has been
        // moved.
        burst(player.level(), player.position(), sound);
    }

    private static void burst(ServerLevel level, Vec3 position, SoundEvent sound) {
        // Pitch varies randomly from 0.9 to 1.1 on each burst.
        level.playSound(null, position.x, position.y, position.z, sound, SoundSource.PLAYERS,
                0.8F, 0.9F + level.getRandom().nextFloat() * 0.2F);
        // Spawns 50 cloud particles spread 0.5 blocks horizontally and 1 block vertically, with
        // speed 0.005.
        level.sendParticles(ParticleTypes.CLOUD, position.x, position.y, position.z,
                50, 0.5D, 1.0D, 0.5D, 0.005D);
    }
}
