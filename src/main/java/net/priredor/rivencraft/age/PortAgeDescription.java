/*
 * Carries an Age's terrain, biome distribution, lighting and weather choices as enum constants.
 * They are sent over the network by constant name and kept on the client in a map keyed by
 * dimension id, which updateClient replaces whole with an immutable copy.
 */
package net.priredor.rivencraft.age;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record PortAgeDescription(PortAgeTerrain terrain, PortBiomePlan.Distribution distribution, PortLighting lighting, PortWeatherMode weather) {
    /**
     * Names are read back with valueOf, which throws on a name the receiving enum lacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortAgeDescription> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.map(PortAgeTerrain::valueOf, Enum::name), PortAgeDescription::terrain,
                    ByteBufCodecs.STRING_UTF8.map(PortBiomePlan.Distribution::valueOf, Enum::name), PortAgeDescription::distribution,
                    ByteBufCodecs.STRING_UTF8.map(PortLighting::valueOf, Enum::name), PortAgeDescription::lighting,
                    ByteBufCodecs.STRING_UTF8.map(PortWeatherMode::valueOf, Enum::name), PortAgeDescription::weather,
                    PortAgeDescription::new);
    private static volatile Map<Identifier, PortAgeDescription> clientDescriptions = Map.of();

    public static void updateClient(Map<Identifier, PortAgeDescription> descriptions) {
        clientDescriptions = Map.copyOf(descriptions);
    }

    public static PortAgeDescription forClient(Identifier id) {
        // Returns null for an id the last update did not include.
        return clientDescriptions.get(id);
    }
}
