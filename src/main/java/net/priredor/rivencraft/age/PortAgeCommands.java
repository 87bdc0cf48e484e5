/*
 * Defines an operator-only Brigadier tree under the root literal rivencraft_port that builds
 * runtime Ages as test fixtures and then inspects them. Most create handlers follow the same path:
 * they assemble a list of rivencraft page identifiers such as terrain/flat or celestial/sun, run
 * deterministic self-checks on the compilers for those pages, pass the compiled plans to
 * RuntimeAgeBackend.create, and often end by calling the matching probe. Probe handlers find the
 * dimension through ageId, which maps the name argument to rivencraft:age/<name>, and then report
 * or verify live level state. Self-check failures are thrown as IllegalArgumentException or
 * IllegalStateException, and most handlers catch them and turn them into a failure message with
 * result 0. The chain of createAge overloads fills in defaults for any plan a caller leaves out.
 */
package net.priredor.rivencraft.age;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import com.google.gson.JsonParser;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.function.Function;
import java.util.stream.Stream;
import net.priredor.rivencraft.writing.PortAuthoredTerrainSelection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockInstance;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.priredor.rivencraft.writing.PortMaterialCompletion;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.network.connection.ConnectionType;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import java.util.Collections;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.priredor.rivencraft.PortConfig;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/** Development commands for the runtime Age prototype. */
public final class PortAgeCommands {
    /**
     * Registers every subcommand beneath a single root literal, so the permission check on the
     * root covers all of them. Handlers return 1, or a count, when they succeed and 0 when they
     * report a failure themselves. An exception a handler does not catch is left for the
     * dispatcher to deal with.
     */
    public static void register(RegisterCommandsEvent event) {
        // Commands.LEVEL_ADMINS is the requirement on the root, so a source below that level
        // cannot reach any child node. Child nodes add no further permission checks.
        event.getDispatcher().register(Commands.literal("rivencraft_port").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.literal("recipe_discovery_probe")
                    .executes(context -> {
                        // Runs against the overworld instead of an Age, which is why this branch
                        // has no name argument. If the probe throws, the success line below is
                        // never sent.
                        PortProgressionProbe.recipeDiscovery(context.getSource().getServer().overworld());
                        context.getSource().sendSuccess(
                            () -> Component.literal("Recipe discovery checks passed for all six crafting unlocks"), false);
                        return 1;
                    }))
                .then(Commands.literal("compat")
                    .executes(context -> {
                        // Builds a single line of id=true or id=false pairs, one pair for each
                        // hard-coded optional mod id, using ModList to see whether that mod is
                        // loaded.
                        StringBuilder mods = new StringBuilder("Optional mods: ");
                        for (String id : new String[]{"jei", "terrablender", "biomesoplenty", "sereneseasons", "glitchcore", "ruins",
                            "create", "ponder", "immersive_portals_core", "seamlessportals", "immersive_portals_reborn"}) {
                            // Writes a separator only when the builder has grown past its fixed
                            // prefix. On the first pass the length equals the prefix length, so no
                            // leading comma appears. On every later pass the prefix has been
                            // exceeded, so each following id gets one.
                            if (mods.length() > "Optional mods: ".length()) {
                                mods.append(", ");
                            }
                            mods.append(id).append('=').append(ModList.get().isLoaded(id));
                        }
                        context.getSource().sendSuccess(() -> Component.literal(mods.toString()), false);
                        // The TreeMap keeps namespaces in sorted order for output. merge with
                        // Integer::sum counts biome ids per namespace, so two minecraft ids and
                        // one id from another namespace print as two entries, minecraft=2 and that
                        // namespace with 1.
                        Map<String, Integer> biomeCounts = new TreeMap<>();
                        // listElementIds walks every key in the biome registry as the server
                        // currently holds it, so biomes added by loaded mods show up under their
                        // own namespaces.
                        context.getSource().getServer().registryAccess()
                            .lookupOrThrow(Registries.BIOME)
                            .listElementIds().forEach(key -> biomeCounts.merge(key.identifier().getNamespace(), 1, Integer::sum));
                        context.getSource().sendSuccess(
                            () -> Component.literal("Registered biomes by namespace: " + biomeCounts), false);
                        return 1;
                    }))
                .then(Commands.literal("link")
                    .then(Commands.literal("book")
                        .executes(context -> {
                            // getPlayerOrException fails the command when the source is not a
                            // player, for example the console, because the book has to go into a
                            // player inventory.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ItemStack book = new ItemStack(Rivencraft.LINKING_BOOK.get());
                            // LinkBookTarget.at captures where the player is right now. The book
                            // stores that target as a component, and its custom name shows the
                            // target's dimension.
                            LinkBookTarget target = LinkBookTarget.at(player);
                            book.set(Rivencraft.LINK_BOOK_TARGET.get(), target);
                            book.set(DataComponents.CUSTOM_NAME,
                                Component.literal("Link to " + target.dimension()));
                            // Inventory.add returns false when the stack cannot be fully inserted.
                            // In that case the book is dropped at the player, so a full inventory
                            // never loses the item.
                            if (!player.getInventory().add(book)) {
                                player.drop(book, false, Prediction.SERVER_ONLY);
                            }
                            context.getSource().sendSuccess(() -> Component.literal("Granted Linking Book bound to "
                                + target.dimension() + " at " + player.blockPosition()), false);
                            return 1;
                        })))
                .then(Commands.literal("age")
                    .then(Commands.literal("create_drop_conversion_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Creates a void-terrain Age with no biome plan, then lets the
                                    // probe class set up its fixture in that level. The success
                                    // text says only that drop sources are queued, because the
                                    // check happens in the separate drop_conversion_probe command.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    PortBookDropConversionProbe.create(level);
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Drop sources queued; run drop_conversion_probe after server tasks complete"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("drop_conversion_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                // Every probe branch looks up an Age that already exists. getLevel
                                // returns null when that dimension is not loaded.
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                // This branch throws instead of calling sendFailure, so a missing
                                // Age ends as an unhandled exception and not as a result of 0.
                                if (level == null) {
                                    throw new IllegalArgumentException("Age not loaded");
                                }
                                // Checks what the earlier fixture command produced. Run it only
                                // after the server has processed the tasks that create queued.
                                PortBookDropConversionProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Universal book drop conversion/ownership checks passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_book_stand_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Builds a Book Stand fixture in a fresh void Age. The success
                                    // line is sent only if PortBookStandProbe.create returns
                                    // without throwing.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    // Its persistence half is checked later by book_stand_probe,
                                    // which can be run after an unload or reload of the same name.
                                    PortBookStandProbe.create(level);
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Book Stand conversion/ownership/source checks passed"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("book_stand_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                if (level == null) {
                                    throw new IllegalArgumentException("Age not loaded");
                                }
                                PortBookStandProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal("Book Stand persistence passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_writing_desk_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Same fixture pattern: a fresh void Age with this seed and
                                    // name, then the Writing Desk probe builds its state in that
                                    // level.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    PortWritingDeskProbe.create(level);
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Writing Desk transaction/removal checks passed"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("progression_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                // The progression probe needs a loaded Age. Like the other probes,
                                // it resolves the name through the rivencraft:age/ prefix.
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                // Throws on a missing Age instead of returning 0, matching the
                                // other fixture-probe branches.
                                if (level == null) throw new IllegalArgumentException("Age not loaded");
                                // PortProgressionProbe.run receives the Age level, whereas
                                // recipe_discovery_probe uses the overworld.
                                PortProgressionProbe.run(level);
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Progression data/action checks passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("writing_desk_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                if (level == null) {
                                    throw new IllegalArgumentException("Age not loaded");
                                }
                                PortWritingDeskProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal("Writing Desk persistence passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_collection_extras_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Creates the collection-extras fixture in a new void Age.
                                    // collection_extras_probe verifies it later under the same
                                    // name.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    PortCollectionExtrasProbe.create(level);
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Portfolio/Sealed Notebook checks passed"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("collection_extras_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                if (level == null) throw new IllegalArgumentException("Age not loaded");
                                PortCollectionExtrasProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Portfolio/Sealed Notebook persistence passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_binder_collection_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Creates the binder-collection fixture in a fresh void Age.
                                    // The success line is reached only if the fixture's own checks
                                    // return normally.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    PortBinderCollectionProbe.create(level);
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Binder collection transaction/assembly checks passed"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("binder_collection_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                if (level == null) throw new IllegalArgumentException("Age not loaded");
                                PortBinderCollectionProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Binder collection persistence passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_notebook_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Creates the notebook fixture. Its stored contents are read
                                    // back later by notebook_probe.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    PortNotebookProbe.create(level);
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Notebook menu/codec checks passed"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("notebook_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                if (level == null) {
                                    throw new IllegalArgumentException("Age not loaded");
                                }
                                PortNotebookProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal("Notebook chest persistence passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_dropped_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Dropped-book fixture in a new void Age. Ownership and codec
                                    // checks run inside PortDroppedBookProbe.create.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    PortDroppedBookProbe.create(level);
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Dropped book ownership/codec checks passed"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("dropped_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                if (level == null) {
                                    throw new IllegalArgumentException("Age not loaded");
                                }
                                // Loads chunk (0, 0) before verification, so whatever the fixture
                                // left in that chunk is in memory when the probe reads it.
                                level.getChunk(0, 0);
                                PortDroppedBookProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Dropped book persistence checks passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_return_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(PortAgeCommands::createReturnFixture))))
                    .then(Commands.literal("return_link_status")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::returnLinkStatus)))
                    .then(Commands.literal("create_platform")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(PortAgeCommands::createPlatform))))
                    .then(Commands.literal("platform_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probePlatform)))
                    .then(Commands.literal("create_accelerated")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("pages", IntegerArgumentType.integer(0, 256))
                                    .executes(PortAgeCommands::createAccelerated)))))
                    .then(Commands.literal("acceleration")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::acceleration)))
                    .then(Commands.literal("create_auto_terrain")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("page", IdentifierArgument.id())
                                    .executes(PortAgeCommands::createAutomaticTerrain)))))
                    .then(Commands.literal("create_biome_surface")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .then(Commands.argument("biome", IdentifierArgument.id())
                                        .executes(PortAgeCommands::createBiomeSurface))))))
                    .then(Commands.literal("material_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> probeBiomeMaterials(context, 0, 0))
                            .then(Commands.argument("chunk_x", IntegerArgumentType.integer())
                                .then(Commands.argument("chunk_z", IntegerArgumentType.integer())
                                    .executes(context -> probeBiomeMaterials(context,
                                        IntegerArgumentType.getInteger(context, "chunk_x"),
                                        IntegerArgumentType.getInteger(context, "chunk_z")))))))
                    .then(Commands.literal("create_random_structures")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .then(Commands.argument("biome", IdentifierArgument.id())
                                        .executes(PortAgeCommands::createRandomStructures))))))
                    .then(Commands.literal("create_random_features")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .executes(PortAgeCommands::createRandomFeatures)))))
                    .then(Commands.literal("create_implied_material")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .then(Commands.argument("material", IdentifierArgument.id())
                                        .executes(PortAgeCommands::createImpliedMaterial))))))
                    .then(Commands.literal("feature_plan")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeFeaturePlan)))
                    .then(Commands.literal("create_completed_biomes")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .then(Commands.argument("distribution", StringArgumentType.word())
                                        .executes(context -> createCompletedBiomes(context, null))
                                        .then(Commands.argument("structure", IdentifierArgument.id())
                                            .executes(context -> createCompletedBiomes(context,
                                                IdentifierArgument.getId(context, "structure")))))))))
                    .then(Commands.literal("biome_pool")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeBiomePool)))
                    .then(Commands.literal("create_completed_sky")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createCompletedSky(context, null))
                                .then(Commands.argument("sky", StringArgumentType.word())
                                    .executes(context -> createCompletedSky(context,
                                        StringArgumentType.getString(context, "sky")))))))
                    .then(Commands.literal("create_random_celestials")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(PortAgeCommands::createRandomCelestialsAge))))
                    .then(Commands.literal("create_eclipse")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("mode", StringArgumentType.word())
                                    .executes(PortAgeCommands::createEclipseAge)
                                    .then(Commands.argument("sky", StringArgumentType.word())
                                        .executes(context -> createEclipseAge(context,
                                            StringArgumentType.getString(context, "sky"))))))))
                    .then(Commands.literal("create_celestials")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(PortAgeCommands::createMultiBodyAge))))
                    .then(Commands.literal("create_body")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                            .then(Commands.argument("body", StringArgumentType.word())
                            .then(Commands.argument("phase", StringArgumentType.word())
                                .executes(PortAgeCommands::createBodyAge))))))
                    .then(Commands.literal("create_celestial_color")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("phase", StringArgumentType.word())
                                    .then(Commands.argument("color", StringArgumentType.word())
                                        .then(Commands.argument("number", IntegerArgumentType.integer(0, 24))
                                            .executes(PortAgeCommands::createCelestialColorAge)))))))
                    .then(Commands.literal("create_size")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("size", StringArgumentType.word())
                                    .executes(context -> createSizeAge(context, -1))
                                    .then(Commands.argument("number", IntegerArgumentType.integer(0, 24))
                                        .executes(context -> createSizeAge(context,
                                            IntegerArgumentType.getInteger(context, "number"))))))))
                    .then(Commands.literal("create_angle")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("bearing", StringArgumentType.word())
                                    .executes(context -> createAngleAge(context, -1))
                                    .then(Commands.argument("number", IntegerArgumentType.integer(0, 24))
                                        .executes(context -> createAngleAge(context,
                                            IntegerArgumentType.getInteger(context, "number"))))))))
                    .then(Commands.literal("create_phase")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("length", StringArgumentType.word())
                                    .then(Commands.argument("phase", StringArgumentType.word())
                                        .then(Commands.argument("direction", StringArgumentType.word())
                                            .executes(context -> createPhaseAge(context, -1))
                                            .then(Commands.argument("number", IntegerArgumentType.integer(0, 24))
                                                .executes(context -> createPhaseAge(context,
                                                    IntegerArgumentType.getInteger(context, "number"))))))))))
                    .then(Commands.literal("create_cycle")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("length", StringArgumentType.word())
                                    .executes(context -> createDayCycleAge(context, -1))
                                    .then(Commands.argument("number", IntegerArgumentType.integer(0, 24))
                                        .executes(context -> createDayCycleAge(context,
                                            IntegerArgumentType.getInteger(context, "number"))))))))
                    .then(Commands.literal("cycle_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeDayCycle)))
                    .then(Commands.literal("create_colors")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("sky", StringArgumentType.word())
                                    .executes(PortAgeCommands::createColorAge)))))
                    .then(Commands.literal("color_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeColors)))
                    .then(Commands.literal("create_sky")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("sky", StringArgumentType.word())
                                    .then(Commands.argument("lighting", StringArgumentType.word())
                                        .then(Commands.argument("terrain", StringArgumentType.word())
                                            .executes(PortAgeCommands::createSkyAge)))))))
                    .then(Commands.literal("sky_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeSky)))
                    .then(Commands.literal("environment_probe")
                        .then(Commands.argument("seed", LongArgumentType.longArg())
                            .then(Commands.argument("terrain", StringArgumentType.word())
                                .executes(PortAgeCommands::probeEnvironment))))
                    .then(Commands.literal("create_lighting")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("mode", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(PortLighting.values())
                                        .map(mode -> mode.name().toLowerCase(Locale.ROOT)), builder))
                                    .then(Commands.argument("terrain", StringArgumentType.word())
                                        .executes(PortAgeCommands::createLightingAge))))))
                    .then(Commands.literal("lighting_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeLighting)))
                    .then(Commands.literal("surface_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                    .executes(PortAgeCommands::probeSurface)))))
                    .then(Commands.literal("create_weather")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("mode", StringArgumentType.word())
                                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(Arrays.stream(PortWeatherMode.values())
                                        .map(mode -> mode.name().toLowerCase(Locale.ROOT)), builder))
                                    .executes(PortAgeCommands::createWeatherAge)))))
                    .then(Commands.literal("weather_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeWeather)))
                    .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.STANDARD))
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .executes(context -> {
                                        // The terrain word is upper-cased with Locale.ROOT and
                                        // passed to Enum.valueOf, so "cave" maps to CAVE. Any name
                                        // that is not a constant throws IllegalArgumentException,
                                        // which is caught here.
                                        final PortAgeTerrain terrain;
                                        try {
                                            terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain")
                                                .toUpperCase(Locale.ROOT));
                                        } catch (IllegalArgumentException exception) {
                                            // The message lists the accepted names, and the
                                            // handler returns 0 without creating anything.
                                            context.getSource().sendFailure(Component.literal(
                                                "Unknown terrain; use standard, amplified, island, cave, flat, or void"));
                                            return 0;
                                        }
                                        return createAge(context, terrain);
                                    })))))
                    .then(Commands.literal("create_multi")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .executes(context -> {
                                        // Parses the terrain the same way as create, but only
                                        // three terrains pass the check that follows.
                                        final PortAgeTerrain terrain;
                                        try {
                                            terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain")
                                                .toUpperCase(Locale.ROOT));
                                        } catch (IllegalArgumentException exception) {
                                            context.getSource().sendFailure(Component.literal("Unknown terrain; use cave, flat, or void"));
                                            return 0;
                                        }
                                        // The multi-biome fixture accepts only CAVE, FLAT or VOID.
                                        // A name that parses but is not one of these is rejected
                                        // separately, with its own message.
                                        if (terrain != PortAgeTerrain.CAVE && terrain != PortAgeTerrain.FLAT
                                                && terrain != PortAgeTerrain.VOID) {
                                            context.getSource().sendFailure(Component.literal(
                                                "Multi-biome probe supports cave, flat, or void only"));
                                            return 0;
                                        }
                                        // Builds a TILED plan of two biomes. CAVE gets lush_caves
                                        // and dripstone_caves, and FLAT or VOID get plains and
                                        // forest.
                                        return createAge(context, terrain, new PortBiomePlan(PortBiomePlan.Distribution.TILED,
                                            terrain == PortAgeTerrain.CAVE
                                                ? List.of(Identifier.withDefaultNamespace("lush_caves"),
                                                    Identifier.withDefaultNamespace("dripstone_caves"))
                                                : List.of(Identifier.withDefaultNamespace("plains"),
                                                    Identifier.withDefaultNamespace("forest"))));
                                    })))))
                    .then(Commands.literal("create_random")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Every random decision comes from this one seed. Terrain and
                                    // biomes are chosen first, because the environment and the
                                    // feature picks both depend on the chosen terrain.
                                    long seed = LongArgumentType.getLong(context, "seed");
                                    PortRandomAgeSelection.Selection selected = PortRandomAgeSelection.select(
                                        context.getSource().getServer(), seed);
                                    // Passing an empty page list means nothing was authored, so
                                    // weather, lighting and sky are all completed from the seed
                                    // and the terrain.
                                    PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(
                                        List.of(), seed, selected.terrain());
                                    // The day cycle is resolved with no pages, using the current
                                    // native overworld tick count as its origin, which anchors the
                                    // Age's clock to the time it is created.
                                    PortDayCycle cycle = PortDayCycle.resolve(List.of(), seed,
                                        PortDayCycle.nativeTicks(context.getSource().getServer().overworld()));
                                    // The feature selection gets the selected biomes so it can
                                    // choose picks that suit them. It returns rocks, dungeons,
                                    // lakes and terrain features together.
                                    PortRandomFeatureSelection.Selection features = PortRandomFeatureSelection.select(
                                        context.getSource().getServer(), seed, selected.terrain(), selected.biomes());
                                    // Vegetation is always null for random Ages. createAge returns
                                    // 0 when the backend refuses, and in that case the plan
                                    // summary below is skipped.
                                    int created = createAge(context, selected.terrain(), selected.biomes(),
                                        features.rocks(), null, features.dungeons(), features.lakes(), features.terrain(),
                                        environment, cycle, PortAgeColors.resolve(List.of(), seed));
                                    if (created != 0) {
                                        context.getSource().sendSuccess(() -> Component.literal(
                                            "Random Age plan: terrain=" + selected.terrain()
                                                + " biomes=" + selected.biomes()
                                                + " environment=" + environment), false);
                                    }
                                    return created;
                                }))))
                    .then(Commands.literal("create_rocks")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.FLAT, null,
                                    new PortRockPlan(Identifier.withDefaultNamespace("gold_block")))))))
                    .then(Commands.literal("create_rocks_multi")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.FLAT, null,
                                    fourGoldRocks(LongArgumentType.getLong(context, "seed")))))))
                    .then(Commands.literal("create_rocks_random")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.FLAT, null,
                                    PortAuthoredWriting.rockPlan(List.of(Identifier.fromNamespaceAndPath(
                                        "rivencraft", "feature/rocks")), LongArgumentType.getLong(context, "seed")))))))
                    .then(Commands.literal("create_vegetation")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.FLAT, null, null, testVegetation())))))
                    .then(Commands.literal("create_dungeons")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.STANDARD, null, null, null, testDungeons()))
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .executes(PortAgeCommands::createDungeonTerrain)))))
                    .then(Commands.literal("create_lakes")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.STANDARD, null, null, null, 0,
                                    testLakes(LongArgumentType.getLong(context, "seed"), false))))))
                    .then(Commands.literal("create_lakes_random")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> createAge(context, PortAgeTerrain.STANDARD, null, null, null, 0,
                                    testLakes(LongArgumentType.getLong(context, "seed"), true))))))
                    .then(Commands.literal("create_islands")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .executes(context -> createIslandAge(context, false))))))
                    .then(Commands.literal("create_islands_random")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .executes(context -> createIslandAge(context, true))))))
                    .then(Commands.literal("list")
                        .executes(context -> {
                            // savedAges maps each saved Age id to a Long. The command result is
                            // the map's size, so callers can read the count from the return value.
                            Map<Identifier, Long> ages = RuntimeAgeBackend.savedAges(context.getSource().getServer());
                            context.getSource().sendSuccess(
                                () -> Component.literal("Saved prototype Ages: " + ages), false);
                            return ages.size();
                        }))
                    .then(Commands.literal("retire")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                // Builds the same rivencraft:age/<name> id that ageId produces,
                                // but inline.
                                String name = StringArgumentType.getString(context, "name");
                                Identifier id = Identifier.fromNamespaceAndPath("rivencraft", "age/" + name);
                                try {
                                    // The backend signals refusal with IllegalArgumentException or
                                    // IllegalStateException. The exception message is passed
                                    // straight to the source, and the command returns 0.
                                    RuntimeAgeBackend.retire(context.getSource().getServer(), id);
                                } catch (IllegalArgumentException | IllegalStateException exception) {
                                    context.getSource().sendFailure(Component.literal(exception.getMessage()));
                                    return 0;
                                }
                                // The final true broadcasts the retirement to operators, unlike
                                // the probes, which reply only to the caller.
                                context.getSource().sendSuccess(
                                    () -> Component.literal("Retired " + id + "; exact Age data archived"), true);
                                return 1;
                            })))
                    .then(Commands.literal("unload")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                // Unload, reload and reseed all map the name through ageId and
                                // report backend refusals the same way retire does.
                                Identifier id = ageId(context);
                                try {
                                    RuntimeAgeBackend.unload(context.getSource().getServer(), id);
                                } catch (IllegalArgumentException | IllegalStateException exception) {
                                    context.getSource().sendFailure(Component.literal(exception.getMessage()));
                                    return 0;
                                }
                                context.getSource().sendSuccess(() -> Component.literal("Unloaded " + id), true);
                                return 1;
                            })))
                    .then(Commands.literal("reload")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                Identifier id = ageId(context);
                                try {
                                    RuntimeAgeBackend.reload(context.getSource().getServer(), id);
                                } catch (IllegalArgumentException | IllegalStateException exception) {
                                    context.getSource().sendFailure(Component.literal(exception.getMessage()));
                                    return 0;
                                }
                                context.getSource().sendSuccess(() -> Component.literal("Reloaded " + id), true);
                                return 1;
                            })))
                    .then(Commands.literal("reseed")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    Identifier id = ageId(context);
                                    long seed = LongArgumentType.getLong(context, "seed");
                                    try {
                                        // Reseeding changes the stored seed. The success message
                                        // says it applies to chunks generated from now on, so
                                        // chunks that already exist keep their terrain.
                                        RuntimeAgeBackend.reseed(context.getSource().getServer(), id, seed);
                                    } catch (IllegalArgumentException | IllegalStateException exception) {
                                        context.getSource().sendFailure(Component.literal(exception.getMessage()));
                                        return 0;
                                    }
                                    context.getSource().sendSuccess(
                                        () -> Component.literal("Reseeded " + id + " to " + seed + " for future chunks"), true);
                                    return 1;
                                }))))
                    .then(Commands.literal("enter")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().getPlayerOrException();
                                Identifier id = ageId(context);
                                // enter returns null on success and a failure message otherwise.
                                // Any non-null value is shown to the player and makes the command
                                // return 0.
                                String failure = PortAgeTravel.enter(player, id);
                                if (failure != null) {
                                    context.getSource().sendFailure(Component.literal(failure));
                                    return 0;
                                }
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Entered " + id + " after Age catalog acknowledgement"), false);
                                return 1;
                            })))
                    .then(Commands.literal("book")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().getPlayerOrException();
                                Identifier id = ageId(context);
                                // A Descriptive Book is handed out only for an id present in the
                                // saved Age map. Any other name is rejected before an item is
                                // made.
                                if (!RuntimeAgeBackend.savedAges(context.getSource().getServer()).containsKey(id)) {
                                    context.getSource().sendFailure(Component.literal("Age not active: " + id));
                                    return 0;
                                }
                                ItemStack book = new ItemStack(Rivencraft.DESCRIPTIVE_BOOK.get());
                                // The book is bound through the AGE_BOOK_ID component holding the
                                // full id. Its display name is the bare name argument, not the
                                // namespaced id.
                                book.set(Rivencraft.AGE_BOOK_ID.get(), id);
                                book.set(DataComponents.CUSTOM_NAME,
                                    Component.literal(StringArgumentType.getString(context, "name")));
                                // Same fallback as the Linking Book: if the inventory is full, the
                                // book is dropped at the player.
                                if (!player.getInventory().add(book)) {
                                    player.drop(book, false, Prediction.SERVER_ONLY);
                                }
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Granted bound Descriptive Book for " + id), false);
                                return 1;
                            })))
                    .then(Commands.literal("sample")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> sampleAge(context, 0))
                            .then(Commands.argument("chunkOffset", IntegerArgumentType.integer(0))
                                .executes(context -> sampleAge(context, IntegerArgumentType.getInteger(context, "chunkOffset"))))))
                    .then(Commands.literal("rocks_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeRocks)))
                    .then(Commands.literal("vegetation_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeVegetation)))
                    .then(Commands.literal("dungeons_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> probeDungeons(context, 4))
                            .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 4))
                                .executes(context -> probeDungeons(context, IntegerArgumentType.getInteger(context, "chunks"))))))
                    .then(Commands.literal("lakes_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeLakes)))
                    .then(Commands.literal("islands_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(PortAgeCommands::probeIslands)))
                    .then(Commands.literal("biome")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                    .executes(PortAgeCommands::sampleBiome)))))
                ));
    }

    /**
     * Builds a stopped, zenith-phase Age whose size page comes from the argument. An optional
     * number page comes before the size page, and number is -1 when that argument was omitted.
     * Before creating the Age it checks the size mapping, the numeric size formula and the
     * decoding of older saved cycles, then returns the result of probeDayCycle.
     */
    private static int createSizeAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            // A small helper that puts each path under the rivencraft namespace, so the page list
            // can be written as bare paths.
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            pages.add(id.apply("period/zero"));
            pages.add(id.apply("phase/zenith"));
            // -1 is the value register passes when no number argument was given. Any value from 0
            // to 24 adds a number page in front of the size page.
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("size/" + StringArgumentType.getString(context, "size")));
            // The size page sits just before PortDayCycle.NORMAL_TIME, the same order the per-size
            // checks below compile.
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("lighting/normal", "weather/off", "terrain/flat")
                .map(id).toList());
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            // The current native overworld tick count is the compile origin, so the checks can
            // compare ticks(now) against now.
            long now = PortDayCycle.nativeTicks(server.overworld());
            // compile runs before supports, and an invalid page list can already throw here. The
            // catch below turns that into a failure message.
            PortDayCycle cycle = PortDayCycle.compile(pages, seed, now);
            if (!PortAuthoredWriting.supports(pages)) {
                throw new IllegalArgumentException("Unsupported size fixture writing");
            }
            // Checks the three named sizes: small gives 0.5, normal 1.0 and large 2.0. Each must
            // change only sunSize, which means ticks(now) still equals now and no time shift has
            // crept in.
            for (var expected : Map.of("small", 0.5F, "normal", 1.0F, "large", 2.0F).entrySet()) {
                PortDayCycle probe = PortDayCycle.compile(List.of(
                    id.apply("size/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                if (probe.sunSize() != expected.getValue() || probe.ticks(now) != now) {
                    throw new IllegalStateException("Size mapping changed cycle timing");
                }
            }
            // Checks every numeric override from 0 to 24 on size/large against 0.25 + N × 2.75/24.
            // N = 0 gives 0.25, N = 12 gives 1.625 and N = 24 gives 3.0. The extra clauses fix
            // those three end and middle points.
            for (int value = 0; value <= 24; value++) {
                PortDayCycle probe = PortDayCycle.compile(List.of(id.apply("number/" + value),
                    id.apply("size/large"), PortDayCycle.NORMAL_TIME), seed, now);
                float expected = (float) (0.25 + value * 0.11458333333333333);
                if (probe.sunSize() != expected
                    || value == 0 && expected != 0.25F
                    || value == 12 && expected != 1.625F
                    || value == 24 && expected != 3.0F) {
                    throw new IllegalStateException("Numeric size override failed");
                }
            }
            // Decodes a saved cycle that has a bearing but no size field. It must equal the
            // seven-argument constructor, so stored data without a size still decodes to the same
            // value.
            PortDayCycle old = PortDayCycle.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"authored\":true,\"period\":1,\"stopped_time\":0,"
                    + "\"origin_tick\":100,\"phase_tick\":6000,\"clockwise\":false,"
                    + "\"bearing\":90}")).getOrThrow();
            if (!old.equals(new PortDayCycle(true, 1.0, 0, 100L, 6000, false, 90))) {
                throw new IllegalStateException("Old cycle size fallback failed");
            }
            // The fixture writes no biome pages, so biomePlan sees only celestial, lighting,
            // weather and terrain pages.
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            PortEnvironmentSelection appearance =
                PortEnvironmentSelection.resolve(pages, seed, PortAgeTerrain.FLAT);
            // A sized single body has to be drawn under the overworld sky. Any other resolved sky
            // aborts creation before the Age exists.
            if (appearance.sky() != PortSkyStyle.OVERWORLD) {
                throw new IllegalStateException("Sized celestial selected an incompatible sky");
            }
            // The long backend overload: no rocks or vegetation, zero dungeons, no lakes or
            // terrain features, then the resolved weather, lighting and sky, the compiled colors
            // and the cycle.
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, appearance.weather(),
                appearance.lighting(), appearance.sky(), PortAgeColors.compile(pages, seed),
                cycle);
            // The command result is the probe's result, so a successful create still returns 0 if
            // the live clock check fails.
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Builds a stopped rising-phase Age whose bearing comes from an angle page, optionally
     * overridden by a number page. It checks the named bearings, the numeric mapping and older
     * saved cycles, then creates the Age and probes its clock.
     */
    private static int createAngleAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            pages.add(id.apply("period/zero"));
            pages.add(id.apply("phase/rising"));
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("angle/" + StringArgumentType.getString(context, "bearing")));
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("sky/overworld", "lighting/normal", "weather/off",
                "terrain/flat").map(id).toList());
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            long now = PortDayCycle.nativeTicks(server.overworld());
            PortDayCycle cycle = PortDayCycle.compile(pages, seed, now);
            if (!PortAuthoredWriting.supports(pages)) {
                throw new IllegalArgumentException("Unsupported angle fixture writing");
            }
            // Named bearings map north to 0, east to 90, south to 180 and west to 270. Each must
            // leave ticks(now) equal to now.
            for (var expected : Map.of("north", 0, "east", 90, "south", 180, "west", 270)
                .entrySet()) {
                PortDayCycle probe = PortDayCycle.compile(List.of(
                    id.apply("angle/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                if (probe.bearing() != expected.getValue() || probe.ticks(now) != now) {
                    throw new IllegalStateException("Angle mapping changed cycle timing");
                }
            }
            // A number page in front of angle/west overrides the bearing with N × 15 mod 360. N =
            // 6 gives 90 and N = 24 gives 360 mod 360, which is 0.
            for (int value = 0; value <= 24; value++) {
                PortDayCycle probe = PortDayCycle.compile(List.of(id.apply("number/" + value),
                    id.apply("angle/west"), PortDayCycle.NORMAL_TIME), seed, now);
                if (probe.bearing() != value * 15 % 360) {
                    throw new IllegalStateException("Numeric angle override failed");
                }
            }
            // A saved cycle without a bearing field must decode to the six-argument constructor's
            // default bearing.
            PortDayCycle old = PortDayCycle.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"authored\":true,\"period\":1,\"stopped_time\":0,"
                    + "\"origin_tick\":100,\"phase_tick\":6000,\"clockwise\":false}")).getOrThrow();
            if (!old.equals(new PortDayCycle(true, 1.0, 0, 100L, 6000, false))) {
                throw new IllegalStateException("Old cycle bearing fallback failed");
            }
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            // Weather, lighting and sky are passed as fixed values here instead of being resolved
            // from the pages.
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, PortWeatherMode.OFF,
                PortLighting.NORMAL, PortSkyStyle.OVERWORLD, PortAgeColors.compile(pages, seed),
                cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Builds an Age from length, phase and direction arguments. An optional number page comes
     * before the phase page, and number is -1 when omitted. It then checks the phase offsets in
     * both directions and the stopped case, then creates the Age and probes its clock.
     */
    private static int createPhaseAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            // The length word becomes a period page, such as period/half or period/zero. Unknown
            // words are left for compile and supports to reject.
            pages.add(id.apply("period/" + StringArgumentType.getString(context, "length")));
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("phase/" + StringArgumentType.getString(context, "phase")));
            pages.add(id.apply("direction/" + StringArgumentType.getString(context, "direction")));
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("sky/overworld", "lighting/normal", "weather/off",
                "terrain/flat").map(id).toList());
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            long now = PortDayCycle.nativeTicks(server.overworld());
            PortDayCycle cycle = PortDayCycle.compile(pages, seed, now);
            if (!PortAuthoredWriting.supports(pages)) {
                throw new IllegalArgumentException("Unsupported phase fixture writing");
            }
            // Phase pages fix the starting offset: rising 0, zenith 6000, setting 12000, nadir
            // 18000.
            for (var expected : Map.of("rising", 0, "zenith", 6000, "setting", 12000, "nadir", 18000)
                .entrySet()) {
                PortDayCycle forward = PortDayCycle.compile(List.of(
                    id.apply("phase/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                PortDayCycle reverse = PortDayCycle.compile(List.of(
                    id.apply("phase/" + expected.getKey()),
                    id.apply("direction/counterclockwise"), PortDayCycle.NORMAL_TIME), seed, now);
                PortDayCycle stopped = PortDayCycle.compile(List.of(id.apply("period/zero"),
                    id.apply("phase/" + expected.getKey()), PortDayCycle.NORMAL_TIME), seed, now);
                // Forward time adds elapsed ticks and counterclockwise subtracts them, so zenith
                // gives 7000 forward and 5000 in reverse 1000 ticks later. With period/zero the
                // value stays at the phase offset even 123456 ticks later.
                if (forward.ticks(now) != expected.getValue()
                    || reverse.ticks(now) != expected.getValue()
                    || forward.ticks(now + 1000) != expected.getValue() + 1000
                    || reverse.ticks(now + 1000) != expected.getValue() - 1000
                    || stopped.ticks(now + 123456) != expected.getValue()) {
                    throw new IllegalStateException("Phase/direction fixture failed");
                }
            }
            // A minimal stopped cycle saved with only authored, period and stopped_time must equal
            // the three-argument constructor, so defaults for fields added later apply when they
            // are missing.
            PortDayCycle old = PortDayCycle.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"authored\":true,\"period\":0,\"stopped_time\":321}"))
                .getOrThrow();
            if (!old.equals(new PortDayCycle(true, 0.0, 321))) {
                throw new IllegalStateException("Old day-cycle defaults changed");
            }
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, PortWeatherMode.OFF,
                PortLighting.NORMAL, PortSkyStyle.OVERWORLD, PortAgeColors.compile(pages, seed),
                cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Builds an Age whose period page comes from the length argument, optionally preceded by a
     * number page. It checks the tick scaling and writing validity, then creates the Age with the
     * resolved environment and probes its clock.
     */
    private static int createDayCycleAge(CommandContext<CommandSourceStack> context, int number) {
        try {
            Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath(
                "rivencraft", path);
            ArrayList<Identifier> pages = new ArrayList<>();
            if (number >= 0) {
                pages.add(id.apply("number/" + number));
            }
            pages.add(id.apply("period/" + StringArgumentType.getString(context, "length")));
            pages.add(PortDayCycle.NORMAL_TIME);
            pages.addAll(Stream.of("lighting/normal", "weather/off", "terrain/flat").map(id)
                .toList());
            long seed = LongArgumentType.getLong(context, "seed");
            // Unlike the other fixtures, this uses the two-argument compile with no origin tick.
            // Calling it a second time with the same pages and seed must give an equal cycle.
            PortDayCycle cycle = PortDayCycle.compile(pages, seed);
            // Fixed scaling checks: at period 0.5, 12000 native ticks map to 24000, and at period
            // 2.0 they map to 6000. A stopped cycle at 321 returns 321 for both negative and
            // positive native ticks. period/half must be valid both alone and after NORMAL_TIME.
            if (!PortAuthoredWriting.supports(pages)
                || !cycle.equals(PortDayCycle.compile(pages, seed))
                || new PortDayCycle(true, 0.5, 0).ticks(12000L) != 24000L
                || new PortDayCycle(true, 2.0, 0).ticks(12000L) != 6000L
                || new PortDayCycle(true, 0.0, 321).ticks(-123456L) != 321L
                || new PortDayCycle(true, 0.0, 321).ticks(123456L) != 321L
                || !PortDayCycle.validWriting(List.of(id.apply("period/half")))
                || !PortDayCycle.validWriting(List.of(PortDayCycle.NORMAL_TIME,
                    id.apply("period/half")))) {
                throw new IllegalStateException("Day cycle fixture failed");
            }
            MinecraftServer server = context.getSource().getServer();
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            // The environment is resolved from the same pages. These writings carry celestial
            // information only, so the sky must fall back to the overworld style.
            PortEnvironmentSelection appearance =
                PortEnvironmentSelection.resolve(pages, seed, PortAgeTerrain.FLAT);
            if (appearance.sky() != PortSkyStyle.OVERWORLD) {
                throw new IllegalStateException("Celestial-only writing selected an incompatible sky");
            }
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes,
                PortAgeTerrain.FLAT, null, null, 0, null, null, appearance.weather(),
                appearance.lighting(), appearance.sky(), PortAgeColors.compile(pages, seed),
                cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Checks a loaded Age's day cycle against live clock state. It reads the overworld world clock
     * instance that the level keeps natively, and the instance that PortDayCycle.timelines
     * projects for the Age, and compares both with the saved cycle. It also runs the catalog round
     * trip, and for cycles with custom light it recomputes the expected sun, moon and sky values.
     */
    private static int probeDayCycle(CommandContext<CommandSourceStack> context) {
        MinecraftServer server = context.getSource().getServer();
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        // The catalog round trip runs first, so a payload that does not survive encoding and
        // decoding throws before the clock is examined. That exception is not caught in this
        // method.
        verifyCatalogRoundTrip(server);
        // Looks up the registered overworld WorldClock. The same holder is then used to read both
        // the native clock instance and the projected one.
        Holder.Reference<WorldClock> clock = server.registryAccess()
            .lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        ServerClockManager.ServerClockInstance native_ = level.clockManager().getInstance(clock);
        // The projected instance is what the Age presents after PortDayCycle maps native ticks
        // onto the saved cycle.
        ClockInstance projected = PortDayCycle.timelines(level, level.clockManager()).getInstance(clock);
        PortDayCycle cycle = PortDayCycle.forLevel(level);
        // A stopped authored cycle must leave the projected clock frozen.
        if (cycle.ticks(native_.totalTicks()) != projected.totalTicks()
            || cycle.authored() && cycle.period() == 0
                && (projected.partialTick() != 0 || projected.rate() != 0)) {
            throw new IllegalStateException("Day cycle clock invariant failed");
        }
        // All attribute samples come from one fixed position above the origin, so repeated probes
        // read the same spot.
        BlockPos position = new BlockPos(0, 80, 0);
        Float sun = level.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, position);
        Float sky = level.environmentAttributes().getDimensionValue(EnvironmentAttributes.SKY_LIGHT_LEVEL);
        Float moon = level.environmentAttributes().getValue(EnvironmentAttributes.MOON_ANGLE, position);
        // Only custom-light cycles have a predicted value. The weather factor is (1 − rain × 5/16)
        // × (1 − thunder × 5/16), and the sky level is 15 − (int)((1 − curve × weather) × 11). A
        // clear sky at curve 1 gives 15, curve 0 gives 4, and full rain at curve 1 gives 15 − 3 =
        // 12.
        if (cycle.customLight()) {
            float renderedSun = cycle.bodyAngle(native_.totalTicks());
            float weather = (1 - level.getRainLevel(1) * 5 / 16)
                * (1 - level.getThunderLevel(1) * 5 / 16);
            float curve = cycle.bodyLight(native_.totalTicks());
            float total = 1 - curve * weather;
            float renderedSky = 15 - (int) (total * 11);
            // && binds tighter than ||. The sun and moon angle comparison applies only to
            // single-body cycles, where both angles must follow the rendered body, while the
            // sky-light comparison applies to every custom-light cycle.
            if (cycle.singleBody() && (Math.abs(sun - renderedSun) > 0.01F
                || Math.abs(moon - renderedSun) > 0.01F)
                || Math.abs(sky - renderedSky) > 0.01F) {
                throw new IllegalStateException("Single-body attribute mismatch");
            }
        }
        // Reports the saved cycle, native and projected tick counts, and the sampled attributes,
        // so the live values can be read next to the stored profile.
        context.getSource().sendSuccess(() -> Component.literal("Cycle probe " + ageId(context)
            + " saved=" + cycle + " nativeTicks=" + native_.totalTicks()
            + " ageTicks=" + projected.totalTicks() + " sunAngle=" + sun
            + " moonAngle=" + moon + " skyLight=" + sky), false);
        return 1;
    }

    /**
     * Creates an Age from a single page argument, letting automatic terrain selection fill in the
     * rest. It first runs verifyAutomaticTerrain, then builds every feature plan from the
     * completed generation pages rather than from the one page that was supplied.
     */
    private static int createAutomaticTerrain(CommandContext<CommandSourceStack> context) {
        try {
            MinecraftServer server = context.getSource().getServer();
            verifyAutomaticTerrain(server);
            long seed = LongArgumentType.getLong(context, "seed");
            PortAuthoredTerrainSelection.Selection selected = PortAuthoredTerrainSelection.select(
                server, List.of(IdentifierArgument.getId(context, "page")), seed);
            List<Identifier> pages = selected.generationPages();
            // Rocks, vegetation, dungeons, lakes and terrain features all come from the same
            // completed page list, so any implied pages the selection added take part in feature
            // planning too.
            int result = createAge(context, selected.terrain(), selected.biomes(),
                PortAuthoredWriting.rockPlan(pages, seed),
                PortAuthoredWriting.vegetationPlan(pages),
                PortAuthoredWriting.dungeonCount(pages),
                PortAuthoredWriting.lakePlan(pages, seed),
                PortAuthoredWriting.terrainFeaturePlan(pages, seed));
            if (result != 0) {
                context.getSource().sendSuccess(
                    () -> Component.literal("Automatic terrain: " + selected), false);
            }
            return result;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Checks automatic terrain selection over seeds 0 to 63. It tests agreement with
     * PortRandomAgeSelection when only a sky page is present, the forced and forbidden terrains
     * for cave-only structures, lakes and surface biomes, whether an explicit terrain page takes
     * precedence, and whether every terrain is reached at least once.
     */
    private static void verifyAutomaticTerrain(MinecraftServer server) {
        Function<String, Identifier> id = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        List<Identifier> sky = List.of(id.apply("sky/overworld"));
        Identifier water = PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("water"));
        EnumSet<PortAgeTerrain> seen = EnumSet.noneOf(PortAgeTerrain.class);
        for (long seed = 0; seed < 64; seed++) {
            PortAuthoredTerrainSelection.Selection selected = PortAuthoredTerrainSelection.select(server, sky, seed);
            seen.add(selected.terrain());
            // With only a sky page, the chosen terrain must equal
            // PortRandomAgeSelection.terrain(seed). The completed pages must start with the
            // requested ones unchanged, and a second call must give an equal selection.
            if (selected.terrain() != PortRandomAgeSelection.terrain(seed)
                    || !selected.generationPages().subList(0, sky.size()).equals(sky)
                    || !selected.equals(PortAuthoredTerrainSelection.select(server, sky, seed)))
                throw new IllegalStateException("Automatic terrain seed/determinism/page-prefix check failed");
            // A Nether fortress page is only allowed on CAVE, so automatic selection has to choose
            // CAVE for every seed.
            PortAuthoredTerrainSelection.Selection fortress = PortAuthoredTerrainSelection.select(server, List.of(id.apply("feature/nether_fortresses")), seed);
            if (fortress.terrain() != PortAgeTerrain.CAVE)
                throw new IllegalStateException("Omitted terrain cannot host a Cave-only structure");
            // A water block page implies a lake. FLAT, VOID and CAVE cannot host one, so none of
            // them may be picked.
            PortAuthoredTerrainSelection.Selection wet = PortAuthoredTerrainSelection.select(server, List.of(water), seed);
            if (wet.terrain() == PortAgeTerrain.FLAT || wet.terrain() == PortAgeTerrain.VOID || wet.terrain() == PortAgeTerrain.CAVE)
                throw new IllegalStateException("Automatic terrain cannot host its implied lake");
            // A plains biome page must keep plains in the resulting biome list and must not pull
            // the Age into CAVE.
            Identifier plains = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("plains"));
            PortAuthoredTerrainSelection.Selection biome = PortAuthoredTerrainSelection.select(server, List.of(plains), seed);
            if (biome.terrain() == PortAgeTerrain.CAVE || !biome.biomes().biomes().contains(Identifier.withDefaultNamespace("plains")))
                throw new IllegalStateException("Automatic terrain discarded a supplied surface biome");
            // An explicit terrain/flat page wins. The completed list keeps exactly the two
            // supplied pages, so nothing is appended.
            PortAuthoredTerrainSelection.Selection explicit = PortAuthoredTerrainSelection.select(server,
                    List.of(id.apply("terrain/flat"), sky.getFirst()), seed);
            if (explicit.terrain() != PortAgeTerrain.FLAT || explicit.generationPages().size() != 2)
                throw new IllegalStateException("Explicit terrain lost precedence");
        }
        // Across the 64 seeds every PortAgeTerrain constant must appear. A fortress page alone
        // must be supported, and flat terrain with dungeons must be rejected.
        if (seen.size() != PortAgeTerrain.values().length
                || !PortAuthoredWriting.supports(List.of(id.apply("feature/nether_fortresses")))
                || PortAuthoredWriting.supports(List.of(id.apply("terrain/flat"), id.apply("feature/dungeons"))))
            throw new IllegalStateException("Automatic terrain availability/coverage failed");
    }

    /**
     * Creates a single-biome Age on the given terrain after checking that the biome material-rule
     * wrapper changes only the material rule. For four vanilla noise settings it compares
     * everything else with the base and checks that the wrapped rule survives a codec round trip.
     * Unknown terrain names fail in valueOf and are reported by the catch.
     */
    private static int createBiomeSurface(CommandContext<CommandSourceStack> context) {
        try {
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            Identifier biome = IdentifierArgument.getId(context, "biome");
            PortBiomePlan plan = new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(biome));
            MinecraftServer server = context.getSource().getServer();
            // RegistryOps gives the codec registry access, so holders that point at registry
            // entries can be encoded as references.
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
            for (ResourceKey<NoiseGeneratorSettings> key : List.of(NoiseGeneratorSettings.OVERWORLD,
                    NoiseGeneratorSettings.AMPLIFIED, NoiseGeneratorSettings.CAVES, NoiseGeneratorSettings.FLOATING_ISLANDS)) {
                NoiseGeneratorSettings base = server.registryAccess().lookupOrThrow(Registries.NOISE_SETTINGS).getOrThrow(key).value();
                NoiseGeneratorSettings wrapped = PortBiomeMaterialRules.apply(server.registryAccess(), base).value();
                // The router, default block and fluid are compared by identity, and the noise
                // settings, sea level and aquifer flag by value. Any difference means the wrapper
                // touched terrain shape or fluids as well as materials.
                if (!wrapped.noiseSettings().equals(base.noiseSettings()) || wrapped.noiseRouter() != base.noiseRouter()
                        || wrapped.defaultBlock() != base.defaultBlock() || wrapped.defaultFluid() != base.defaultFluid()
                        || wrapped.seaLevel() != base.seaLevel() || !wrapped.aquifers().equals(base.aquifers()))
                    throw new IllegalStateException("Biome material rules changed terrain/aquifer settings");
                Codec<Holder<MaterialRule>> codec = MaterialRule.HOLDER_CODEC;
                // Encodes, decodes and encodes again, then compares the two JSON trees rather than
                // the holders, so only a change in what gets serialized fails the check.
                JsonElement encoded = codec.encodeStart(ops, wrapped.materialRule()).getOrThrow();
                Holder<MaterialRule> decoded = codec.parse(ops, encoded).getOrThrow();
                if (!encoded.equals(codec.encodeStart(ops, decoded).getOrThrow()))
                    throw new IllegalStateException("Biome material rule codec round trip failed");
            }
            return createAge(context, terrain, plan);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Counts every non-air block in one chunk by block id. The chunk is generated only up to
     * TERRAIN status, so later stages have not added their blocks yet. x and z are chunk
     * coordinates, defaulting to 0 and 0.
     */
    private static int probeBiomeMaterials(CommandContext<CommandSourceStack> context, int x, int z) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        ChunkAccess chunk = level.getChunk(x, z, ChunkStatus.TERRAIN);
        TreeMap<String, Integer> counts = new TreeMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Walks all 16 × 16 columns across the chunk's full build height. The mutable position is
        // reused for every block to avoid allocating one per block.
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int y = chunk.getMinY(); y < chunk.getMaxY(); y++) {
            BlockState state = chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + dx, y, chunk.getPos().getMinBlockZ() + dz));
            // The counts go into a TreeMap so the output lists block ids in sorted order.
            if (!state.isAir()) counts.merge(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 1, Integer::sum);
        }
        context.getSource().sendSuccess(() -> Component.literal("Terrain materials " + ageId(context) + " chunk=" + x + "," + z + " " + counts), false);
        return 1;
    }

    /**
     * Creates an Age with random structures and features on a chosen terrain, after
     * verifyRandomStructures has run. A biome argument of native becomes minecraft:native and
     * means no biome plan. Any other id becomes a SINGLE plan. When creation succeeds, the feature
     * plan is reported.
     */
    private static int createRandomStructures(CommandContext<CommandSourceStack> context) {
        try {
            MinecraftServer server = context.getSource().getServer();
            verifyRandomStructures(server);
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            Identifier biome = IdentifierArgument.getId(context, "biome");
            // The sentinel is compared as a full identifier, so typing native or minecraft:native
            // both give a null plan.
            PortBiomePlan plan = biome.equals(Identifier.withDefaultNamespace("native")) ? null
                    : new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(biome));
            // The server-aware selection can take the registries and the biome plan into account
            // when choosing structures.
            PortRandomFeatureSelection.Selection random = PortRandomFeatureSelection.select(server, seed, terrain, plan);
            int result = createAge(context, terrain, plan, random.rocks(), null, random.dungeons(), random.lakes(), random.terrain());
            return result == 0 ? 0 : probeFeaturePlan(context);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Checks random structure selection for every terrain over seeds 0 to 63. It checks count
     * limits, determinism, terrain and biome eligibility and coverage, then the structure-set
     * filter, the merge with the server-free feature selection, and how older saved plans decode.
     */
    private static void verifyRandomStructures(MinecraftServer server) {
        boolean zero = false, one = false, two = false, dungeon = false, dungeonCave = false, trial = false;
        for (PortAgeTerrain terrain : PortAgeTerrain.values()) for (long seed = 0; seed < 64; seed++) {
            PortRandomStructureSelection.Selection selected = PortRandomStructureSelection.select(server, seed, terrain, null);
            int total = selected.structures().size() + selected.dungeons();
            // Structures plus dungeons must total at most two, with at most one dungeon and no
            // duplicate structures. VOID must get nothing, and repeating the call must give an
            // equal selection.
            if (total > 2 || selected.dungeons() > 1 || new HashSet<>(selected.structures()).size() != selected.structures().size()
                    || !selected.equals(PortRandomStructureSelection.select(server, seed, terrain, null))
                    || terrain == PortAgeTerrain.VOID && total != 0)
                throw new IllegalStateException("Random structure count/terrain/determinism failed");
            // Coverage flags, checked after the loop: some seed must give 0, 1 and 2 picks, a
            // dungeon, a dungeon on CAVE, and trial chambers.
            zero |= total == 0;
            one |= total == 1;
            two |= total == 2;
            dungeon |= selected.dungeons() != 0;
            dungeonCave |= terrain == PortAgeTerrain.CAVE && selected.dungeons() != 0;
            trial |= selected.structures().stream().anyMatch(feature -> feature.getPath().equals("feature/trial_chambers"));
            if (selected.structures().stream().anyMatch(feature -> !PortStructurePages.supportsTerrain(feature, terrain)))
                throw new IllegalStateException("Random structure violated terrain eligibility");
            // The same seed is repeated with single-biome plans for plains, the_end and
            // basalt_deltas. Every structure picked must be eligible for that biome on that
            // terrain.
            for (String path : List.of("plains", "the_end", "basalt_deltas")) {
                Identifier biome = Identifier.withDefaultNamespace(path);
                PortBiomePlan plan = new PortBiomePlan(PortBiomePlan.Distribution.SINGLE, List.of(biome));
                PortRandomStructureSelection.Selection constrained = PortRandomStructureSelection.select(server, seed, terrain, plan);
                if (constrained.structures().stream().anyMatch(feature -> !PortStructurePages.randomEligible(
                        feature, terrain, Set.of(biome), server.registryAccess())))
                    throw new IllegalStateException("Random structure violated biome eligibility");
            }
        }
        if (!zero || !one || !two || !dungeon || !dungeonCave || !trial) throw new IllegalStateException("Random structure fixture coverage failed");
        Registry<StructureSet> sets = server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        BiomeSource generator = server.overworld().getChunkSource().getGenerator().getBiomeSource();
        ResourceKey<StructureSet> villages = ResourceKey.create(
                Registries.STRUCTURE_SET, Identifier.withDefaultNamespace("villages"));
        Identifier villageFeature = Identifier.fromNamespaceAndPath("rivencraft", "feature/villages");
        // With no pages, the villages set must be filtered out. A villages page must keep it, and
        // villages must not count as eligible for the_end on STANDARD terrain.
        if (PortStructurePages.filtered(sets, List.of(), generator).get(villages).isPresent()
                || PortStructurePages.filtered(sets, List.of(villageFeature), generator).get(villages).isEmpty()
                || PortStructurePages.randomEligible(villageFeature, PortAgeTerrain.STANDARD,
                Set.of(Identifier.withDefaultNamespace("the_end")), server.registryAccess()))
            throw new IllegalStateException("Random empty-selection/biome gate failed");
        PortRandomFeatureSelection.Selection standard = PortRandomFeatureSelection.select(server, 91L,
                PortAgeTerrain.STANDARD, null);
        // The server-free selection at the same seed and terrain must give the same rocks and
        // lakes, so adding structures changes only the terrain feature plan. That plan must carry
        // structure control and survive a codec round trip.
        PortRandomFeatureSelection.Selection economic = PortRandomFeatureSelection.select(91L, PortAgeTerrain.STANDARD);
        JsonElement encoded = PortTerrainFeaturePlan.CODEC.encodeStart(JsonOps.INSTANCE, standard.terrain()).getOrThrow();
        if (!standard.terrain().structureControl() || !Objects.equals(standard.rocks(), economic.rocks())
                || !Objects.equals(standard.lakes(), economic.lakes())
                || !standard.terrain().equals(PortTerrainFeaturePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
            throw new IllegalStateException("Random structure merge/persistence failed");
        // A saved terrain plan from before structure control existed has no flag, and must decode
        // with structureControl false.
        PortTerrainFeaturePlan legacy = PortTerrainFeaturePlan.CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"choices\":[],\"skylands\":true}")).getOrThrow();
        if (legacy.structureControl()) throw new IllegalStateException("Old Age acquired structure control");
    }

    /**
     * Creates an Age from the server-free random feature selection. That selection has no
     * structures or dungeons, so dungeons is 0 and there is no biome plan. The feature plan is
     * reported afterwards.
     */
    private static int createRandomFeatures(CommandContext<CommandSourceStack> context) {
        try {
            verifyRandomFeatures();
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(
                    StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            PortRandomFeatureSelection.Selection random = PortRandomFeatureSelection.select(seed, terrain);
            int result = createAge(context, terrain, null, random.rocks(), null, 0, random.lakes(), random.terrain());
            return result == 0 ? 0 : probeFeaturePlan(context);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Checks server-free feature selection for every terrain over seeds 0 to 63. It covers
     * determinism, codec round trips, how many material pages are picked, and their compatibility
     * with the terrain. Across all runs it also checks overall coverage.
     */
    private static void verifyRandomFeatures() {
        HashSet<Identifier> pages = new HashSet<>();
        boolean zero = false, one = false, two = false, skylands = false, crystals = false, fissures = false;
        for (PortAgeTerrain terrain : PortAgeTerrain.values()) for (long seed = 0; seed < 64; seed++) {
            PortRandomFeatureSelection.Selection selected = PortRandomFeatureSelection.select(seed, terrain);
            if (!selected.equals(PortRandomFeatureSelection.select(seed, terrain)))
                throw new IllegalStateException("Random feature completion is not deterministic");
            ArrayList<Identifier> selectedPages = new ArrayList<>();
            // A rocks plan counts as one material page, feature/rocks. Its codec must round-trip
            // to an equal plan.
            if (selected.rocks() != null) {
                selectedPages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/rocks"));
                JsonElement encoded = PortRockPlan.CODEC.encodeStart(JsonOps.INSTANCE, selected.rocks()).getOrThrow();
                if (!selected.rocks().equals(PortRockPlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
                    throw new IllegalStateException("Random Rocks codec mismatch");
            }
            if (selected.lakes() != null) {
                // A lake plan counts as one page per choice, so several lakes add several pages.
                selectedPages.addAll(selected.lakes().choices().stream().map(PortLakePlan.Choice::page).toList());
                JsonElement encoded = PortLakePlan.CODEC.encodeStart(JsonOps.INSTANCE, selected.lakes()).getOrThrow();
                if (!selected.lakes().equals(PortLakePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
                    throw new IllegalStateException("Random lake codec mismatch");
            }
            if (selected.terrain() != null) {
                PortTerrainFeaturePlan plan = selected.terrain();
                // Terrain-feature choices count as pages, except crystal formations, which are
                // tracked only through their own coverage flag.
                selectedPages.addAll(plan.choices().stream().map(PortTerrainFeaturePlan.Choice::page)
                        .filter(page -> !page.equals(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS)).toList());
                skylands |= plan.skylands();
                crystals |= plan.choices().stream().anyMatch(choice -> choice.page()
                        .equals(PortTerrainFeaturePlan.CRYSTAL_FORMATIONS));
                fissures |= plan.starFissures();
                JsonElement encoded = PortTerrainFeaturePlan.CODEC.encodeStart(JsonOps.INSTANCE, plan).getOrThrow();
                if (!plan.equals(PortTerrainFeaturePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow()))
                    throw new IllegalStateException("Random terrain feature codec mismatch");
            }
            int materials = selectedPages.size();
            // Expected number of material pages for this seed, drawn from a fixed salted generator
            int chance = new Random(seed ^ 0x4d4154455249414cL).nextInt(3);
            // The number of counted pages must equal the salted draw, which is 0, 1 or 2, and none
            // may repeat.
            if (materials != chance || new HashSet<>(selectedPages).size() != materials)
                throw new IllegalStateException("Random material feature count/uniqueness failed");
            Identifier terrainPage = Identifier.fromNamespaceAndPath("rivencraft",
                    "terrain/" + terrain.name().toLowerCase(Locale.ROOT));
            // Each counted page must be supported together with this terrain's own terrain page,
            // so no pick conflicts with the terrain it was drawn for.
            if (selectedPages.stream().anyMatch(page -> !PortAuthoredWriting.supports(List.of(terrainPage, page))))
                throw new IllegalStateException("Random feature is incompatible with its terrain");
            pages.addAll(selectedPages);
            zero |= materials == 0;
            one |= materials == 1;
            two |= materials == 2;
        }
        // Over all terrains and seeds, exactly nine distinct pages must appear. Each count of 0, 1
        // and 2 must occur, and skylands, crystal formations and star fissures must each turn up
        // at least once.
        if (pages.size() != 9 || !zero || !one || !two || !skylands || !crystals || !fissures)
            throw new IllegalStateException("Random feature seed coverage failed");
    }

    /**
     * Creates an Age from a terrain page followed by one block material page, letting the
     * completion add an implied feature after the material. It first runs
     * verifyMaterialCompletion. Rocks, lakes and terrain features are derived from those two
     * pages, and there is no vegetation and no dungeons.
     */
    private static int createImpliedMaterial(CommandContext<CommandSourceStack> context) {
        try {
            verifyMaterialCompletion();
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            // The material argument is a block id, and blockPageId turns it into the page id the
            // writing compilers recognize.
            Identifier material = PortRegistryPages.blockPageId(IdentifierArgument.getId(context, "material"));
            List<Identifier> pages = List.of(Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT)), material);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, server, seed);
            int result = createAge(context, terrain, biomes, PortAuthoredWriting.rockPlan(pages, seed), null, 0,
                    PortAuthoredWriting.lakePlan(pages, seed), PortAuthoredWriting.terrainFeaturePlan(pages, seed));
            return result == 0 ? 0 : probeFeaturePlan(context);
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /**
     * Checks implied material completion for every terrain over seeds 0 to 63. It tests insertion
     * order, determinism and idempotence, that explicit targets are kept, that fluid pages are
     * only valid on terrains with lakes, and how varied the drawn features are.
     */
    private static void verifyMaterialCompletion() {
        Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        Identifier glowstone = PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("glowstone"));
        Identifier water = PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("water"));
        HashSet<Identifier> drawn = new HashSet<>();
        for (PortAgeTerrain terrain : PortAgeTerrain.values()) {
            for (long seed = 0; seed < 64; seed++) {
                Identifier page = symbol.apply("terrain/" + terrain.name().toLowerCase(Locale.ROOT));
                List<Identifier> requested = List.of(page, glowstone, glowstone);
                // Two bare glowstone pages each get a feature inserted after them, so [terrain,
                // glowstone, glowstone] becomes five entries with glowstone at indexes 1 and 3.
                // Completing that result again must give the same list.
                List<Identifier> completed = PortMaterialCompletion.complete(requested, seed);
                if (completed.size() != 5 || !completed.get(1).equals(glowstone) || !completed.get(3).equals(glowstone)
                    || !PortAuthoredWriting.supports(completed)
                    || !completed.equals(PortMaterialCompletion.complete(requested, seed))
                    || !completed.equals(PortMaterialCompletion.complete(completed, seed))) {
                    throw new IllegalStateException("Implied material completion lost order, compatibility or determinism");
                }
                // The feature drawn after the first glowstone is collected. At least six distinct
                // ones must appear over all terrains and seeds.
                drawn.add(completed.get(2));
                // When tendrils already follows glowstone as an explicit target, completion must
                // leave the list exactly as written.
                List<Identifier> explicit = List.of(page, glowstone, PortTerrainFeaturePlan.TENDRILS);
                if (!explicit.equals(PortMaterialCompletion.complete(explicit, seed))) {
                    throw new IllegalStateException("Explicit material target was replaced");
                }
                // Only STANDARD, AMPLIFIED and ISLAND can host a water page. Each of them must
                // produce exactly one lake choice, and its fluid must still be water.
                boolean fluidCapable = terrain == PortAgeTerrain.STANDARD || terrain == PortAgeTerrain.AMPLIFIED
                    || terrain == PortAgeTerrain.ISLAND;
                List<Identifier> fluid = List.of(page, water);
                if (PortAuthoredWriting.supports(fluid) != fluidCapable) {
                    throw new IllegalStateException("Implied fluid terrain validation failed");
                }
                if (fluidCapable) {
                    PortLakePlan lakes = PortAuthoredWriting.lakePlan(fluid, seed);
                    if (lakes == null || lakes.choices().size() != 1 || !lakes.choices().getFirst().fluid().equals(Identifier.withDefaultNamespace("water"))) {
                        throw new IllegalStateException("Implied lake discarded its authored fluid");
                    }
                }
            }
        }
        // Outside the loop, water followed by tendrils must be rejected, because a fluid cannot
        // take an explicit terrain-feature target.
        if (drawn.size() < 6 || PortAuthoredWriting.supports(List.of(water, PortTerrainFeaturePlan.TENDRILS))) {
            throw new IllegalStateException("Implied feature coverage/explicit incompatibility check failed");
        }
    }

    /**
     * Reports the plans stored in the Age's generator when it is a PortFeatureChunkGenerator.
     * Otherwise it reports none. A loaded Age returns 1 either way.
     */
    private static int probeFeaturePlan(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        if (level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator) {
            context.getSource().sendSuccess(() -> Component.literal("Feature plan " + ageId(context)
                + " rocks=" + generator.rocks() + " lakes=" + generator.lakes()
                + " dungeons=" + generator.dungeons() + " terrain=" + generator.terrainFeatures()), false);
            return 1;
        }
        context.getSource().sendSuccess(() -> Component.literal("Feature plan " + ageId(context) + ": none"), false);
        return 1;
    }

    /**
     * Creates an Age from a terrain page plus an optional distribution page and an optional
     * structure page. It checks biome completion for every distribution and the persistence of the
     * completed plan, then returns the biome pool probe. auto leaves the distribution unwritten,
     * so the automatic controller is checked instead.
     */
    private static int createCompletedBiomes(CommandContext<CommandSourceStack> context, Identifier structure) {
        try {
            MinecraftServer server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
            String modeText = StringArgumentType.getString(context, "distribution");
            // auto, in any case, becomes null. Any other word is upper-cased into a Distribution
            // constant, and unknown names throw IllegalArgumentException, which the catch reports.
            PortBiomePlan.Distribution explicit = modeText.equalsIgnoreCase("auto")
                ? null : PortBiomePlan.Distribution.valueOf(modeText.toUpperCase(Locale.ROOT));
            Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            ArrayList<Identifier> requested = new ArrayList<>();
            requested.add(symbol.apply("terrain/" + terrain.name().toLowerCase(Locale.ROOT)));
            if (explicit != null) {
                requested.add(symbol.apply("biome/" + explicit.name().toLowerCase(Locale.ROOT)));
            } else {
                verifyAutomaticBiomes(server);
            }
            // A structure argument must be a supported structure page. It is added to the writing,
            // and the structure-aware completion checks run as well.
            if (structure != null) {
                if (!PortStructurePages.supports(structure)) {
                    throw new IllegalArgumentException("Unsupported structure page " + structure);
                }
                requested.add(structure);
                verifyStructureBiomes(server);
            }
            PortBiomePlan fixture = PortAuthoredWriting.biomePlan(requested, server, seed);
            Identifier plains = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("plains"));
            Identifier forest = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("forest"));
            // Every distribution is checked regardless of the argument: over seeds 0 to 31 the
            // completion must be deterministic and keep the requested distribution.
            for (PortBiomePlan.Distribution mode : PortBiomePlan.Distribution.values()) {
                Identifier requestedPage = symbol.apply("biome/" + mode.name().toLowerCase(Locale.ROOT));
                for (long testSeed = 0; testSeed < 32; testSeed++) {
                    PortBiomePlan repeated = PortAuthoredWriting.biomePlan(List.of(requestedPage), server, testSeed);
                    if (!repeated.equals(PortAuthoredWriting.biomePlan(List.of(requestedPage), server, testSeed))
                        || repeated.distribution() != mode) {
                        throw new IllegalStateException("Biome completion is not deterministic");
                    }
                }
                // Only pooled distributions take part. One plains page must be padded to two
                // biomes with plains first, plains and forest must stay exactly those two, and a
                // repeated plains must keep three entries with two distinct ones, so the repeat is
                // kept as weight.
                if (mode != PortBiomePlan.Distribution.NATIVE && mode != PortBiomePlan.Distribution.SINGLE) {
                    PortBiomePlan partial = PortAuthoredWriting.biomePlan(List.of(requestedPage, plains), server, seed);
                    PortBiomePlan missing = PortAuthoredWriting.biomePlan(List.of(requestedPage, plains, forest), server, seed);
                    PortBiomePlan duplicate = PortAuthoredWriting.biomePlan(List.of(requestedPage, plains, plains), server, seed);
                    if (partial.biomes().size() != 2 || !partial.biomes().getFirst().equals(Identifier.withDefaultNamespace("plains"))
                        || !missing.biomes().equals(List.of(Identifier.withDefaultNamespace("plains"), Identifier.withDefaultNamespace("forest")))
                        || duplicate.biomes().size() != 3 || new HashSet<>(duplicate.biomes()).size() != 2) {
                        throw new IllegalStateException("Authored pool completion changed weights or added unnecessary biomes");
                    }
                }
            }
            JsonElement encoded = PortBiomePlan.CODEC.encodeStart(JsonOps.INSTANCE, fixture).getOrThrow();
            if (!fixture.equals(PortBiomePlan.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow())) {
                throw new IllegalStateException("Completed biome plan codec mismatch");
            }
            // Terrain features are compiled from the requested pages, which is how a structure
            // page takes effect in this fixture.
            PortTerrainFeaturePlan features = PortAuthoredWriting.terrainFeaturePlan(requested, seed);
            int created = createAge(context, terrain, fixture, null, null, 0, null, features);
            // A native cave plan gets an extra live check of its frozen pool and its sampler, but
            // only once the Age exists.
            if (created != 0 && terrain == PortAgeTerrain.CAVE && fixture.distribution() == PortBiomePlan.Distribution.NATIVE) {
                verifyNativeCave(server, ageId(context), seed, fixture);
            }
            if (created != 0) {
                context.getSource().sendSuccess(() -> Component.literal("Completed biome plan: " + fixture), false);
            }
            // When creation succeeds, the result comes from the biome pool probe, which lists the
            // biomes the generator can produce.
            return created == 0 ? 0 : probeBiomePool(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Checks the automatic biome controller over seeds 0 to 127 when no distribution page is
     * written. It covers agreement with the seeded distribution, independence from unrelated
     * pages, handling of supplied biomes, cave and void fallbacks, structure-aware completion, and
     * coverage of every distribution.
     */
    private static void verifyAutomaticBiomes(MinecraftServer server) {
        Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        Identifier standard = symbol.apply("terrain/standard");
        Identifier theEnd = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("the_end"));
        Identifier forest = PortRegistryPages.biomePageId(Identifier.withDefaultNamespace("forest"));
        EnumSet<PortBiomePlan.Distribution> seen = EnumSet.noneOf(PortBiomePlan.Distribution.class);
        Set<Identifier> recognizedCave = Set.copyOf(PortRandomAgeSelection.eligibleBiomes(server, PortAgeTerrain.CAVE));
        for (long seed = 0; seed < 128; seed++) {
            // The controller must pick PortRandomAgeSelection.distribution(seed), and adding
            // weather/off must not change the plan at all.
            PortBiomePlan.Distribution expectedDistribution = PortRandomAgeSelection.distribution(seed);
            PortBiomePlan selected = PortAuthoredWriting.biomePlan(List.of(standard), server, seed);
            seen.add(selected.distribution());
            if (selected.distribution() != expectedDistribution
                || !selected.equals(PortAuthoredWriting.biomePlan(List.of(standard, symbol.apply("weather/off")), server, seed))) {
                throw new IllegalStateException("Missing biome controller is not seeded/independent");
            }
            // Two supplied biomes are kept in their written order with nothing added. NATIVE and
            // SINGLE cannot hold two biomes, so those seeds must turn into TILED, and every other
            // distribution passes through unchanged.
            PortBiomePlan fullAuthored = PortAuthoredWriting.biomePlan(List.of(standard, theEnd, forest), server, seed);
            if (fullAuthored.biomes().size() != 2
                || !fullAuthored.biomes().equals(List.of(Identifier.withDefaultNamespace("the_end"), Identifier.withDefaultNamespace("forest")))
                || fullAuthored.distribution() != (expectedDistribution != PortBiomePlan.Distribution.NATIVE
                    && expectedDistribution != PortBiomePlan.Distribution.SINGLE ? expectedDistribution : PortBiomePlan.Distribution.TILED)) {
                throw new IllegalStateException("Automatic controller discarded or extended authored biomes");
            }
            // One supplied biome stays first. NATIVE becomes SINGLE and keeps one biome, while
            // pooled distributions add exactly one more.
            PortBiomePlan partialAuthored = PortAuthoredWriting.biomePlan(List.of(standard, theEnd), server, seed);
            if (!partialAuthored.biomes().getFirst().equals(Identifier.withDefaultNamespace("the_end"))
                || partialAuthored.distribution() != (expectedDistribution == PortBiomePlan.Distribution.NATIVE
                    ? PortBiomePlan.Distribution.SINGLE : expectedDistribution)
                || partialAuthored.biomes().size() != (partialAuthored.distribution() == PortBiomePlan.Distribution.SINGLE ? 1 : 2)) {
                throw new IllegalStateException("Automatic controller lost a supplied biome");
            }
            // Plain cave terrain must follow the seeded distribution and draw only from the
            // eligible cave set collected before the loop.
            PortBiomePlan nativeCave = PortAuthoredWriting.biomePlan(List.of(symbol.apply("terrain/cave")), server, seed);
            // Every automatic Cave biome must come from the eligible cave set. Native must use
            // the whole native Cave pool, which leaves out Nether biomes.
            if (nativeCave.distribution() != expectedDistribution || !recognizedCave.containsAll(nativeCave.biomes())
                || (expectedDistribution == PortBiomePlan.Distribution.NATIVE && !nativeCave.biomes().equals(PortNativeBiomePools.pool(
                    server.registryAccess(), net.priredor.rivencraft.shared.NativeBiomeKind.CAVES)))) {
                throw new IllegalStateException("Automatic Cave controller/biome pool is invalid");
            }
            // Void with no biome falls back to a single the_void. A supplied the_end replaces that
            // fallback entirely.
            PortBiomePlan emptyVoid = PortAuthoredWriting.biomePlan(List.of(symbol.apply("terrain/void")), server, seed);
            PortBiomePlan voidWithBiome = PortAuthoredWriting.biomePlan(List.of(symbol.apply("terrain/void"), theEnd), server, seed);
            if (emptyVoid.distribution() != PortBiomePlan.Distribution.SINGLE
                || !emptyVoid.biomes().equals(List.of(Identifier.withDefaultNamespace("the_void")))
                || !voidWithBiome.biomes().equals(List.of(Identifier.withDefaultNamespace("the_end")))) {
                throw new IllegalStateException("Automatic Void controller changed biome fallback");
            }
            // With a villages page, any non-native plan must include at least one biome that
            // villages can generate in.
            Identifier villages = symbol.apply("feature/villages");
            PortBiomePlan withStructure = PortAuthoredWriting.biomePlan(List.of(standard, villages), server, seed);
            if (withStructure.distribution() != PortBiomePlan.Distribution.NATIVE) {
                var supported = PortStructurePages.compatibleBiomes(villages, server.registryAccess());
                if (withStructure.biomes().stream().noneMatch(supported::contains)) {
                    throw new IllegalStateException("Automatic controller skipped structure-aware completion");
                }
            }
        }
        // Over 128 seeds every Distribution constant must have been produced, otherwise the
        // fixture is not covering all of them.
        if (seen.size() != PortBiomePlan.Distribution.values().length) {
            throw new IllegalStateException("Automatic biome controller fixture lacks distribution coverage");
        }
    }

    /**
     * Runs after a native cave Age is created. It checks that the stored plan holds the recognized
     * cave pool exactly, that an old empty NATIVE plan still decodes unchanged, and, when the pool
     * has at least two biomes, that the live sampler matches a freshly built PortScaledBiomeSource
     * and spreads across the pool.
     */
    private static void verifyNativeCave(MinecraftServer server, Identifier age, long seed, PortBiomePlan fixture) {
        List<Identifier> pool = PortNativeBiomePools.pool(server.registryAccess(), net.priredor.rivencraft.shared.NativeBiomeKind.CAVES);
        if (!fixture.biomes().equals(pool)) {
            throw new IllegalStateException("Native Cave did not freeze the recognized biome pool");
        }
        // A native plan saved with an empty biome list must decode as empty NATIVE, not be
        // refilled from the current pool.
        PortBiomePlan old = PortBiomePlan.CODEC.parse(JsonOps.INSTANCE,
            JsonParser.parseString("{\"distribution\":\"NATIVE\",\"biomes\":[]}")).getOrThrow();
        if (!old.biomes().isEmpty() || old.distribution() != PortBiomePlan.Distribution.NATIVE) {
            throw new IllegalStateException("Old Native Cave plan was rewritten");
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, age));
        BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
        // With fewer than two biomes there is nothing to distribute, so the sampler check is
        // skipped.
        if (pool.size() < 2) {
            return;
        }
        if (source instanceof PortScaledBiomeSource sampler) {
            Registry<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
            List<Holder<Biome>> biomes = fixture.biomes().stream()
                .<Holder<Biome>>map(id -> registry.getOrThrow(ResourceKey.create(Registries.BIOME, id))).toList();
            // Rebuilds a source from the same holders in plan order and with the same seed, so any
            // difference must come from the live generator.
            PortScaledBiomeSource root = new PortScaledBiomeSource(HolderSet.direct(biomes), seed, 0);
            HashSet<Identifier> observed = new HashSet<>();
            // Samples a 33 × 33 grid of noise coordinates from −64 to 64 in steps of 4. Each
            // sample must match the rebuilt source, and must not change between noise y 0 and 16.
            for (int x = -64; x <= 64; x += 4) {
                for (int z = -64; z <= 64; z += 4) {
                    Holder<Biome> biome = sampler.getNoiseBiome(x, 0, z);
                    if (!biome.equals(root.getNoiseBiome(x, 0, z)) || !biome.equals(sampler.getNoiseBiome(x, 16, z))) {
                        throw new IllegalStateException("Native Cave does not match root's Tiny-region sampler");
                    }
                    observed.add(biome.unwrapKey().orElseThrow().identifier());
                }
            }
            // Observed biomes must all come from the pool, and at least two must appear, otherwise
            // the region sampler collapsed to one biome.
            if (!Set.copyOf(pool).containsAll(observed) || observed.size() < 2) {
                throw new IllegalStateException("Native Cave sampler did not distribute its recognized biome pool");
            }
            return;
        }
        // Reached only when the source is not a PortScaledBiomeSource, which a native cave plan
        // with two or more biomes is expected to use.
        throw new IllegalStateException("Native Cave is not using region distribution");
    }

    /**
     * Checks structure-aware biome completion over seeds 0 to 31: single picks compatible with a
     * structure or an intersection of structures, precedence of explicit biomes and of native, and
     * extending a tiny pool without dropping authored biomes or adding unneeded ones.
     */
    private static void verifyStructureBiomes(MinecraftServer server) {
        Function<String, Identifier> symbol = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
        Function<String, Identifier> biome = name -> PortRegistryPages.biomePageId(Identifier.withDefaultNamespace(name));
        Identifier villages = symbol.apply("feature/villages");
        Identifier fortresses = symbol.apply("feature/nether_fortresses");
        for (long seed = 0; seed < 32; seed++) {
            // biome/single with villages must pick a biome that villages can use, and must pick it
            // deterministically. The cave variant must pick one where fortresses can generate.
            List<Identifier> singleStructure = List.of(symbol.apply("biome/single"), villages);
            PortBiomePlan midSelected = PortAuthoredWriting.biomePlan(singleStructure, server, seed);
            PortBiomePlan caveStructure = PortAuthoredWriting.biomePlan(
                List.of(symbol.apply("terrain/cave"), symbol.apply("biome/single"), fortresses), server, seed);
            if (!PortStructurePages.compatibleBiomes(villages, server.registryAccess()).contains(midSelected.biomes().getFirst())
                || !midSelected.equals(PortAuthoredWriting.biomePlan(singleStructure, server, seed))
                || !PortStructurePages.compatibleBiomes(fortresses, server.registryAccess()).contains(caveStructure.biomes().getFirst())) {
                throw new IllegalStateException("Structure-aware Single completion failed");
            }
            Identifier strongholds = symbol.apply("feature/strongholds");
            // With both villages and strongholds, the single biome must be compatible with both
            // structures.
            PortBiomePlan intersected = PortAuthoredWriting.biomePlan(List.of(symbol.apply("biome/single"), villages, strongholds), server, seed);
            if (!PortStructurePages.compatibleBiomes(villages, server.registryAccess()).contains(intersected.biomes().getFirst())
                || !PortStructurePages.compatibleBiomes(strongholds, server.registryAccess()).contains(intersected.biomes().getFirst())) {
                throw new IllegalStateException("Single completion did not satisfy common structure requirements");
            }
            // An explicit the_end wins over the villages requirement, and explicit native stays
            // native with an empty list.
            PortBiomePlan explicitSingle = PortAuthoredWriting.biomePlan(
                List.of(symbol.apply("biome/single"), biome.apply("the_end"), villages), server, seed);
            PortBiomePlan explicitNative = PortAuthoredWriting.biomePlan(
                List.of(symbol.apply("biome/native"), villages), server, seed);
            if (!explicitSingle.biomes().equals(List.of(Identifier.withDefaultNamespace("the_end")))
                || explicitNative.distribution() != PortBiomePlan.Distribution.NATIVE
                || !explicitNative.biomes().isEmpty()) {
                throw new IllegalStateException("Explicit Single/Native biome precedence changed");
            }
            // Tiny with forest, the_end and villages keeps the two authored biomes in order and
            // appends exactly one biome compatible with villages.
            List<Identifier> supported = List.of(symbol.apply("biome/tiny"), biome.apply("forest"), biome.apply("the_end"), villages);
            PortBiomePlan added = PortAuthoredWriting.biomePlan(supported, server, seed);
            if (added.biomes().size() != 3
                || !added.biomes().subList(0, 2).equals(List.of(Identifier.withDefaultNamespace("forest"), Identifier.withDefaultNamespace("the_end")))
                || !PortStructurePages.compatibleBiomes(villages, server.registryAccess()).contains(added.biomes().get(2))) {
                throw new IllegalStateException("Structure biome completion discarded authored choices");
            }
            // Plains and forest already satisfy villages, so repeating the structure page must not
            // add a third biome.
            PortBiomePlan repeated = PortAuthoredWriting.biomePlan(List.of(symbol.apply("biome/tiny"),
                biome.apply("plains"), biome.apply("forest"), villages, villages), server, seed);
            if (repeated.biomes().size() != 2) {
                throw new IllegalStateException("Compatible/repeated structures added unnecessary biomes");
            }
        }
    }

    /**
     * Lists the distinct biomes the level's biome source can produce, as sorted identifiers.
     * Holders without a registry key are dropped by the flatMap over unwrapKey.
     */
    private static int probeBiomePool(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        List<Identifier> biomes = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().stream()
            .flatMap(holder -> holder.unwrapKey().stream())
            .map(ResourceKey::identifier)
            .sorted()
            .toList();
        context.getSource().sendSuccess(() -> Component.literal("Biome pool " + ageId(context) + ": " + biomes), false);
        return 1;
    }

    /**
     * Creates a flat Age whose writing has no celestial pages, so its day cycle is completed from
     * the seed. It first checks random sky colors, the bounds and coverage of celestial
     * completion, and that explicit celestial pages are left alone. The optional sky argument is
     * checked with valueOf before its page is added.
     */
    private static int createCompletedSky(CommandContext<CommandSourceStack> context, String skyTail) {
        try {
            verifyRandomSkyColors();
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            List<Identifier> writing = Stream.of("terrain/flat", "lighting/normal", "weather/off").map(id)
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            if (skyTail != null) {
                // The return value is discarded. valueOf is called only so that an unknown sky
                // name throws before anything is built.
                PortSkyStyle.valueOf(skyTail.toUpperCase(java.util.Locale.ROOT));
                writing.add(id.apply("sky/" + skyTail.toLowerCase(java.util.Locale.ROOT)));
            }
            ServerLevel level = context.getSource().getServer().overworld();
            long seed = LongArgumentType.getLong(context, "seed");
            long origin = PortDayCycle.nativeTicks(level);
            PortDayCycle completed = PortDayCycle.resolve(writing, seed, origin);
            int zero = -1;
            boolean sunOnly = false, moonOnly = false, pair = false;
            // Over 256 candidate seeds with no pages, completion must give at most three suns
            // (kind 1) and three moons, be marked authored, and be unaffected by the fixture's
            // non-celestial pages.
            for (int candidate = 0; candidate < 256; candidate++) {
                PortDayCycle choice = PortDayCycle.resolve(List.of(), candidate, origin);
                long suns = choice.bodies().stream().filter(body -> body.kind() == 1).count();
                long moons = choice.bodies().size() - suns;
                if (suns > 3 || moons > 3 || !choice.authored()
                        || !choice.equals(PortDayCycle.resolve(writing, candidate, origin)))
                    throw new IllegalStateException("Missing-celestial completion bounds/determinism failed");
                // A seed with no bodies at all must use body mode 3 without custom light, so an
                // empty sky does not quietly gain a native sun and moon. The first such seed is
                // kept for the report.
                if (suns == 0 && moons == 0) {
                    zero = zero < 0 ? candidate : zero;
                    if (choice.bodyMode() != 3 || choice.customLight())
                        throw new IllegalStateException("Empty sky incorrectly acquires a hidden native pair");
                }
                sunOnly |= suns > 0 && moons == 0;
                moonOnly |= moons > 0 && suns == 0;
                pair |= suns > 0 && moons > 0;
            }
            // A writing with a single explicit celestial page must resolve exactly as compile
            // does, so completion adds no bodies to authored celestial writing.
            for (String explicit : List.of("celestial/sun", "celestial/moon", "celestial/normal_time")) {
                List<Identifier> one = List.of(id.apply(explicit));
                if (!PortDayCycle.resolve(one, seed, origin).equals(PortDayCycle.compile(one, seed, origin)))
                    throw new IllegalStateException("Explicit controller gained additional bodies");
            }
            // An unauthored saved profile must decode as PortDayCycle.NATIVE. That check runs
            // alongside the coverage checks on the flags above.
            PortDayCycle legacy = PortDayCycle.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE,
                    com.google.gson.JsonParser.parseString("{\"authored\":false,\"period\":1,\"stopped_time\":0}"))
                    .getOrThrow();
            if (zero < 0 || !sunOnly || !moonOnly || !pair || !legacy.equals(PortDayCycle.NATIVE))
                throw new IllegalStateException("Completion coverage/old-profile default failed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), completed);
            // Copies zero into an effectively final local so the message lambda can capture it.
            int empty = zero;
            context.getSource().sendSuccess(() -> Component.literal("Completed sky; sample zero-body seed=" + empty), false);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
    /**
     * Creates a flat Age from bare sun, moon and sun pages, whose properties are filled in at
     * random from the seed. It checks determinism, independence from surrounding pages, standalone
     * compilation, the ranges of the random properties and coverage over 128 seeds, and the
     * defaults for explicit and Normal Time writing.
     */
    private static int createRandomCelestialsAge(CommandContext<CommandSourceStack> context) {
        try {
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            List<Identifier> writing = Stream.of("celestial/sun", "celestial/moon", "celestial/sun", "weather/off",
                    "lighting/normal", "terrain/flat").map(id).toList();
            ServerLevel level = context.getSource().getServer().overworld();
            long seed = LongArgumentType.getLong(context, "seed");
            long origin = PortDayCycle.nativeTicks(level);
            PortDayCycle cycle = PortDayCycle.compile(writing, seed, origin);
            java.util.ArrayList<Identifier> unrelated = new java.util.ArrayList<>(Stream.of("weather/off", "sky/overworld",
                    "terrain/flat", "number/10", "color/red", "lighting/ambient_color").map(id).toList());
            unrelated.addAll(writing);
            // Three bare bodies must give three bodies. The two suns must differ, and putting
            // weather, sky, number, color and lighting pages in front must leave the body list
            // exactly the same.
            if (!PortAuthoredWriting.supports(writing) || cycle.bodies().size() != 3
                    || cycle.bodies().get(0).equals(cycle.bodies().get(2))
                    || !cycle.equals(PortDayCycle.compile(writing, seed, origin))
                    || !cycle.bodies().equals(PortDayCycle.compile(unrelated, seed, origin).bodies()))
                throw new IllegalStateException("Random body determinism/independence failed");
            // A lone sun must equal the first body of the full writing, and a lone moon must
            // compile to a single moon (kind 2).
            PortDayCycle sunOnly = PortDayCycle.compile(List.of(id.apply("celestial/sun")), seed, origin);
            PortDayCycle moonOnly = PortDayCycle.compile(List.of(id.apply("celestial/moon")), seed, origin);
            if (sunOnly.bodies().size() != 1 || moonOnly.bodies().size() != 1
                    || !sunOnly.bodies().getFirst().equals(cycle.bodies().getFirst())
                    || moonOnly.bodies().getFirst().kind() != 2)
                throw new IllegalStateException("Standalone bare body compilation failed");
            int stationary = 0, orbiting = 0, clockwise = 0, counterclockwise = 0;
            for (int candidate = 0; candidate < 128; candidate++) {
                PortDayCycle pool = PortDayCycle.compile(writing, candidate, origin);
                for (PortCelestialBody orbit : pool.bodies()) {
                    if (orbit.period() == 0) stationary++; else orbiting++;
                    if (orbit.clockwise()) clockwise++; else counterclockwise++;
                    // Random ranges: period is 0 or between 0.2 and 2.0, size from 0.75 up to but
                    // not including 1.75, bearing 0 to 359, phase tick 0 to 23999, and the color
                    // an RGB value. The counters need both stationary and orbiting bodies and both
                    // directions to appear.
                    if ((orbit.period() != 0 && (orbit.period() < 0.2 || orbit.period() > 2.0))
                            || orbit.size() < .75F || orbit.size() >= 1.75F
                            || orbit.bearing() < 0 || orbit.bearing() >= 360
                            || orbit.phaseTick() < 0 || orbit.phaseTick() >= 24_000
                            || orbit.color() < 0 || orbit.color() > 0xffffff)
                        throw new IllegalStateException("Random body bounds failed");
                }
            }
            if (stationary == 0 || orbiting == 0 || clockwise == 0 || counterclockwise == 0)
                throw new IllegalStateException("Random body pool coverage failed");
            // A sun with a size page compiles to the single-body scalar fields: an empty body
            // list, sunSize 0.5, period 1 and bearing −1. Normal Time alone likewise gives no
            // bodies, with period 1 and size 1.
            PortDayCycle explicitController = PortDayCycle.compile(List.of(id.apply("size/small"),
                    id.apply("celestial/sun")), seed, origin);
            PortDayCycle normalTime = PortDayCycle.compile(List.of(PortDayCycle.NORMAL_TIME), seed, origin);
            if (!explicitController.bodies().isEmpty() || explicitController.sunSize() != .5F
                    || explicitController.period() != 1 || explicitController.bearing() != -1
                    || !normalTime.bodies().isEmpty() || normalTime.period() != 1 || normalTime.sunSize() != 1)
                throw new IllegalStateException("Explicit/Normal Time default changed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
    /**
     * Overload for the executes without a sky argument, forwarding null so no sky page is added.
     */
    private static int createEclipseAge(CommandContext<CommandSourceStack> context) { return createEclipseAge(context, null); }
    /**
     * Builds a two-body writing, a red sun followed by a large moon, laid out according to the
     * mode word. It checks the expected overlap and body light at the origin tick plus color and
     * movement rules, then creates the Age, reports the overlap and probes the clock. Only the
     * five listed modes are accepted.
     */
    private static int createEclipseAge(CommandContext<CommandSourceStack> context, String skyTail) {
        try {
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            String fixture = StringArgumentType.getString(context, "mode");
            if (!java.util.Set.of("aligned", "partial", "clear", "below", "moving").contains(fixture))
                throw new IllegalArgumentException("Use aligned, partial, clear, below or moving");
            long seed = LongArgumentType.getLong(context, "seed");
            ServerLevel level = context.getSource().getServer().overworld();
            long origin = PortDayCycle.nativeTicks(level);
            java.util.ArrayList<Identifier> writing = new java.util.ArrayList<>();
            writing.add(id.apply("period/zero"));
            // partial puts a number page before the sun's phase and adds number and size pages,
            // moving the pair off exact alignment so the overlap is strictly between 0 and 1.
            if (fixture.equals("partial")) writing.add(id.apply("number/13"));
            writing.add(id.apply(fixture.equals("below") ? "phase/nadir" : "phase/zenith"));
            if (fixture.equals("partial")) writing.addAll(Stream.of("number/24", "size/large").map(id).toList());
            // The sun is stopped, except in moving mode, where it has a half period. below puts
            // the sun at nadir, while every other mode keeps it at zenith.
            writing.addAll(Stream.of("number/24", "color/red", "celestial/sun", fixture.equals("moving") ? "period/half" : "period/zero")
                    .map(id).toList());
            // The moon is at nadir for below and clear and at zenith otherwise, so aligned puts
            // both bodies at zenith.
            writing.add(id.apply(fixture.equals("below") || fixture.equals("clear") ? "phase/nadir" : "phase/zenith"));
            if (fixture.equals("partial")) writing.add(id.apply("number/24"));
            writing.addAll(Stream.of("size/large", "celestial/moon", "weather/off", "lighting/normal", "terrain/flat")
                    .map(id).toList());
            if (skyTail != null) {
                PortSkyStyle.valueOf(skyTail.toUpperCase(java.util.Locale.ROOT));
                writing.add(id.apply("sky/" + skyTail.toLowerCase(java.util.Locale.ROOT)));
            }
            PortDayCycle cycle = PortDayCycle.compile(writing, seed, origin);
            List<PortCelestialBody> bodies = cycle.bodies();
            float eclipse = PortCelestialBody.eclipseAt(bodies, origin);
            // && binds tighter than ||. Aligned and moving must give an overlap of 1 and body
            // light 0.15, partial must fall strictly between 0 and 1, and clear and below must
            // give 0.
            if (!PortAuthoredWriting.supports(writing)
                    || (fixture.equals("aligned") || fixture.equals("moving"))
                    && (Math.abs(eclipse - 1) > .0001F || Math.abs(cycle.bodyLight(origin) - .15F) > .0001F)
                    || fixture.equals("partial") && !(eclipse > 0 && eclipse < 1)
                    || (fixture.equals("clear") || fixture.equals("below")) && eclipse != 0)
                throw new IllegalStateException("Eclipse fixture failed: " + fixture);
            PortCelestialBody sun = bodies.get(0), moon = bodies.get(1);
            // A body must not eclipse itself. At full overlap the sun's eclipse color is 0xfccccc
            // and the moon's is 0. In moving mode the overlap must drop after 100 ticks and be 0
            // after 800.
            if (sun.eclipse(List.of(sun, sun), origin) != 0 || sun.eclipseColor(1) != 0xfccccc
                    || moon.eclipseColor(1) != 0
                    || fixture.equals("moving") && (PortCelestialBody.eclipseAt(bodies, origin + 100)
                    >= eclipse || PortCelestialBody.eclipseAt(bodies, origin + 800) != 0))
                throw new IllegalStateException("Eclipse color/movement invariant failed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), cycle);
            // skyShade is 1 − 0.65 × overlap, so a full eclipse shades the sky to 0.35 and half
            // overlap to 0.675.
            context.getSource().sendSuccess(() -> Component.literal("Eclipse fixture " + fixture
                    + " overlap=" + eclipse + " bodyLight=" + cycle.bodyLight(origin)
                    + " skyShade=" + (1 - .65F * eclipse)), false);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }
    /**
     * Creates a flat Age with three independently modified bodies. Each group of modifier pages
     * applies to the celestial page that ends it. It checks the per-body results, the 20-body
     * limit, that modifiers reset after each body, light aggregation across several bodies, and
     * the cycle codec.
     */
    private static int createMultiBodyAge(CommandContext<CommandSourceStack> context) {
        try {
            java.util.function.Function<String, Identifier> id = tail -> Identifier.fromNamespaceAndPath("rivencraft", tail);
            List<Identifier> writing = Stream.of(
                    "period/zero", "phase/zenith", "size/large", "number/24", "color/red", "celestial/sun",
                    "period/zero", "phase/nadir", "size/small", "number/24", "color/blue", "celestial/moon",
                    "period/half", "phase/rising", "angle/east", "direction/counterclockwise", "number/12",
                    "color/green", "celestial/sun", "weather/off", "lighting/normal", "terrain/flat").map(id).toList();
            ServerLevel level = context.getSource().getServer().overworld();
            long seed = LongArgumentType.getLong(context, "seed");
            long origin = PortDayCycle.nativeTicks(level);
            PortDayCycle cycle = PortDayCycle.compile(writing, seed, origin);
            List<PortCelestialBody> bodies = cycle.bodies();
            // Expected results: a red sun at 240 × 65536, which is 0xf00000, size 2.0; a blue moon
            // at 0xf0, size 0.5; and a green sun at 12 × 10 = 120 shifted by 8, which is 0x7800,
            // with default size 1.0, bearing 90 and angle ≈ −93 after 100 ticks. Light at the
            // origin tick is 1 because the first sun is stopped at zenith.
            if (!PortAuthoredWriting.supports(writing) || bodies.size() != 3
                    || bodies.get(0).kind() != 1 || bodies.get(0).color() != 0xf00000
                    || bodies.get(0).size() != 2.0F
                    || bodies.get(1).kind() != 2 || bodies.get(1).color() != 0x00f0
                    || bodies.get(1).size() != 0.5F
                    || bodies.get(2).color() != 0x7800 || bodies.get(2).size() != 1.0F
                    || bodies.get(2).bearing() != 90 || Math.abs(bodies.get(2).angle(origin + 100) + 93.0F) > .001F
                    || cycle.bodyLight(origin) != 1.0F)
                throw new IllegalStateException("Independent body fixture failed");
            // Ten Normal Time pages expand to twenty bodies and must still be valid. One more sun
            // makes the writing invalid, so twenty bodies is the limit.
            List<Identifier> atLimit = new java.util.ArrayList<>();
            for (int index = 0; index < 10; index++) atLimit.add(PortDayCycle.NORMAL_TIME);
            PortDayCycle fullPool = PortDayCycle.compile(atLimit, seed, origin);
            if (!PortDayCycle.validWriting(atLimit) || fullPool.bodies().size() != 20)
                throw new IllegalStateException("Body limit rejected valid writing");
            List<Identifier> overfull = new java.util.ArrayList<>(atLimit);
            overfull.add(id.apply("celestial/sun"));
            if (PortDayCycle.validWriting(overfull)) throw new IllegalStateException("Body limit not enforced");
            // After the red large sun, the modifiers reset: the moon has color −1 and size 1.
            // celestial/normal_time expands into two bodies whose angles are 180° apart.
            PortDayCycle resetPattern = PortDayCycle.compile(Stream.of("number/24", "color/red", "size/large",
                    "celestial/sun", "size/normal", "celestial/moon", "celestial/normal_time").map(id).toList(), seed, origin);
            List<PortCelestialBody> resetBodies = resetPattern.bodies();
            if (resetBodies.size() != 4 || resetBodies.get(1).color() != -1 || resetBodies.get(1).size() != 1
                    || resetBodies.get(2).color() != -1 || resetBodies.get(3).size() != 1
                    || Math.abs(Math.abs(resetBodies.get(2).angle(origin) - resetBodies.get(3).angle(origin)) - 180) > .001F)
                throw new IllegalStateException("Body modifier reset/paired expansion failed");
            // Two moons at zenith give 0.36, twice the 0.18 one moon gives in the single-body
            // fixture, while two suns at zenith stay at 1.
            PortDayCycle moonPair = PortDayCycle.compile(Stream.of("period/zero", "phase/zenith", "celestial/moon",
                    "period/zero", "phase/zenith", "celestial/moon").map(id).toList(), seed, origin);
            PortDayCycle sunPair = PortDayCycle.compile(Stream.of("period/zero", "phase/zenith", "celestial/sun",
                    "period/zero", "phase/zenith", "celestial/sun").map(id).toList(), seed, origin);
            if (Math.abs(moonPair.bodyLight(origin) - .36F) > .0001F || sunPair.bodyLight(origin) != 1)
                throw new IllegalStateException("Multi-body light aggregation failed");
            com.google.gson.JsonElement encoded = PortDayCycle.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, cycle)
                    .getOrThrow();
            if (!cycle.equals(PortDayCycle.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, encoded).getOrThrow()))
                throw new IllegalStateException("Body profile codec round trip failed");
            PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(writing, seed, PortAgeTerrain.FLAT);
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(writing, context.getSource().getServer().registryAccess());
            RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, environment.weather(), environment.lighting(), environment.sky(),
                    PortAgeColors.compile(writing, seed), cycle);
            return probeDayCycle(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
    * Development commands that create test Ages and verify their colors, day cycle, sky and
    * catalog round-trip.
    */
    private static int createBodyAge(CommandContext<CommandSourceStack> context) {
        // Validates the body and phase words before building anything. Any body other than sun or
        // moon, or any phase that isPhase rejects, gives one usage message.
        try {
            Function<String, Identifier> key = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            var celestial = key.apply("celestial/" + StringArgumentType.getString(context, "body"));
            var phase = key.apply("phase/" + StringArgumentType.getString(context, "phase"));
            if (!celestial.getPath().equals("celestial/sun")
                    && !celestial.getPath().equals("celestial/moon")
                    || !PortDayCycle.isPhase(phase)) {
                throw new IllegalArgumentException("Use sun/moon and rising/zenith/setting/nadir");
            }
            // A stopped single-body writing with bearing east, large size and a red color group of
            // 24. It compiles to the scalar single-body fields: sunSize 2 and bearing 90. Its
            // celestial color is 24 × 10 = 240 red, 0xF00000, and the sky color stays −1.
            var pages = Stream.of("period/zero", phase.getPath(), "angle/east", "size/large",
                            "number/24", "color/red", celestial.getPath(), "weather/off", "lighting/normal", "terrain/flat")
                    .map(key).toList();
            var server = context.getSource().getServer();
            long seed = LongArgumentType.getLong(context, "seed");
            long ticks = PortDayCycle.nativeTicks(server.overworld());
            var cycle = PortDayCycle.compile(pages, seed, ticks);
            var colors = PortAgeColors.compile(pages, seed);
            if (!PortAuthoredWriting.supports(pages)
                    || !cycle.singleBody() || colors.celestial() != 0xF00000 || colors.sky() != -1
                    || cycle.sunSize() != 2F || cycle.bearing() != 90) {
                throw new IllegalStateException("Single-body fixture failed");
            }
            // For both body kinds and every phase, a stopped body must report mode 1 for a sun or
            // 2 for a moon, and must hold the phase offset. Light at zenith is 1 for a sun and
            // 0.18 for a moon, and 0 at every other phase.
            for (String kind : List.of("sun", "moon")) {
                var body = key.apply("celestial/" + kind);
                int mode = kind.equals("sun") ? 1 : 2;
                for (var fixture : Map.of("rising", 0, "zenith", 6000,
                        "setting", 12000, "nadir", 18000).entrySet()) {
                    var check = PortDayCycle.compile(List.of(
                            key.apply("period/zero"),
                            key.apply("phase/" + fixture.getKey()),
                            body), seed, ticks);
                    float light = fixture.getKey().equals("zenith")
                            ? mode == 2 ? .18F : 1F
                            : 0F;
                    if (check.bodyMode() != mode || check.ticks(ticks) != fixture.getValue().intValue()
                            || Math.abs(check.bodyLight(ticks) - light) > 0.0001F) {
                        throw new IllegalStateException("Single-body phase/light invariant failed");
                    }
                }
                // A counterclockwise half period from zenith runs at twice the speed in reverse:
                // 100 ticks later it reads 6000 − 200 = 5800. number/12 on a large body gives 0.25
                // + 12 × 2.75/24 = 1.625.
                var moving = PortDayCycle.compile(Stream.of(
                        "period/half", "phase/zenith", "direction/counterclockwise", "number/12", "size/large", body.getPath())
                        .map(key).toList(),
                        seed, ticks);
                if (moving.sunSize() != 1.625F || moving.ticks(ticks + 100L) != 5800L
                        || Math.abs(moving.bodyAngle(ticks + 100L) + 3F) > 0.0001F
                        || !PortDayCycle.validWriting(List.of(
                                body, PortDayCycle.NORMAL_TIME))
                        || !PortDayCycle.validWriting(List.of(
                                body, body))
                        || !PortDayCycle.validWriting(List.of(
                                body, key.apply("size/large")))) {
                    throw new IllegalStateException("Single-body modifier/order invariant failed");
                }
            }
            // A saved profile with sun_size but no body fields must decode as body mode 0 rather
            // than a single body.
            var older = PortDayCycle.CODEC.parse(
                    JsonOps.INSTANCE, JsonParser.parseString(
                            "{\"authored\":true,\"period\":1,\"stopped_time\":0,\"sun_size\":2}")).getOrThrow();
            if (older.bodyMode() != 0 || older.singleBody()) {
                throw new IllegalStateException("Old paired body default failed");
            }
            var selection = PortEnvironmentSelection.resolve(pages, seed,
                    PortAgeTerrain.FLAT);
            if (selection.sky() != PortSkyStyle.OVERWORLD) {
                throw new IllegalStateException("Single body selected an incompatible sky");
            }
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes, PortAgeTerrain.FLAT, null, null, 0,
                    null, null, selection.weather(), selection.lighting(), selection.sky(), colors, cycle);
            // The colors probe runs first. The day cycle probe runs only if colors pass, otherwise
            // the command returns 0.
            return probeColors(context) == 1 ? probeDayCycle(context) : 0;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Creates a flat Age whose color groups fill the sky, ambient and celestial slots in turn,
     * with the celestial group built from the phase, color and number arguments. It checks the
     * expected packed colors and other grouping cases, then creates the Age and probes colors and
     * clock.
     */
    private static int createCelestialColorAge(CommandContext<CommandSourceStack> context) {
        try {
            Function<String, Identifier> key = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            var phase = key.apply("phase/" + StringArgumentType.getString(context, "phase"));
            var color = key.apply("color/" + StringArgumentType.getString(context, "color"));
            if (!PortDayCycle.isPhase(phase)
                    || !PortAgeColors.isColor(color)) {
                throw new IllegalArgumentException("Use rising/zenith/setting/nadir and red/green/blue/white/black");
            }
            // number/10 blue, closed by the sky page, gives sky 100. number/20 white, closed by
            // AMBIENT, gives 200 × 0x010101 = 0xC8C8C8. The final number and color, closed by
            // NORMAL_TIME, give the celestial color.
            var pages = List.of(key.apply(
                    "number/10"), key.apply("color/blue"), key.apply("sky/overworld"),
                    key.apply("number/20"), key.apply("color/white"), PortAgeColors.AMBIENT,
                    key.apply("period/zero"), phase, key.apply("number/"
                            + IntegerArgumentType.getInteger(context, "number")),
                    color, PortDayCycle.NORMAL_TIME, key.apply("weather/off"),
                    key.apply("lighting/normal"), key.apply("terrain/flat"));
            long seed = LongArgumentType.getLong(context, "seed");
            var colors = PortAgeColors.compile(pages, seed);
            // Each number step is worth 10 in one channel: red 24 gives 240 << 16 = 0xF00000,
            // green 5 gives 50 << 8, and white 10 gives 100 × 0x010101 = 0x646464. Black falls
            // through to 0.
            int amount = IntegerArgumentType.getInteger(context, "number") * 10;
            int expected = switch (color.getPath()) {
                case "color/red" -> amount << 16;
                case "color/green" -> amount << 8;
                case "color/blue" -> amount;
                case "color/white" -> amount * 0x010101;
                default -> 0;
            };
            if (!PortAuthoredWriting.supports(pages)
                    || !colors.equals(new PortAgeColors(100, 0xC8C8C8, expected))) {
                throw new IllegalStateException("Celestial color fixture failed");
            }
            // Two red groups followed by black, closed by Normal Time, must give celestial
            // 0xF00000 with sky and ambient unset (−1).
            var overlap = PortAgeColors.compile(Stream.of(
                    "number/24", "color/red", "number/24", "color/red", "number/24", "color/black",
                    "size/large", "celestial/normal_time", "sky/overworld", "lighting/ambient_color")
                    .map(key).toList(), seed);
            // red 10 closed by Normal Time becomes celestial 0x640000, and the trailing green 5
            // with no closing page becomes the sky color 0x003200.
            var partial = PortAgeColors.compile(Stream.of(
                    "number/10", "color/red", "celestial/normal_time", "number/5", "color/green")
                    .map(key).toList(), seed);
            var unknown = List.of(key.apply("color/blue"), PortDayCycle.NORMAL_TIME);
            // An older record with only sky and ambient must equal the two-argument constructor.
            var legacy = PortAgeColors.CODEC.parse(
                    JsonOps.INSTANCE, JsonParser.parseString(
                            "{\"sky\":100,\"ambient\":-1}")).getOrThrow();
            if (!overlap.equals(new PortAgeColors(-1, -1, 0xF00000))
                    || !partial.equals(new PortAgeColors(0x003200, -1, 0x640000))
                    || !legacy.equals(new PortAgeColors(100, -1))
                    || !PortAgeColors.compile(unknown, seed).equals(
                            PortAgeColors.compile(unknown, seed))
                    || PortAgeColors.compile(unknown, seed).sky() != -1) {
                throw new IllegalStateException("Celestial color grouping/default invariant failed");
            }
            var server = context.getSource().getServer();
            var cycle = PortDayCycle.compile(pages, seed,
                    PortDayCycle.nativeTicks(server.overworld()));
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            var selection = PortEnvironmentSelection.resolve(pages, seed,
                    PortAgeTerrain.FLAT);
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null, selection.weather(), selection.lighting(), selection.sky(),
                    colors, cycle);
            return probeColors(context) == 1 ? probeDayCycle(context) : 0;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Creates a flat Age with authored sky and ambient colors under the chosen sky style. It
     * checks the packed results and the edge cases of the color compiler, then creates the Age
     * with bright lighting and probes the live color attributes.
     */
    private static int createColorAge(CommandContext<CommandSourceStack> context) {
        try {
            String skyPath = StringArgumentType
                    .getString(context, "sky").toLowerCase(Locale.ROOT);
            // valueOf rejects unknown sky names before any page is built. The lower-cased word is
            // reused as the sky page path.
            var sky = PortSkyStyle.valueOf(skyPath.toUpperCase(Locale.ROOT));
            var pages = Stream.of(
                    "number/10", "color/red", "number/5", "color/green", "number/15", "color/blue",
                    "sky/" + skyPath, "number/20", "color/white", "number/10", "color/black",
                    "number/5", "color/green", "number/10", "color/blue",
                    "lighting/ambient_color", "lighting/bright", "weather/off", "terrain/flat")
                    .map(path -> Identifier.fromNamespaceAndPath("rivencraft", path)).toList();
            long seed = LongArgumentType.getLong(context, "seed");
            var compiled = PortAgeColors.compile(pages, seed);
            Function<String, Identifier> key = path -> Identifier.fromNamespaceAndPath("rivencraft", path);
            var overflow = PortAgeColors.compile(List.of(
                    key.apply("number/24"), key.apply("color/red")), seed);
            var missing = PortAgeColors.compile(List.of(
                    key.apply("number/0"), key.apply("color/blue")), seed);
            var compound = PortAgeColors.compile(List.of(
                    key.apply("number/24"), key.apply("color/white"), key.apply("number/24"), key.apply("color/red")), seed);
            var unknown = List.of(key.apply("color/blue"));
            // Red 10, green 5 and blue 15 give sky 0x643296. White 20 gives 200 in each channel,
            // black 10 takes away 100, then green 5 and blue 10 give ambient 0x6496C8. Red 24
            // gives 0xF00000, number 0 gives 0, and white 24 plus red 24 clamps red at 0xFF,
            // giving 0xFFF0F0.
            if (!PortAuthoredWriting.supports(pages)
                    || compiled.sky() != 0x643296 || compiled.ambient() != 0x6496C8
                    || !compiled.equals(PortAgeColors.compile(pages, seed))
                    || overflow.sky() != 0xF00000 || missing.sky() != 0
                    || compound.sky() != 0xFFF0F0 || !PortAgeColors.compile(unknown, seed).equals(
                            PortAgeColors.compile(unknown, seed))
                    || PortAgeColors.validNumbers(List.of(key.apply("number/5")))
                    || !PortAgeColors.compile(List.of(), seed)
                            .equals(PortAgeColors.NATIVE)) {
                throw new IllegalStateException("Authored color fixture failed");
            }
            var server = context.getSource().getServer();
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            // This backend overload takes colors but no day cycle.
            RuntimeAgeBackend.create(server, ageId(context), seed, biomes, PortAgeTerrain.FLAT,
                    null, null, 0, null, null,
                    PortWeatherMode.OFF, PortLighting.BRIGHT, sky, compiled);
            return probeColors(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Compares the environment attributes at a fixed position with the saved colors. A saved value
     * of −1 means unset and skips that comparison. Expected fog is the sky vector multiplied by
     * the level's fog shade. It also runs the catalog round trip.
     */
    private static int probeColors(CommandContext<CommandSourceStack> context) {
        var server = context.getSource().getServer();
        var level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded"));
            return 0;
        }
        var colors = PortAgeColors.forLevel(level);
        verifyCatalogRoundTrip(server);
        var position = new BlockPos(0, 80, 0);
        Vector3fc sky = level.environmentAttributes().getValue(
                EnvironmentAttributes.SKY_COLOR, position);
        Vector3fc fogColor = level.environmentAttributes().getValue(
                EnvironmentAttributes.FOG_COLOR, position);
        Vector3fc ambient = level.environmentAttributes().getValue(
                EnvironmentAttributes.AMBIENT_LIGHT_COLOR, position);
        // Expected fog is the saved sky color scaled by the level's fog shade.
        Vector3fc fogExpected = colors.sky() < 0 ? fogColor : new Vector3f(
                PortAgeColors.vector(colors.sky()))
                .mul(PortSkyStyle.fogShade(level));
        // The sky and fog check applies only when a sky color is saved, and the ambient check only
        // when an ambient color is saved. Either mismatch returns 0 rather than throwing.
        if (colors.sky() >= 0 && (!sky.equals(PortAgeColors.vector(colors.sky()))
                || !fogColor.equals(fogExpected))
                || colors.ambient() >= 0 && !ambient.equals(PortAgeColors.vector(colors.ambient()))) {
            context.getSource().sendFailure(Component.literal("Color attribute mismatch"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Color probe "
                + ageId(context) + " saved=" + colors + " sky=" + sky + " fog=" + fogColor
                + " ambient=" + ambient), false);
        return 1;
    }

    /**
     * Pins PortAgeColors.resolve with no pages to fixed expected sky values for six seeds. Ambient
     * and celestial must stay −1, and each result must be deterministic and survive the codec. It
     * then checks that any written page disables random sky and that old records decode to native
     * colors.
     */
    private static void verifyRandomSkyColors() {
        long[] seeds = {0, 1, 2, 14, 86, 87};
        int[] expected = {9091776, 9221020, 7223361, 13476748, 12035789, 4221017};
        for (int i = 0; i < seeds.length; i++) {
            var colors = PortAgeColors.resolve(List.of(), seeds[i]);
            JsonElement encoded = PortAgeColors.CODEC
                    .encodeStart(JsonOps.INSTANCE, colors).getOrThrow();
            if (colors.sky() != expected[i] || colors.ambient() != -1 || colors.celestial() != -1
                    || !colors.equals(PortAgeColors.resolve(List.of(), seeds[i]))
                    || !colors.equals(PortAgeColors.CODEC.parse(
                            JsonOps.INSTANCE, encoded).getOrThrow())) {
                throw new IllegalStateException("Random sky root-vector/persistence mismatch");
            }
        }
        // Any authored page keeps the colors exactly as compiled, without random sky.
        for (var pages : List.of(
                List.of("sky/end"), List.of("celestial/sun"),
                List.of("terrain/flat"), List.of("number/12", "color/red", "sky/overworld"),
                List.<String>of("number/0", "color/black"))) {
            var ids = pages.stream().map(path -> Identifier
                    .fromNamespaceAndPath("rivencraft", path)).toList();
            if (!PortAgeColors.resolve(ids, 87L).equals(
                    PortAgeColors.compile(ids, 87L))) {
                throw new IllegalStateException("Authored sky colors were randomized");
            }
        }
        // A record with both fields at −1 must decode to exactly PortAgeColors.NATIVE.
        var legacy = PortAgeColors.CODEC.parse(JsonOps
                .INSTANCE, JsonParser.parseString(
                        "{\"sky\":-1,\"ambient\":-1}")).getOrThrow();
        if (!legacy.equals(PortAgeColors.NATIVE)) {
            throw new IllegalStateException("Old sky-color defaults changed");
        }
    }

    /**
     * Builds the catalog payload the way the server would send it, from every level key and the
     * saved colors, day cycles and loaded descriptions. It then encodes it into a registry-aware
     * NeoForge buffer, decodes it from the same buffer and compares the result with the original.
     * The first argument of the payload is fixed at 1.
     */
    private static void verifyCatalogRoundTrip(MinecraftServer server) {
        var payload = new AgeCatalogPayload(1,
                server.levelKeys().stream().map(key -> key.identifier()).toList(),
                RuntimeAgeBackend.savedColors(server),
                RuntimeAgeBackend.savedDayCycles(server),
                RuntimeAgeBackend.loadedDescriptions(server));
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                server.registryAccess(), ConnectionType.NEOFORGE);
        try {
            AgeCatalogPayload.STREAM_CODEC.encode(buffer, payload);
            // The decoded payload must equal the one that was encoded.
            if (!payload.equals(AgeCatalogPayload.STREAM_CODEC.decode(buffer))) {
                throw new IllegalStateException("Age catalog round-trip failed");
            }
        } finally {
            // The Netty buffer is reference counted, so it is released in finally, which also runs
            // when encoding or decoding throws.
            buffer.release();
        }
    }

    /**
     * Creates an Age from explicit sky, lighting and terrain words with weather off, then prints
     * the sky probe. Unknown names fail in valueOf and are reported by the catch.
     */
    private static int createSkyAge(CommandContext<CommandSourceStack> context) {
        try {
            var sky = PortSkyStyle.valueOf(StringArgumentType
                    .getString(context, "sky").toUpperCase(Locale.ROOT));
            var lighting = PortLighting.valueOf(StringArgumentType
                    .getString(context, "lighting").toUpperCase(Locale.ROOT));
            var terrain = PortAgeTerrain.valueOf(StringArgumentType
                    .getString(context, "terrain").toUpperCase(Locale.ROOT));
            var pages = List.of(
                    Identifier.fromNamespaceAndPath("rivencraft",
                            "sky/" + sky.name().toLowerCase(Locale.ROOT)),
                    Identifier.fromNamespaceAndPath("rivencraft",
                            "lighting/" + lighting.name().toLowerCase(Locale.ROOT)),
                    Identifier.fromNamespaceAndPath("rivencraft",
                            "terrain/" + terrain.name().toLowerCase(Locale.ROOT)),
                    Identifier.fromNamespaceAndPath("rivencraft", "weather/off"));
            var server = context.getSource().getServer();
            var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
            RuntimeAgeBackend.create(server, ageId(context),
                    LongArgumentType.getLong(context, "seed"),
                    biomes, terrain, null, null, 0, null, null, PortWeatherMode.OFF, lighting, sky);
            return probeSky(context);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Reports the dimension type key, the type's sky, light, ceiling, scale and height properties,
     * and fog at a fixed position. It checks nothing, and returns 1 for any loaded Age.
     */
    private static int probeSky(CommandContext<CommandSourceStack> context) {
        Identifier id = ageId(context);
        var server = context.getSource().getServer();
        ServerLevel level = server.getLevel(ResourceKey.create(
                Registries.DIMENSION, id));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
            return 0;
        }
        DimensionType type = level.dimensionType();
        context.getSource().sendSuccess(() -> Component.literal(
                "Sky probe " + id + " type=" + level.dimensionTypeRegistration().unwrapKey().orElseThrow().identifier()
                        + " skybox=" + type.skybox() + " skylight=" + type.hasSkyLight()
                        + " ambient=" + type.ambientLight()
                        + " fog=" + level.environmentAttributes().getValue(
                                EnvironmentAttributes.FOG_COLOR,
                                new BlockPos(0, 80, 0))
                        + " ceiling=" + type.hasCeiling()
                        + " scale=" + type.coordinateScale() + " minY=" + type.minY()
                        + " height=" + type.height() + " dragon=" + type.hasEnderDragonFight()), false);
        return 1;
    }

	/**
	 * Checks environment selection for a seed and terrain without creating an Age. It covers
	 * determinism, per-axis overrides for weather and lighting, sky overrides, and the overworld
	 * sky fallback and explicit-sky precedence when celestial pages are present.
	 */
	private static int probeEnvironment(CommandContext<CommandSourceStack> context) {
		try {
			long seed = LongArgumentType.getLong(context, "seed");
			PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
			var base = PortEnvironmentSelection.resolve(List.of(), seed, terrain);
			var explicitPages = List.of(
				Identifier.fromNamespaceAndPath("rivencraft", "weather/storm"),
				Identifier.fromNamespaceAndPath("rivencraft", "lighting/bright")
			);
			var combined = PortEnvironmentSelection.resolve(explicitPages, seed, terrain);
			var weather = PortEnvironmentSelection.resolve(List.of(explicitPages.get(0)), seed, terrain);
			var lighting = PortEnvironmentSelection.resolve(List.of(explicitPages.get(1)), seed, terrain);
			var repeat = PortEnvironmentSelection.resolve(List.of(), seed, terrain);
			// Storm and bright together must set lighting to BRIGHT and weather to STORM, except
			// that CAVE forces weather OFF. A page for one axis must leave the other axes at their
			// unwritten values.
			if (!base.equals(repeat) || combined.lighting() != PortLighting.BRIGHT
				|| combined.weather() != (terrain == PortAgeTerrain.CAVE ? PortWeatherMode.OFF : PortWeatherMode.STORM)
				|| weather.lighting() != base.lighting() || lighting.weather() != base.weather()
				|| combined.sky() != base.sky() || weather.sky() != base.sky() || lighting.sky() != base.sky()) {
				throw new IllegalStateException("Environment selection invariant failed");
			}
			// Each sky page alone or combined with the other explicit pages must set exactly that
			// sky and leave weather and lighting as they would otherwise be.
			for (PortSkyStyle expectedSky : PortSkyStyle.values()) {
				Identifier skyPage = Identifier.fromNamespaceAndPath("rivencraft", "sky/" + expectedSky.name().toLowerCase(Locale.ROOT));
				var skyOnly = PortEnvironmentSelection.resolve(List.of(skyPage), seed, terrain);
				var allExplicit = PortEnvironmentSelection.resolve(List.of(skyPage, explicitPages.get(0), explicitPages.get(1)), seed, terrain);
				if (skyOnly.sky() != expectedSky || allExplicit.sky() != expectedSky
					|| skyOnly.weather() != base.weather() || skyOnly.lighting() != base.lighting()
					|| allExplicit.weather() != combined.weather() || allExplicit.lighting() != combined.lighting()) {
					throw new IllegalStateException("Sky override/independence invariant failed: " + expectedSky);
				}
			}
			// Each celestial page must force the overworld sky. An explicit sky page must still
			// win whether it comes before or after the celestial page.
			for (String family : List.of("normal_time", "sun", "moon")) {
				Identifier celestialPage = Identifier.fromNamespaceAndPath("rivencraft", "celestial/" + family);
				var celestial = PortEnvironmentSelection.resolve(List.of(celestialPage), seed, terrain);
				if (celestial.sky() != PortSkyStyle.OVERWORLD || celestial.weather() != base.weather()
					|| celestial.lighting() != base.lighting()) {
					throw new IllegalStateException("Celestial-compatible sky fallback failed: " + family);
				}
				for (PortSkyStyle expectedSky : PortSkyStyle.values()) {
					Identifier skyPage = Identifier.fromNamespaceAndPath("rivencraft", "sky/" + expectedSky.name().toLowerCase(Locale.ROOT));
					if (PortSkyStyle.resolve(List.of(celestialPage, skyPage), seed) != expectedSky
						|| PortSkyStyle.resolve(List.of(skyPage, celestialPage), seed) != expectedSky) {
						throw new IllegalStateException("Explicit sky lost precedence for " + family);
					}
				}
			}
			context.getSource().sendSuccess(() -> Component.literal("Environment probe seed=" + seed
				+ " terrain=" + terrain + " selected=" + base + " explicit=" + combined
				+ " deterministic=true skyOverrides=true celestialFallback=true"), false);
			return 1;
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Creates an Age from explicit lighting and terrain with normal weather, using a backend
	 * overload that takes no sky or colors. It then prints the lighting probe.
	 */
	private static int createLightingAge(CommandContext<CommandSourceStack> context) {
		try {
			PortLighting mode = PortLighting.valueOf(StringArgumentType.getString(context, "mode").toUpperCase(Locale.ROOT));
			PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
			var pages = List.of(
				Identifier.fromNamespaceAndPath("rivencraft", "lighting/" + mode.name().toLowerCase(Locale.ROOT)),
				Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT))
			);
			MinecraftServer server = context.getSource().getServer();
			var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
			RuntimeAgeBackend.create(server, ageId(context), LongArgumentType.getLong(context, "seed"), biomes, terrain, null,
				null, 0, null, null, PortWeatherMode.NORMAL, mode);
			return probeLighting(context);
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Reports the dimension type's sky-light and ambient-light settings next to the overworld's,
	 * plus the raw brightness two blocks above the minimum build height at the origin. The monster
	 * darkness test uses a RandomSource seeded 0, so repeated probes roll the same result.
	 */
	private static int probeLighting(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		MinecraftServer server = context.getSource().getServer();
		var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		context.getSource().sendSuccess(() -> Component.literal("Lighting probe " + id
			+ " type=" + level.dimensionTypeRegistration().unwrapKey().orElseThrow().identifier()
			+ " skylight=" + level.dimensionType().hasSkyLight()
			+ " ambient=" + level.dimensionType().ambientLight()
			+ " undergroundBrightness=" + level.getMaxLocalRawBrightness(new BlockPos(0, level.getMinY() + 2, 0))
			+ " vanillaDarkEnough=" + Monster.isDarkEnoughToSpawn(
				level, new BlockPos(0, level.getMinY() + 2, 0), RandomSource.create(0))
			+ " overworldSkylight=" + server.overworld().dimensionType().hasSkyLight()
			+ " overworldAmbient=" + server.overworld().dimensionType().ambientLight()
		), false);
		return 1;
	}

	/**
	 * Reports the highest obstruction and the surface landing from PortAgeTravel for a block
	 * column. A null landing gives result 0, so a failed landing is visible in the command result.
	 */
	private static int probeSurface(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		int x = IntegerArgumentType.getInteger(context, "x");
		int z = IntegerArgumentType.getInteger(context, "z");
		var highest = PortAgeTravel.highestObstruction(level, x, z);
		var landing = PortAgeTravel.findSurfaceLanding(level, x, z);
		context.getSource().sendSuccess(() -> Component.literal("Surface probe " + id
			+ " highest=" + highest + " landing=" + landing), false);
		return landing == null ? 0 : 1;
	}

	/**
	 * Creates a flat Age whose only page is the weather mode, passed to the backend overload that
	 * ends at weather, then prints the weather probe.
	 */
	private static int createWeatherAge(CommandContext<CommandSourceStack> context) {
		try {
			PortWeatherMode mode = PortWeatherMode.valueOf(StringArgumentType.getString(context, "mode").toUpperCase(Locale.ROOT));
			Identifier id = ageId(context);
			MinecraftServer server = context.getSource().getServer();
			var pages = List.of(Identifier.fromNamespaceAndPath("rivencraft", "weather/" + mode.name().toLowerCase(Locale.ROOT)));
			var biomes = PortAuthoredWriting.biomePlan(pages, server.registryAccess());
			RuntimeAgeBackend.create(server, id, LongArgumentType.getLong(context, "seed"), biomes,
				PortAgeTerrain.FLAT, null, null, 0, null, null, mode);
			return probeWeather(context);
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Requires the level to be a PortAgeLevel, because the weather mode and its own weather data
	 * live there. The independent flag compares object identity with the server's shared weather
	 * data, so true means the Age does not share overworld weather.
	 */
	private static int probeWeather(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		MinecraftServer server = context.getSource().getServer();
		var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (!(level instanceof PortAgeLevel portLevel)) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		var weather = portLevel.getWeatherData();
		context.getSource().sendSuccess(() -> Component.literal("Weather probe " + id
			+ " mode=" + portLevel.weatherMode()
			+ " raining=" + weather.isRaining()
			+ " thundering=" + weather.isThundering()
			+ " rainTicks=" + weather.getRainTime()
			+ " thunderTicks=" + weather.getThunderTime()
			+ " independent=" + (weather != server.getWeatherData())
			+ " overworldRaining=" + server.getWeatherData().isRaining()
			+ " overworldThundering=" + server.getWeatherData().isThundering()), false);
		return 1;
	}

	/**
	 * Shortest createAge: no biome plan. Each overload passes its arguments on and adds one
	 * default.
	 */
	private static int createAge(CommandContext<CommandSourceStack> context, PortAgeTerrain terrain) {
		return createAge(context, terrain, null);
	}

	private static int createAge(CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomes) {
		return createAge(context, terrain, biomes, null);
	}

	/**
	 * Counts surface blocks made of the Rocks plan's materials over block columns 0 to 63 on x and
	 * z, which is chunks 0 to 3. The count is also the command result. An Age without a Rocks plan
	 * fails early.
	 */
	private static int probeRocks(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null || !(level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator) || generator.rocks() == null) {
			context.getSource().sendFailure(Component.literal("Age has no loaded Rocks generator: " + id));
			return 0;
		}
		var materials = generator.rocks().materials().stream().map(BuiltInRegistries.BLOCK::getValue).toList();
			int count = 0;
		for (int x = 0; x < 64; x++) {
			for (int z = 0; z < 64; z++) {
				// The MOTION_BLOCKING height is the first free y above a column, so subtracting 1
				// reads its top block.
				int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
				var state = level.getBlockState(new BlockPos(x, y, z));
				if (materials.stream().anyMatch(state::is)) {
					count++;
				}
			}
		}
			int placed = count;
			context.getSource().sendSuccess(() -> Component.literal("Rocks probe " + id
				+ " materials=" + generator.rocks().materials() + " count=" + placed), false);
			return placed;
	}

	/**
	 * Counts flower and log blocks in a fixed band from y 4 to 31 over block columns 0 to 63.
	 * Blocks are counted, not plants, so one tree adds each of its log blocks. The total is
	 * returned as the result.
	 */
	private static int probeVegetation(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		int flowers = 0;
		int logs = 0;
		for (int x = 0; x < 64; x++) {
			for (int z = 0; z < 64; z++) {
				for (int y = 4; y < 32; y++) {
					var state = level.getBlockState(new BlockPos(x, y, z));
					if (state.is(BlockTags.FLOWERS)) {
						flowers++;
					}
					if (state.is(BlockTags.LOGS)) {
						logs++;
					}
				}
			}
		}
		int flowerCount = flowers;
		int logCount = logs;
		context.getSource().sendSuccess(() -> Component.literal("Vegetation probe " + id
			+ " flowers=" + flowerCount + " logs=" + logCount), false);
		return flowerCount + logCount;
	}

	/**
	 * Ten rounds of flowers, trees and huge trees, thirty pages in total, so the vegetation plan
	 * sees each feature stacked ten times.
	 */
	private static PortVegetationPlan testVegetation() {
		ArrayList<Identifier> pages = new ArrayList<>();
		for (int index = 0; index < 10; index++) {
			pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/flowers"));
			pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/trees"));
			pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/huge_trees"));
		}
		return PortAuthoredWriting.vegetationPlan(pages);
	}

	/**
	 * Eight stacked dungeon pages, as used by create_dungeons on standard terrain.
	 */
	private static int testDungeons() {
		Identifier page = Identifier.fromNamespaceAndPath("rivencraft", "feature/dungeons");
		return PortAuthoredWriting.dungeonCount(Collections.nCopies(8, page));
	}

	/**
	 * Creates an Age from a terrain page followed by eight dungeon pages, after checking the
	 * stacking and terrain rules for dungeons. The biome plan is completed with the seed, and the
	 * feature plan is reported afterwards.
	 */
	private static int createDungeonTerrain(CommandContext<CommandSourceStack> context) {
		try {
			PortAgeTerrain terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
			Identifier terrainPage = Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT));
			Identifier dungeon = Identifier.fromNamespaceAndPath("rivencraft", "feature/dungeons");
			Identifier caveTerrain = Identifier.fromNamespaceAndPath("rivencraft", "terrain/cave");
			ArrayList<Identifier> pages = new ArrayList<>(Collections.nCopies(8, dungeon));
			pages.addFirst(terrainPage);
			ArrayList<Identifier> caveMaximum = new ArrayList<>(Collections.nCopies(32, dungeon));
			caveMaximum.addFirst(caveTerrain);
			// On cave terrain, thirty-two dungeon pages must count as 32. A thirty-third must make
			// the writing unsupported, and so must cave terrain with surface lakes.
			if (PortAuthoredWriting.dungeonCount(caveMaximum) != 32) {
				throw new IllegalStateException("Cave Dungeons stacking failed");
			}
				caveMaximum.add(dungeon);
				if (PortAuthoredWriting.supports(caveMaximum)
					|| PortAuthoredWriting.supports(List.of(caveTerrain,
						Identifier.fromNamespaceAndPath("rivencraft", "feature/surface_lakes")))) {
					throw new IllegalStateException("Dungeon cap/lake restriction changed");
				}
				// Dungeons must be rejected on flat and void even when the dungeon page comes
				// before the terrain page.
				for (String lockedTerrain : List.of("flat", "void")) {
					if (PortAuthoredWriting.supports(List.of(dungeon,
						Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + lockedTerrain)))) {
						throw new IllegalStateException("Dungeons unexpectedly accepted unsupported terrain");
					}
				}
			MinecraftServer server = context.getSource().getServer();
			int count = PortAuthoredWriting.dungeonCount(pages);
			var biomes = PortAuthoredWriting.biomePlan(pages, server, LongArgumentType.getLong(context, "seed"));
			int created = createAge(context, terrain, biomes, null, null, count);
			return created == 0 ? 0 : probeFeaturePlan(context);
		} catch (IllegalArgumentException | IllegalStateException exception) {
			context.getSource().sendFailure(Component.literal(exception.getMessage()));
			return 0;
		}
	}

	/**
	 * Counts spawner block entities in a chunks × chunks square starting at chunk (0, 0). The
	 * default is 4, and the argument allows 1 to 4. The generator's dungeon count is printed
	 * beside it for comparison, and the spawner count is the result.
	 */
	private static int probeDungeons(CommandContext<CommandSourceStack> context, int chunks) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null || !(level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator)) {
			context.getSource().sendFailure(Component.literal("Age has no loaded feature generator: " + id));
			return 0;
		}
			int count = generator.dungeons();
		int spawners = 0;
		for (int x = 0; x < chunks; x++) {
			for (int z = 0; z < chunks; z++) {
				var chunk = level.getChunk(x, z);
				for (BlockPos pos : chunk.getBlockEntitiesPos()) {
					if (chunk.getBlockState(pos).is(Blocks.SPAWNER)) {
						spawners++;
					}
				}
			}
		}
		int placed = spawners;
		context.getSource().sendSuccess(() -> Component.literal("Dungeons probe " + id
			+ " pages=" + count + " chunks=" + chunks + "x" + chunks + " spawners=" + placed), false);
		return placed;
	}

	/**
	 * Eight rounds of surface, deep and lava lake pages, 24 feature pages. Unless the fluids are
	 * random, each feature page comes after a water block page, so every lake is authored as
	 * water.
	 */
	private static PortLakePlan testLakes(long seed, boolean randomFluids) {
		ArrayList<Identifier> pages = new ArrayList<>();
		for (int index = 0; index < 8; index++) {
			for (String feature : List.of("surface_lakes", "deep_lakes", "lava_lakes")) {
				if (!randomFluids) {
					pages.add(PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("water")));
				}
				pages.add(Identifier.fromNamespaceAndPath("rivencraft", "feature/" + feature));
			}
		}
		return PortAuthoredWriting.lakePlan(pages, seed);
	}

	/**
	 * Loads a one-chunk ring around chunks 0 to 3 on each axis, then counts water and lava blocks
	 * inside those sixteen chunks. The lake plan's size, distinct fluids and hash are printed, and
	 * the total fluid count is the result.
	 */
	private static int probeLakes(CommandContext<CommandSourceStack> context) {
		Identifier id = ageId(context);
		var level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) {
			context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
			return 0;
		}
		var lakes = level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator generator
			? generator.lakes() : null;
		for (int x = -1; x <= 4; x++) {
			for (int z = -1; z <= 4; z++) {
				level.getChunk(x, z);
			}
		}
		// fluids[0] counts water and fluids[1] counts lava. The callback increments an array slot
		// because the lambda cannot assign to a local.
		int[] fluids = new int[2];
		for (int x = 0; x < 4; x++) {
			for (int z = 0; z < 4; z++) {
				level.getChunk(x, z).findBlocks(state -> state.is(Blocks.WATER) || state.is(Blocks.LAVA),
					(pos, state) -> fluids[state.is(Blocks.WATER) ? 0 : 1]++);
			}
		}
			int waterCount = fluids[0];
			int lavaCount = fluids[1];
			context.getSource().sendSuccess(() -> Component.literal("Lakes probe " + id
				+ " pages=" + (lakes == null ? 0 : lakes.choices().size())
				+ " fluids=" + (lakes == null ? List.of() : lakes.choices().stream().map(PortLakePlan.Choice::fluid).distinct().toList())
				+ " plan=" + (lakes == null ? 0 : lakes.choices().hashCode())
				+ " water=" + waterCount + " lava=" + lavaCount), false);
			return waterCount + lavaCount;
	}

    /**
     * Creates an Age on the given terrain from a forest biome page and four floating-island pages,
     * each preceded by a gold block page unless the materials are random. Only
     * IllegalArgumentException is caught around plan building and creation.
     */
    private static int createIslandAge(
            CommandContext<CommandSourceStack> context, boolean randomMaterials) {
        PortAgeTerrain terrain;
        try {
            terrain = PortAgeTerrain.valueOf(
                    StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal("Unknown island test terrain"));
            return 0;
        }

        List<Identifier> pages = new ArrayList<>();
        pages.add(Identifier.fromNamespaceAndPath("rivencraft", "terrain/" + terrain.name().toLowerCase(Locale.ROOT)));
        pages.add(Identifier.fromNamespaceAndPath("rivencraft", "biome/forest"));
        int required = 4;
        for (int i = 0; i < required; i++) {
            if (!randomMaterials) {
                pages.add(PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("gold_block")));
            }
            pages.add(PortTerrainFeaturePlan.FLOATING_ISLANDS);
        }

        try {
            long seed = LongArgumentType.getLong(context, "seed");
            var registries = context.getSource().getServer().registryAccess();
            PortBiomePlan biomes = PortAuthoredWriting.biomePlan(pages, registries);
            PortTerrainFeaturePlan features = PortAuthoredWriting.terrainFeaturePlan(pages, seed);
            return createAge(context, terrain, biomes, null, null, 0, null, features);
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Counts island material blocks from y 128 to 239 in chunks 0 to 3, after loading a one-chunk
     * ring around them, and hashes every non-air block in that band. The count is the result, and
     * the fingerprint allows runs to be compared.
     */
    private static int probeIslands(CommandContext<CommandSourceStack> context) {
        Identifier id = ageId(context);
        ServerLevel level = context.getSource().getServer()
                .getLevel(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, id));
        if (level == null || !(level.getChunkSource().getGenerator() instanceof PortFeatureChunkGenerator features)
                || features.terrainFeatures() == null) {
            context.getSource().sendFailure(Component.literal("Age has no loaded island generator: " + id));
            return 0;
        }
        List<PortTerrainFeaturePlan.Choice> choices = features.terrainFeatures().choices();
        List<Identifier> materials = choices.stream()
                .map(PortTerrainFeaturePlan.Choice::material)
                .distinct()
                .toList();
        List<net.minecraft.world.level.block.Block> blocks = materials.stream()
                .map(net.minecraft.core.registries.BuiltInRegistries.BLOCK::getValue)
                .toList();
        for (int x = -1; x <= 4; x++) {
            for (int z = -1; z <= 4; z++) {
                level.getChunk(x, z);
            }
        }
        int[] count = {0};
        long[] fingerprint = {0L};
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                level.getChunk(x, z).findBlocks(
                        state -> !state.isAir(),
                        (pos, state) -> {
                            // Only the island height band is counted and hashed.
                            if (pos.getY() >= 128 && pos.getY() < 240) {
                            if (blocks.stream().anyMatch(state::is)) {
                                count[0]++;
                            }
                            // Each block's term is its packed position times a constant, XORed
                            // with its state string's hash. The terms are summed, so the
                            // fingerprint does not depend on the order findBlocks visits blocks.
                            fingerprint[0] += pos.asLong() * -7046029254386353131L
                                    ^ state.toString().hashCode();
                            }
                        });
            }
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Islands probe " + id + " pages=" + choices.size()
                        + " materials=" + materials + " count=" + count[0]
                        + " fingerprint=" + fingerprint[0]), false);
        return count[0];
    }

    /**
     * Four pairs of a gold block page and a rocks page, so each of the four rocks is authored as
     * gold.
     */
    private static PortRockPlan fourGoldRocks(long seed) {
        Identifier block = PortRegistryPages.blockPageId(Identifier.withDefaultNamespace("gold_block"));
        Identifier feature = Identifier.fromNamespaceAndPath("rivencraft", "feature/rocks");
        List<Identifier> pages = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            pages.add(block);
            pages.add(feature);
        }
        return PortAuthoredWriting.rockPlan(pages, seed);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan) {
        return createAge(context, terrain, biomePlan, rockPlan, null);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan) {
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, 0);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons) {
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, null);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan) {
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, lakePlan, null);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan,
            PortTerrainFeaturePlan terrainFeaturePlan) {
        // The default environment is normal weather, normal lighting and the overworld sky.
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, lakePlan, terrainFeaturePlan,
                new PortEnvironmentSelection(PortWeatherMode.NORMAL, PortLighting.NORMAL, PortSkyStyle.OVERWORLD));
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan,
            PortTerrainFeaturePlan terrainFeaturePlan, PortEnvironmentSelection environment) {
        // The default day cycle is PortDayCycle.NATIVE.
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, lakePlan, terrainFeaturePlan,
                environment, PortDayCycle.NATIVE);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan,
            PortTerrainFeaturePlan terrainFeaturePlan, PortEnvironmentSelection environment, PortDayCycle dayCycle) {
        // The default colors are PortAgeColors.NATIVE, which completes the overload chain.
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, lakePlan, terrainFeaturePlan,
                environment, dayCycle, PortAgeColors.NATIVE);
    }

    /**
     * Reads the name and seed from the context itself, so it works only under command nodes that
     * define both arguments. A backend refusal becomes a failure and 0. On success it broadcasts
     * to operators and reports the seed the level actually has.
     */
    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan,
            PortTerrainFeaturePlan terrainFeaturePlan, PortEnvironmentSelection environment, PortDayCycle dayCycle,
            PortAgeColors colors) {
        String name = StringArgumentType.getString(context, "name");
        Identifier id = Identifier.fromNamespaceAndPath("rivencraft", "age/" + name);
        long seed = LongArgumentType.getLong(context, "seed");
        ServerLevel level;
        try {
            level = RuntimeAgeBackend.create(context.getSource().getServer(), id, seed, biomePlan, terrain,
                    rockPlan, vegetationPlan, dungeons, lakePlan, terrainFeaturePlan, environment.weather(),
                    environment.lighting(), environment.sky(), colors, dayCycle);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Created " + id + " with seed " + level.getSeed() + " terrain=" + terrain), true);
        return 1;
    }

    /**
     * Hashes the WORLD_SURFACE height at the corner block of four chunks spaced four apart, after
     * loading each chunk. With offset 0 the chunks are visited in the order (0,0), (0,4), (4,0),
     * (4,4), each folded in as fingerprint = 31 × fingerprint + height, starting from 1.
     */
    private static int sampleAge(CommandContext<CommandSourceStack> context, int chunkOffset) {
        Identifier id = ageId(context);
        ServerLevel level = context.getSource().getServer()
                .getLevel(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, id));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
            return 0;
        }

        int fingerprint = 1;
        for (int x = 0; x < 2; x++) {
            for (int z = 0; z < 2; z++) {
                int chunkX = chunkOffset + x * 4;
                int chunkZ = chunkOffset + z * 4;
                level.getChunk(chunkX, chunkZ);
                fingerprint = 31 * fingerprint
                        + level.getHeight(
                                Heightmap.Types.WORLD_SURFACE, chunkX * 16, chunkZ * 16);
            }
        }
        int result = fingerprint;
        context.getSource().sendSuccess(() -> Component.literal(
                id + " seed=" + level.getSeed() + " chunkOffset=" + chunkOffset + " terrain=" + result), false);
        return 1;
    }

    /**
     * Checks return-link issuing without touching the world first, then on the world's stored
     * visit data after creating a void Age. It flushes storage and reports status. The three modes
     * are checked on a fresh empty visit set that the calls share, so the order of the checks
     * matters.
     */
    private static int createReturnFixture(CommandContext<CommandSourceStack> context) {
        Identifier id = ageId(context);
        PortAgeVisits visits = new PortAgeVisits(List.of());
        PortConfig.ReturnLinkMode disabled = PortConfig.ReturnLinkMode.DISABLED;
        PortConfig.ReturnLinkMode always = PortConfig.ReturnLinkMode.ALWAYS;
        PortConfig.ReturnLinkMode once = PortConfig.ReturnLinkMode.ON_CREATION;
        // DISABLED and ALWAYS must issue nothing, or issue every time, without marking the Age
        // visited. ON_CREATION must issue once and then refuse, because its first call records the
        // visit.
        if (PortReturnLinks.shouldIssue(disabled, visits, id) || visits.hasVisited(id)
                || !PortReturnLinks.shouldIssue(always, visits, id)
                || !PortReturnLinks.shouldIssue(always, visits, id) || visits.hasVisited(id)
                || !PortReturnLinks.shouldIssue(once, visits, id)
                || PortReturnLinks.shouldIssue(once, visits, id)) {
            throw new IllegalStateException("Return Link mode regression");
        }

        // The visit marked above must survive the codec, so a decoded set still refuses a second
        // ON_CREATION link.
        JsonElement encoded = PortAgeVisits.CODEC.encodeStart(JsonOps.INSTANCE, visits).getOrThrow();
        PortAgeVisits decoded = PortAgeVisits.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
        if (!decoded.hasVisited(id) || PortReturnLinks.shouldIssue(once, decoded, id)) {
            throw new IllegalStateException("Return Link visit codec regression");
        }

        LinkBookTarget target = new LinkBookTarget(Identifier.fromNamespaceAndPath("minecraft", "overworld"),
                12.25D, 80.5D, -42.75D, 135.0F, -20.0F);
        // The book must be a Linking Book carrying exactly this target, named Return Link, with no
        // link properties component.
        ItemStack book = PortReturnLinks.createBook(target);
        if (!book.is(Rivencraft.LINKING_BOOK.get()) || !target.equals(book.get(Rivencraft.LINK_BOOK_TARGET.get()))
                || !book.getHoverName().getString().equals("Return Link") || book.has(Rivencraft.LINK_PROPERTIES.get())) {
            throw new IllegalStateException("Return Link book component regression");
        }

        MinecraftServer server = context.getSource().getServer();
        RuntimeAgeBackend.create(server, id, LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
        // Visit data is stored in the overworld's data storage. Right after creation, ON_CREATION
        // must issue once and then refuse.
        PortAgeVisits saved = server.overworld().getDataStorage().computeIfAbsent(PortAgeVisits.TYPE);
        if (!PortReturnLinks.shouldIssue(once, saved, id)
                || PortReturnLinks.shouldIssue(once, saved, id)) {
            throw new IllegalStateException("Return Link world marker regression");
        }
        // saveAndJoin writes the storage out before the status is reported, so return_link_status
        // can check the marker after a restart.
        server.overworld().getDataStorage().saveAndJoin();
        return returnLinkStatus(context);
    }

    private static int returnLinkStatus(CommandContext<CommandSourceStack> context) {
        PortAgeVisits visits = context.getSource().getServer().overworld().getDataStorage()
                .computeIfAbsent(PortAgeVisits.TYPE);
        context.getSource().sendSuccess(() -> Component.literal(
                ageId(context) + " Return Link mode=" + PortConfig.RETURN_LINK_MODE.get()
                        + "; ON_CREATION issued=" + visits.hasVisited(ageId(context))), false);
        return 1;
    }

    /**
     * Creates a void Age and requires its landing point to be (0, 64, 0), then runs the platform
     * probe. Unlike most handlers, it has no catch, so the IllegalStateException here goes to the
     * dispatcher.
     */
    private static int createPlatform(CommandContext<CommandSourceStack> context) {
        ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
        BlockPos landing = PortAgeTravel.findLanding(level);
        if (!new BlockPos(0, 64, 0).equals(landing)) {
            throw new IllegalStateException("Unexpected Void landing: " + landing);
        }
        return probePlatform(context);
    }

    /**
     * Checks each block of the 3 × 3 cloud platform at y 63 around the origin: break strength 0.3,
     * solid and a full collision box, no pick item and no drops. It then checks that the platform
     * is neither a material page nor an item.
     */
    private static int probePlatform(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded: " + ageId(context)));
            return 0;
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = new BlockPos(x, 63, z);
                var state = level.getBlockState(pos);
                if (!state.is(Rivencraft.CLOUD_PLATFORM.get())
                        || state.getDestroySpeed(level, pos) != 0.3F
                        || !state.isSolidRender() || !state.isCollisionShapeFullBlock(level, pos)
                        || !state.getCloneItemStack(level, pos, false).isEmpty()
                        || !Block.getDrops(state, level, pos, null).isEmpty()) {
                    throw new IllegalStateException("Platform properties mismatch at " + pos);
                }
            }
        }
        Identifier id = Identifier.fromNamespaceAndPath("rivencraft", "cloud_platform");
        // The platform must not be a solid material or a registered block page, and its item form
        // must be air, so it can never be obtained.
        if (PortRegistryPages.solidMaterialIds().contains(id)
                || PortRegistryPages.find(PortRegistryPages.blockPageId(id)) != null
                || !Rivencraft.CLOUD_PLATFORM.get().asItem().equals(Items.AIR)) {
            throw new IllegalStateException("Platform is obtainable as an item or material Page");
        }
        context.getSource().sendSuccess(() -> Component.literal(
                ageId(context) + " platform passed: solid/opaque, strength 0.3, no loot/pick item/material Page"), false);
        return 1;
    }

    /**
     * Creates a flat Age carrying the given number of accelerated-tick pages, from 0 to 256, after
     * checking page counting and the attempt budget. It then configures acceleration on the level
     * and reports it.
     */
    private static int createAccelerated(CommandContext<CommandSourceStack> context) {
        int count = IntegerArgumentType.getInteger(context, "pages");
        ArrayList<Identifier> pages = new ArrayList<>();
        pages.add(Identifier.fromNamespaceAndPath("rivencraft", "terrain/flat"));
        for (int i = 0; i < count; i++) {
            pages.add(PortAcceleratedTicks.PAGE);
        }
        // The budget is 3 × pages × sections, capped at the last argument: (1, 8) gives 24 and
        // (32, 8) gives 768. With both inputs at Integer.MAX_VALUE it must still return the cap,
        // 16384, and a cap of 0 gives 0.
        if (!PortAuthoredWriting.supports(pages)
                || !PortAuthoredWriting.isPageImplemented(PortAcceleratedTicks.PAGE)
                || PortAcceleratedTicks.pageCount(pages) != count
                || PortAcceleratedTicks.attemptBudget(1, 8, 16_384) != 24
                || PortAcceleratedTicks.attemptBudget(32, 8, 16_384) != 768
                || PortAcceleratedTicks.attemptBudget(Integer.MAX_VALUE, Integer.MAX_VALUE, 16_384)
                        != 16_384
                || PortAcceleratedTicks.attemptBudget(32, 8, 0) != 0) {
            throw new IllegalStateException("Accelerated writing/budget regression");
        }
        ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.FLAT);
        // configure runs after creation because it needs the live level.
        PortAcceleratedTicks.configure(level, count);
        return acceleration(context);
    }

    /**
     * Reports the configured page count, the extra attempts per eligible section as 3 × pages, and
     * the two config limits for chunks and attempts.
     */
    private static int acceleration(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded: " + ageId(context)));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(ageId(context) + " Accelerated pages="
                + PortAcceleratedTicks.pages(level) + "; extra attempts/eligible section="
                + (3L * PortAcceleratedTicks.pages(level))
                + "; max loaded chunks=" + PortConfig.ACCELERATED_MAX_CHUNKS.get()
                + "; max attempts/tick=" + PortConfig.ACCELERATED_MAX_ATTEMPTS.get()), false);
        return 1;
    }

    /**
     * Loads the chunk holding block (x, z), using x >> 4 to get the chunk coordinate, then reports
     * the biome key at y 4 in that column.
     */
    private static int sampleBiome(CommandContext<CommandSourceStack> context) {
        Identifier id = ageId(context);
        ServerLevel level = context.getSource().getServer()
                .getLevel(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, id));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded: " + id));
            return 0;
        }
        int x = IntegerArgumentType.getInteger(context, "x");
        int z = IntegerArgumentType.getInteger(context, "z");
        level.getChunk(x >> 4, z >> 4);
        Identifier biome = level.getBiome(new BlockPos(x, 4, z))
                .unwrapKey()
                .orElseThrow()
                .identifier();
        context.getSource().sendSuccess(() -> Component.literal(
                id + " biome at " + x + "," + z + "=" + biome), false);
        return 1;
    }

    /**
     * Every Age command maps the bare name argument into the rivencraft namespace under age/, so
     * foo becomes rivencraft:age/foo.
     */
    private static Identifier ageId(CommandContext<CommandSourceStack> context) {
        return Identifier.fromNamespaceAndPath("rivencraft", "age/" + StringArgumentType.getString(context, "name"));
    }

    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private PortAgeCommands() {
    }
}
