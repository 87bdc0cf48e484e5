// Stand-in for FML's @EventBusSubscriber: the loader registers the class's static @SubscribeEvent methods;
// events implementing IModBusEvent go to the mod bus, the rest to NeoForge.EVENT_BUS.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which to register; both by default. */
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    /** The owning mod id; empty means the mod whose classes contain it. */
    String modid() default "";
}
