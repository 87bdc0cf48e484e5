/*
 * Picks one link sound from the link properties and plays it, with a cloud particle burst, at the
 * departure point and then at the player's current position. play reads the player's level and
 * position as the arrival, so it must run after the player has been moved.
 */
package net.priredor.rivencraft.book;

import net.priredor.rivencraft.registry.ModSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class LinkVisualEffects {

    private static final int PARTICLE_COUNT = 50;

    private LinkVisualEffects() {
    }

    public static SoundEvent sound(LinkProperties properties, boolean portal) {
        // Priority order: disarm beats portal, portal beats intra-linking, and the plain link
        // sound is the fallback.
        if (properties.has(LinkProperties.DISARM)) {
            return ModSounds.LINK_DISARM.get();
        }
        if (portal) {
            return ModSounds.LINK_PORTAL.get();
        }
        if (properties.has(LinkProperties.INTRA_LINKING)) {
            return ModSounds.LINK_INTRA.get();
        }
        return ModSounds.LINK.get();
    }

    public static void play(ServerLevel source, Vec3 departure, ServerPlayer player,
                            LinkProperties properties, boolean portal) {
        SoundEvent event = sound(properties, portal);
        burst(source, departure, event);
        burst(player.serverLevel(), player.position(), event);
    }

    private static void burst(ServerLevel level, Vec3 position, SoundEvent event) {
        // A null player sends the sound to every nearby listener, the linking player included.
        // Volume is 0.8, and the pitch is random in [0.9, 1.1).
        level.playSound(null, position.x, position.y, position.z, event, SoundSource.PLAYERS,
                0.8F, level.random.nextFloat() * 0.2F + 0.9F);
        // Fifty cloud particles spread 0.5 horizontally and 1.0 vertically, with a very small
        // speed of 0.005.
        level.sendParticles(ParticleTypes.CLOUD, position.x, position.y, position.z,
                PARTICLE_COUNT, 0.5D, 1.0D, 0.5D, 0.005D);
    }
}
