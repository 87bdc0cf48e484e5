// Host start: the class loader that defines game and mod classes after the mixin transformer has applied the mixins.
package host;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    /** Libraries and the JDK: loaded by the parent, never transformed. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
        "org.spongepowered.", "com.llamalad7.mixinextras.", "org.objectweb.asm.", "org.slf4j.", "com.google.", "io.netty.",
        "org.joml.", "org.lwjgl.", "net.neoforged.bus.", "org.apache.logging.", "org.junit.", "org.opentest4j.",
        "org.apiguardian.", "org.apache.maven.", "net.jodah.typetools."};

    private volatile IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("rivencraft-game", parent);
        this.transformer = transformer;
    }

    /** As the JVM's system class loader ({@code -Djava.system.class.loader=host.TransformingClassLoader}): mixin boots with
     *  the configs of the mods on the class path when the first game class is loaded, so tests and game share one copy. */
    public TransformingClassLoader(ClassLoader parent) { this(parent, null); }

    private static boolean parentFirst(String name) {
        if (name.startsWith("host.") && name.indexOf('.', 5) < 0) return true; // the host package itself
        for (String p : PARENT_FIRST) if (name.startsWith(p)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        IMixinTransformer t = transformer != null ? transformer : (transformer = MixinLauncher.adopt(this));
        byte[] bytes = HostMixinService.classBytes(name);
        if (t != null) bytes = t.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
