package net.priredor.rivencraft.age;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributes;

import net.priredor.rivencraft.HostTest;
import org.junit.jupiter.api.Test;

/** Sky, light, weather and day cycle of ages created from the command line; a mixin's age-only effect. */
class AgeSkyTest extends HostTest {
    @Test
    void skyWeatherColourAndCycleProbesAfterTheirCreateCommands() {
        var weather = expect("rivencraft_port age create_weather storm 5 storm",
                "Weather probe rivencraft:age/storm mode=STORM raining=true thundering=true");
        assertTrue(weather.toString().contains("independent=true overworldRaining=false"), weather.toString());
        expect("rivencraft_port age create_sky ender 6 end dark flat", "type=rivencraft:age_dark_sky_end skybox=END skylight=true ambient=0.0");
        expect("rivencraft_port age create_cycle slow 7 double", "ageTicks=");
        // AgeColorAttributes: the age's authored sky colour replaces the default sky.
        expect("rivencraft_port age create_colors tinted 8 overworld", "sky=( 3.922E-1  1.961E-1  5.882E-1)");
        // AgeDayTimeline: in a single-body age the moon follows the one body (default moon angle is 180).
        expect("rivencraft_port age create_body single 9 sun zenith", "sunAngle=0.0 moonAngle=0.0 skyLight=15.0");
        expect("rivencraft_port age cycle_probe slow", "saved=PortDayCycle[authored=true, period=2.0");
        // AgeDayTimeline: the day timeline runs on the age's clock, so a setting-phase age has its sun at 90
        // degrees while the overworld's own clock, near tick 0 (dawn), puts its sun at 270.
        expect("rivencraft_port age create_phase dusk 12 full setting clockwise", "sunAngle=90.0 moonAngle=270.0");
        assertEquals(270F, session.server().overworld().environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, BlockPos.ZERO), 1F);
    }

    @Test
    void brightAgeRawBrightnessComesFromTheAmbientLightMixin() {
        expect("rivencraft_port age create_lighting bright 10 bright flat", "type=rivencraft:age_bright skylight=true ambient=1.0 undergroundBrightness=15");
        // The same covered block in an age of normal lighting stays dark: the raise is age-only.
        expect("rivencraft_port age create_lighting plain 11 normal flat", "undergroundBrightness=0");
    }
}
