// Host start: boots sponge-mixin with the mod's configs and starts the game's main class through the transforming loader.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinLauncher {
    static volatile ClassLoader loader;

    private MixinLauncher() {}

    /** Boots mixin once per JVM and returns the loader that applies the mixins; later calls return the same loader. */
    public static synchronized ClassLoader start(List<String> mixinConfigs, boolean client) {
        if (loader != null) return loader;
        boot(mixinConfigs, client);
        loader = new TransformingClassLoader(HostMixinService.source(), HostMixinService.transformer);
        return loader;
    }

    private static boolean booting;

    /** For a transforming loader that is the JVM's system class loader: boots mixin (client side) with the configs the mods
     *  on the class path name, and makes that loader the game's. Null while mixin boots (what it loads then stays as is). */
    static synchronized IMixinTransformer adopt(TransformingClassLoader systemLoader) {
        if (booting) return null;
        if (loader == null) {
            booting = true;
            try { boot(modMixinConfigs(), true); } finally { booting = false; }
            loader = systemLoader;
        }
        return HostMixinService.transformer;
    }

    /** The mixin configs named by the [[mixins]] entries of every META-INF/neoforge.mods.toml on the class path. */
    public static List<String> modMixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(HostMixinService.source().getResources("META-INF/neoforge.mods.toml")))
                try (InputStream in = url.openStream()) {
                    String section = "";
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        line = line.strip();
                        if (line.startsWith("[")) section = line;
                        else if (section.equals("[[mixins]]") && line.startsWith("config"))
                            configs.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                    }
                }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    private static void boot(List<String> mixinConfigs, boolean client) {
        // named directly: sponge-mixin's own LaunchWrapper service fails hard if the service loader reaches it first
        System.setProperty("mixin.service", HostMixinService.class.getName());
        // mixin logs through log4j-api; without log4j-core it would complain before falling back to this logger
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? Side.CLIENT : Side.SERVER);
        mixinConfigs.forEach(Mixins::addConfiguration);
        com.llamalad7.mixinextras.MixinExtrasBootstrap.init();
        try { // sponge-mixin's launch agents do this; the phase change is not public
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, Phase.INIT);
            gotoPhase.invoke(null, Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move mixin to the DEFAULT phase", e);
        }
        if (HostMixinService.transformer == null) throw new IllegalStateException("mixin offered no transformer");
    }

    /** Applies the mixins and runs {@code mainClassName.main(args)} with its classes loaded through the transforming loader. */
    public static void launch(List<String> mixinConfigs, boolean client, String mainClassName, String[] args) throws Throwable {
        ClassLoader l = start(mixinConfigs, client);
        Thread.currentThread().setContextClassLoader(l);
        Method main = Class.forName(mainClassName, true, l).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
