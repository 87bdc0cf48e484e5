// Stand-in for Minecraft's DimensionType: data-pack dimension settings (height, light, sky).
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.HolderCodecs;
import net.minecraft.world.timeline.Timeline;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, double coordinateScale, int minY, int height,
        int logicalHeight, float ambientLight, Skybox skybox, List<Holder<Timeline>> timelines) {
    public enum Skybox {
        NONE, OVERWORLD, END;
        public static final Codec<Skybox> CODEC = Codec.STRING.xmap(s -> valueOf(s.toUpperCase(Locale.ROOT)), s -> s.name().toLowerCase(Locale.ROOT));
    }

    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
            Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
            Codec.DOUBLE.optionalFieldOf("coordinate_scale", 1.0).forGetter(DimensionType::coordinateScale),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height),
            Codec.INT.optionalFieldOf("logical_height", 384).forGetter(DimensionType::logicalHeight),
            Codec.FLOAT.optionalFieldOf("ambient_light", 0F).forGetter(DimensionType::ambientLight),
            Skybox.CODEC.optionalFieldOf("skybox", Skybox.OVERWORLD).forGetter(DimensionType::skybox),
            HolderCodecs.list(Registries.TIMELINE).<List<Holder<Timeline>>>xmap(set -> set.stream().toList(), HolderSet::direct)
                    .optionalFieldOf("timelines", List.of()).forGetter(DimensionType::timelines)
    ).apply(i, DimensionType::new));

    /**
     * False for every type, the End included, where Minecraft holds a dragon fight.
     */
    public boolean hasEnderDragonFight() { return false; }
}
