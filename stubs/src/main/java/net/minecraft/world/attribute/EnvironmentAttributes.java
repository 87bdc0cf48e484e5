// Stand-in for Minecraft's EnvironmentAttributes: the attributes the mod reads or layers.
package net.minecraft.world.attribute;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("sky_color", new Vector3f(0.47F, 0.65F, 1.0F));
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("fog_color", new Vector3f(0.75F, 0.85F, 1.0F));
    public static final EnvironmentAttribute<Vector3fc> AMBIENT_LIGHT_COLOR = new EnvironmentAttribute<>("ambient_light_color", new Vector3f(1.0F, 1.0F, 1.0F));
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0F);
    public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("moon_angle", 180.0F);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>("sky_light_level", 15.0F);
    private EnvironmentAttributes() {}
}
