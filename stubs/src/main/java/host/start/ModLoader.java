// Host start: loads the mods on the class path as FML does (neoforge.mods.toml, the @Mod class, the @EventBusSubscriber
// classes) and posts the mod-bus registration events, the client's included (this host is an integrated client).
package host.start;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import mezz.jei.api.IModPlugin;
import mezz.jei.library.RecordingJei;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.MiscNetworking;
import qouteall.q_misc_util.dimension.DimensionIntId;
import sereneseasons.config.SeasonsConfig;
import sereneseasons.init.ModConfig;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    /** A loaded mod: its id, mod bus, container and the constructed @Mod instance. */
    public record LoadedMod(String modId, IEventBus bus, ModContainer container, Object instance) {}

    private static List<LoadedMod> mods;
    /** The client payload handlers the mods registered (filled once, at the register phase). */
    static RegisterClientPayloadHandlersEvent clientPayloads;
    /** The @JeiPlugin classes found in the mods (JEI's own discovery). */
    private static final List<String> jeiPlugins = new ArrayList<>();
    private static final java.util.Map<Class<?>, Event> clientRegistrations = new java.util.HashMap<>();

    private ModLoader() {}

    /** Loads every mod once per JVM and fires the register phase; later calls return the same mods. */
    public static synchronized List<LoadedMod> load() {
        if (mods != null) return mods;
        ModList.get().add("minecraft");
        ModList.get().add("neoforge");
        // optional mods whose stand-ins should report loaded, e.g. -Dhost.mods=jei,terrablender
        for (String id : System.getProperty("host.mods", "").split(",")) if (!id.isBlank()) ModList.get().add(id.strip());
        List<LoadedMod> loaded = new ArrayList<>();
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            GameData.bootstrapVanilla(loader);
            for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                List<String> ids = modIds(toml);
                ids.forEach(ModList.get()::add);
                List<String> modClasses = new ArrayList<>(), subscribers = new ArrayList<>();
                for (String name : classNames(toml)) {
                    String annotations = annotations(loader, name);
                    if (annotations.contains("Lnet/neoforged/fml/common/Mod;")) modClasses.add(name);
                    if (annotations.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) subscribers.add(name);
                    if (annotations.contains("Lmezz/jei/api/JeiPlugin;")) jeiPlugins.add(name);
                }
                for (String name : modClasses) {
                    Class<?> type = Class.forName(name, true, loader);
                    String id = type.getAnnotation(Mod.class).value();
                    if (!ids.contains(id)) throw new IllegalStateException("@Mod " + id + " is not in " + toml);
                    IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
                    ModContainer container = new ModContainer(id, bus);
                    loaded.add(new LoadedMod(id, bus, container, construct(type, bus, container)));
                }
                for (String name : subscribers) attach(Class.forName(name, true, loader), loaded, ids.getFirst());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load mod classes", e);
        }
        registerPhase(loaded);
        startOptionalMods();
        try { GameData.loadLanguage(loader); } catch (IOException e) { throw new UncheckedIOException(e); }
        return mods = List.copyOf(loaded);
    }

    private static List<String> modIds(URL toml) throws IOException {
        List<String> ids = new ArrayList<>();
        String section = "";
        try (InputStream in = toml.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.strip();
                if (line.startsWith("[")) section = line;
                else if (section.equals("[[mods]]") && line.matches("modId\\s*=.*"))
                    ids.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
            }
        }
        return ids;
    }

    /** The classes of the mod file (directory or jar) that holds this mods.toml. */
    private static List<String> classNames(URL toml) throws IOException {
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false); // a jar of our own, so closing it leaves the class loader's alone
            try (JarFile jar = connection.getJarFile()) {
                return jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class")).map(ModLoader::className).toList();
            }
        }
        Path root;
        try { root = Path.of(toml.toURI()).getParent().getParent(); } catch (java.net.URISyntaxException e) { throw new IOException(e); }
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(p -> root.relativize(p).toString().replace('\\', '/')).filter(n -> n.endsWith(".class")).map(ModLoader::className).toList();
        }
    }

    private static String className(String path) { return path.substring(0, path.length() - 6).replace('/', '.'); }

    /** The descriptors of a class's runtime annotations, read from its bytes without loading it. */
    private static String annotations(ClassLoader loader, String name) throws IOException {
        StringBuilder found = new StringBuilder();
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return "";
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    found.append(descriptor);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
        return found.toString();
    }

    /** Builds the @Mod class with what its constructor asks for (mod bus, container, dist). */
    private static Object construct(Class<?> type, IEventBus bus, ModContainer container) throws ReflectiveOperationException {
        Constructor<?> ctor = type.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes()).map(p -> p == IEventBus.class ? bus : p == ModContainer.class ? container
                : p == Dist.class ? Dist.CLIENT : null).toArray();
        ctor.setAccessible(true);
        try {
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("constructing mod " + type.getName() + " failed", e.getCause());
        }
    }

    /** Registers the static @SubscribeEvent methods of a subscriber: mod-bus events on the owning mod's bus, the rest on the game bus. */
    private static void attach(Class<?> type, List<LoadedMod> loaded, String defaultModId) {
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (!Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) return; // integrated client: both sides run
        String modId = subscriber.modid().isEmpty() ? defaultModId : subscriber.modid();
        IEventBus modBus = loaded.stream().filter(m -> m.modId().equals(modId)).findFirst().orElseThrow().bus();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1)
                throw new IllegalStateException("@SubscribeEvent " + method + " must be static with one event parameter");
            Class<? extends Event> event = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            listen(IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS, subscribe, event, e -> {
                try {
                    method.invoke(null, e);
                } catch (InvocationTargetException x) {
                    if (x.getCause() instanceof RuntimeException r) throw r;
                    if (x.getCause() instanceof Error err) throw err;
                    throw new IllegalStateException(x.getCause());
                } catch (IllegalAccessException x) {
                    throw new IllegalStateException(x);
                }
            });
        }
    }

    private static <T extends Event> void listen(IEventBus bus, SubscribeEvent subscribe, Class<T> type, Consumer<Event> handler) {
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), type, handler::accept);
    }

    /** What the optional mods reported loaded do at their own start, where the mod relies on it: Serene Seasons loads
     *  its config, Immersive Portals registers its portal entity and its dimension-id sync (the client keeps the ids it is sent). */
    private static void startOptionalMods() {
        if (ModList.get().isLoaded("sereneseasons") && ModConfig.seasons == null) ModConfig.seasons = new SeasonsConfig();
        if (ModList.get().isLoaded("immersive_portals_reborn")) {
            ResourceKey<EntityType<?>> portal = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("immersive_portals", "portal"));
            Portal.ENTITY_TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, portal, EntityType.Builder.<Portal>of(Portal::new, MobCategory.MISC).build(portal));
            new PayloadRegistrar("imm_ptl").playToClient(MiscNetworking.DimIdSyncPacket.TYPE, MiscNetworking.DimIdSyncPacket.STREAM_CODEC);
            clientPayloads.register(MiscNetworking.DimIdSyncPacket.TYPE, (payload, context) -> DimensionIntId.acceptClient(payload.dimensions()));
        }
    }

    /** JEI's start once the client has joined a world: its plugins found in the mods, built and run through their hooks. */
    static RecordingJei startJei() throws ReflectiveOperationException {
        List<IModPlugin> plugins = new ArrayList<>();
        for (String name : jeiPlugins) plugins.add((IModPlugin) Class.forName(name, true, ModLoader.class.getClassLoader()).getDeclaredConstructor().newInstance());
        return RecordingJei.load(plugins);
    }

    private static <E extends Event> E keep(E event) { clientRegistrations.put(event.getClass(), event); return event; }

    /** What the client registered at the register phase (the event of that type, as the mod left it; with several mods, the last mod's). */
    public static <E extends Event> E clientRegistration(Class<E> type) { return type.cast(clientRegistrations.get(type)); }

    /** The register phase: registries, payload types, then the client's registrations. */
    private static void registerPhase(List<LoadedMod> loaded) {
        for (LoadedMod mod : loaded) RegisterEvent.postAll(mod.bus());
        clientPayloads = new RegisterClientPayloadHandlersEvent();
        Minecraft client = Minecraft.getInstance();
        if (client.resourceManager == null) client.resourceManager = ResourceManager.classpath("assets");
        for (LoadedMod mod : loaded) {
            IEventBus bus = mod.bus();
            bus.post(new RegisterPayloadHandlersEvent());
            bus.post(clientPayloads);
            keep(bus.post(new RegisterMenuScreensEvent()));
            keep(bus.post(new RegisterColorHandlersEvent.BlockTintSources()));
            keep(bus.post(new RegisterSpecialModelRendererEvent()));
            keep(bus.post(new RegisterRenderPipelinesEvent()));
            // the client's first resource load: renderers are built and reload listeners run
            var renderers = keep(bus.post(new EntityRenderersEvent.RegisterRenderers()));
            renderers.entityRenderers().values().forEach(p -> p.create(new EntityRendererProvider.Context(new ItemModelResolver(), client.font)));
            renderers.blockEntityRenderers().values().forEach(p -> p.create(new BlockEntityRendererProvider.Context(new ItemModelResolver(), client.font)));
            keep(bus.post(new AddClientReloadListenersEvent())).listeners().values().forEach(l -> l.onResourceManagerReload(client.resourceManager));
        }
    }
}
