// Host start: loads the data packs on the class path (every data/<namespace>/<kind>/<path>.json) into the server: dynamic
// registry entries (dimension types, structure sets, placed features), tags, recipes, advancements and loot tables.
package host.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.dimension.DimensionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataPacks {
    static final Logger LOG = LoggerFactory.getLogger("DataPacks");
    private static final Set<RegistryAccess> FILLED = Collections.newSetFromMap(new WeakHashMap<>());

    private DataPacks() {}

    /** Loads everything; call once the registries are filled and before the levels are created. */
    public static void load(MinecraftServer server) {
        Map<String, List<JsonElement>> files = scan();
        RegistryAccess access = server.registryAccess();
        loadRegistries(access, files);
        bindTags(access, files);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        CraftingRecipes.registerSerializers();
        RecipeManager recipes = server.recipeManager != null ? server.recipeManager : (server.recipeManager = new RecipeManager());
        entries(files, "recipe").forEach((id, json) -> read("recipe", id, () -> {
            Identifier type = Identifier.parse(json.getAsJsonObject().get("type").getAsString());
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getValue(type);
            if (serializer == null) throw new IllegalArgumentException("unknown recipe type " + type);
            Recipe<?> recipe = serializer.codec().codec().parse(ops, json).getOrThrow();
            recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
        }));
        // Vanilla's shaped recipe matches only the trimmed grid. Sliding the pattern over every
        // offset, as done here, gives the same answer.
        entries(files, "advancement").forEach((id, json) -> read("advancement", id, () ->
                server.getAdvancements().add(new AdvancementHolder(id, Advancement.fromJson(json.getAsJsonObject())))));
        Map<Identifier, Loot.Table> tables = new LinkedHashMap<>();
        entries(files, "loot_table").forEach((id, json) -> read("loot table", id, () -> tables.put(id, Loot.Table.parse(json.getAsJsonObject()))));
        Loot.install(tables);
        LOG.info("Loaded data packs: {} recipes, {} advancements, {} loot tables", recipes.getRecipes().size(),
                server.getAdvancements().getAllAdvancements().size(), tables.size());
    }

    /**
     * Registers the dynamic registry entries of the data files (dimension types, structure sets, placed features) that the
     * registries do not hold yet. load calls it; a start that needs them earlier (e.g. for its level stems) may call it first.
     */
    public static void loadRegistries(RegistryAccess access) { loadRegistries(access, scan()); }

    private static void loadRegistries(RegistryAccess access, Map<String, List<JsonElement>> files) {
        if (!FILLED.add(access)) return;
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        // Only these three dynamic registries are filled from data files. Files in other registry
        // folders are read only as tags or not at all.
        fill(access, files, Registries.DIMENSION_TYPE, json -> DimensionType.DIRECT_CODEC.parse(ops, json).getOrThrow());
        fill(access, files, Registries.STRUCTURE_SET, json -> Worldgen.structureSet(json.getAsJsonObject(), access));
        fill(access, files, Registries.PLACED_FEATURE, json -> Worldgen.placedFeature(json.getAsJsonObject()));
    }

    private static <T> void fill(RegistryAccess access, Map<String, List<JsonElement>> files, ResourceKey<? extends Registry<T>> key,
            Function<JsonElement, T> decode) {
        Map<Identifier, JsonElement> found = entries(files, dir(key));
        if (found.isEmpty()) return;
        Optional<Registry<T>> registry = access.lookup(key);
        if (registry.isEmpty() || !(registry.get() instanceof WritableRegistry<T> writable)) {
            LOG.warn("No writable registry {} for {} data files", key.identifier(), found.size());
            return;
        }
        found.forEach((id, json) -> {
            ResourceKey<T> entry = ResourceKey.create(key, id);
            // An entry already in the registry beats the data file here. Vanilla builds these
            // registries from the packs, so there the last pack's file wins.
            if (writable.containsKey(entry)) LOG.debug("{} {} is already registered; data file skipped", key.identifier(), id);
            else read(dir(key), id, () -> writable.register(entry, decode.apply(json)));
        });
    }

    /** Binds the tag files (data/<ns>/tags/<registry dir>/...) of every built-in and dynamic registry that has some. */
    private static void bindTags(RegistryAccess access, Map<String, List<JsonElement>> files) {
        Map<Identifier, Registry<?>> registries = new LinkedHashMap<>();
        BuiltInRegistries.REGISTRY.forEach(r -> registries.put(r.key().identifier(), r));
        access.registries().forEach(e -> registries.put(e.key().identifier(), e.value()));
        registries.values().forEach(r -> bindTags(r, files));
    }

    private static <T> void bindTags(Registry<T> registry, Map<String, List<JsonElement>> files) {
        Map<Identifier, List<JsonElement>> sources = new LinkedHashMap<>();
        String prefix = "tags/" + dir(registry.key()) + "/";
        for (var file : files.entrySet()) {
            int slash = file.getKey().indexOf('/');
            String rest = file.getKey().substring(slash + 1);
            if (rest.startsWith(prefix))
                sources.put(Identifier.fromNamespaceAndPath(file.getKey().substring(0, slash), rest.substring(prefix.length())), file.getValue());
        }
        if (sources.isEmpty()) return;
        if (!(registry instanceof WritableRegistry<T> writable)) { LOG.warn("Tags for read-only registry {} skipped", registry.key()); return; }
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (Identifier id : sources.keySet()) tags.put(TagKey.create(registry.key(), id), resolveTag(registry, id, sources, new HashSet<>()));
        writable.bindTags(tags);
    }

    /** A tag's members: the files' values in pack order (a file with "replace": true drops what came before), nested tags expanded. */
    private static <T> List<Holder<T>> resolveTag(Registry<T> registry, Identifier id, Map<Identifier, List<JsonElement>> sources, Set<Identifier> seen) {
        List<Holder<T>> out = new ArrayList<>();
        if (!seen.add(id)) throw new IllegalStateException("Tag cycle at " + id);
        for (JsonElement file : sources.getOrDefault(id, List.of())) {
            var json = file.getAsJsonObject();
            if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
            for (JsonElement value : json.getAsJsonArray("values")) {
                String name = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required") || value.getAsJsonObject().get("required").getAsBoolean();
                List<Holder<T>> members;
                if (name.startsWith("#")) {
                    Identifier nested = Identifier.parse(name.substring(1));
                    members = sources.containsKey(nested) ? resolveTag(registry, nested, sources, seen) : List.of();
                    // Vanilla fails the whole tag when a required nested tag is missing. Here the
                    // tag loads without it and only a warning is logged.
                    if (!sources.containsKey(nested) && required) LOG.warn("Tag {} of {}: unknown tag {}", id, registry.key().identifier(), name);
                } else {
                    members = registry.get(Identifier.parse(name)).<List<Holder<T>>>map(List::of).orElse(List.of());
                    // The stand-in's vanilla registries are reduced, so a missing element is skipped rather than failing the tag.
                    if (members.isEmpty() && required) LOG.debug("Tag {} of {}: no element {}", id, registry.key().identifier(), name);
                }
                for (Holder<T> h : members) if (!out.contains(h)) out.add(h);
            }
        }
        seen.remove(id);
        return out;
    }

    /** The folder of a registry's files: its path for minecraft registries, else namespace/path. */
    static String dir(ResourceKey<?> registry) {
        Identifier id = registry.identifier();
        return id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? id.getPath() : id.getNamespace() + "/" + id.getPath();
    }

    /** The files of one kind, by id (the last pack wins). */
    private static Map<Identifier, JsonElement> entries(Map<String, List<JsonElement>> files, String kind) {
        Map<Identifier, JsonElement> out = new LinkedHashMap<>();
        files.forEach((path, jsons) -> {
            int slash = path.indexOf('/');
            if (path.startsWith(kind + "/", slash + 1))
                out.put(Identifier.fromNamespaceAndPath(path.substring(0, slash), path.substring(slash + kind.length() + 2)), jsons.getLast());
        });
        return out;
    }

    private static void read(String kind, Identifier id, Runnable action) {
        try { action.run(); } catch (RuntimeException e) { LOG.error("Couldn't load {} {}: {}", kind, id, e.getMessage()); }
    }

    /** Every data/**.json on the class path, keyed "namespace/kind/path" without .json, one JSON per pack that has it. */
    static Map<String, List<JsonElement>> scan() {
        Map<String, List<JsonElement>> files = new TreeMap<>();
        ClassLoader loader = Optional.ofNullable(Thread.currentThread().getContextClassLoader()).orElse(DataPacks.class.getClassLoader());
        try {
            // Pack order is the order in which the class loader lists the data roots. Vanilla
            // orders packs by selection and uses pack.mcmeta; neither applies here.
            for (URL root : Collections.list(loader.getResources("data"))) {
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (var entry : Collections.list(jar.entries()))
                        if (entry.getName().startsWith("data/") && entry.getName().endsWith(".json"))
                            try (InputStream in = jar.getInputStream(entry)) { add(files, entry.getName().substring(5), in); }
                } else {
                    Path dir = Path.of(root.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        for (Path p : walk.filter(p -> p.toString().endsWith(".json")).toList())
                            try (InputStream in = Files.newInputStream(p)) { add(files, dir.relativize(p).toString().replace('\\', '/'), in); }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    private static void add(Map<String, List<JsonElement>> files, String path, InputStream in) throws IOException {
        JsonElement json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        files.computeIfAbsent(path.substring(0, path.length() - 5), k -> new ArrayList<>()).add(json);
    }
}
