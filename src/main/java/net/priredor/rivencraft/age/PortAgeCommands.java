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

/** Development commands for the runtime Age prototype. */
public final class PortAgeCommands {
    /**
     * Registers the whole development tree under one root literal. Optional trailing arguments map
     * to fixed defaults in their handlers: material_probe uses chunk 0,0 and sample uses offset 0.
     * dungeons_probe uses 4 chunks (range 1 to 4), the size, angle, phase and cycle commands pass
     * -1, which lies outside their 0 to 24 number range, and missing structure or sky values are
     * passed as null. Mode suggestions for lighting and weather are the lower-cased enum names.
     * They only suggest values, because the argument remains a free single word.
     */
    public static void register(RegisterCommandsEvent event) {
        // The admin-level requirement sits on the root literal, so every subcommand below inherits
        // it. A source that fails the check cannot see or run any of them.
        event.getDispatcher().register(Commands.literal("rivencraft_port").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.literal("recipe_discovery_probe")
                    .executes(context -> {
                        // The recipe probe runs against the overworld, so it needs no Age. The
                        // success reply follows only if the probe returns without throwing.
                        PortProgressionProbe.recipeDiscovery(context.getSource().getServer().overworld());
                        context.getSource().sendSuccess(
                            () -> Component.literal("Recipe discovery checks passed for all six crafting unlocks"), false);
                        return 1;
                    }))
                .then(Commands.literal("compat")
                    .executes(context -> {
                        StringBuilder mods = new StringBuilder("Optional mods: ");
                        for (String id : new String[]{"jei", "terrablender", "biomesoplenty", "sereneseasons", "glitchcore", "ruins",
                            "create", "ponder", "immersive_portals_core", "seamlessportals", "immersive_portals_reborn"}) {
                            // A separator goes in only once the builder is longer than its bare
                            // prefix. So the first id gets none, and the output reads "Optional
                            // mods: jei=true, terrablender=false, ...". This relies on every id in
                            // the array being non-empty.
                            if (mods.length() > "Optional mods: ".length()) {
                                mods.append(", ");
                            }
                            // isLoaded checks presence only. A mod listed as true may still be
                            // unused by this mod's code paths.
                            mods.append(id).append('=').append(ModList.get().isLoaded(id));
                        }
                        context.getSource().sendSuccess(() -> Component.literal(mods.toString()), false);
                        // A TreeMap keeps the namespaces sorted in the reply. merge adds one per
                        // biome, so three minecraft biomes and one rivencraft biome print as
                        // {minecraft=3, rivencraft=1}.
                        Map<String, Integer> biomeCounts = new TreeMap<>();
                        // lookupOrThrow throws if the biome registry is absent from the server's
                        // registry access, which ends the command after the mod list was already
                        // sent.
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
                            // Only a player can receive the book. A console or command-block
                            // source fails here, before any item is built.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ItemStack book = new ItemStack(Rivencraft.LINKING_BOOK.get());
                            // The target is captured from the player at the moment the command
                            // runs. The name and the reply both describe that position and
                            // dimension, not wherever the player is later.
                            LinkBookTarget target = LinkBookTarget.at(player);
                            book.set(Rivencraft.LINK_BOOK_TARGET.get(), target);
                            book.set(DataComponents.CUSTOM_NAME,
                                Component.literal("Link to " + target.dimension()));
                            // Inventory.add reports false when the stack does not fit. The book is
                            // then dropped at the player instead of being discarded, so the
                            // command always hands out exactly one book.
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
                                    // Every fixture Age is built on VOID terrain with the seed
                                    // from the command, whatever generation settings the name
                                    // might otherwise suggest. The created level is handed
                                    // straight to the probe's create step.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
                                    // create and verify are split across two commands, so each
                                    // probe's state must survive between them. The verify commands
                                    // report "persistence" for this reason.
                                    PortBookDropConversionProbe.create(level);
                                    // The conversion work is only queued at this point. The verify
                                    // half has to run as a separate command after the server has
                                    // processed those tasks, otherwise it checks a level where
                                    // nothing has happened yet.
                                    context.getSource().sendSuccess(() -> Component.literal(
                                        "Drop sources queued; run drop_conversion_probe after server tasks complete"), false);
                                    return 1;
                                }))))
                    .then(Commands.literal("drop_conversion_probe")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                // The probe looks up an existing dimension by the Age id and never
                                // creates one. The matching create_..._fixture command has to have
                                // run first under the same name.
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                // A missing level is thrown as an exception instead of being
                                // answered with sendFailure and a zero result. The dispatcher then
                                // reports it as a command error. This happens when the Age was
                                // never created or is not currently loaded.
                                if (level == null) {
                                    throw new IllegalArgumentException("Age not loaded");
                                }
                                PortBookDropConversionProbe.verify(level);
                                context.getSource().sendSuccess(() -> Component.literal(
                                    "Universal book drop conversion/ownership checks passed"), false);
                                return 1;
                            })))
                    .then(Commands.literal("create_book_stand_fixture")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .executes(context -> {
                                    // Unlike the drop-conversion fixture, this one reports its
                                    // checks as passed directly after create. A later
                                    // book_stand_probe then checks that the state persisted.
                                    ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                                        LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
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
                                ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(
                                    Registries.DIMENSION, ageId(context)));
                                if (level == null) throw new IllegalArgumentException("Age not loaded");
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
                                // Chunk 0,0 is fetched, and generated if needed, before
                                // verification, so the dropped-book check runs against a chunk
                                // that is present in the level rather than one that has not been
                                // loaded.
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
                                        final PortAgeTerrain terrain;
                                        try {
                                            // Locale.ROOT keeps the upper-casing independent of
                                            // the server's default locale, so "void" always
                                            // becomes "VOID" and matches the enum constant.
                                            // valueOf throws IllegalArgumentException for any name
                                            // that is not a constant.
                                            terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain")
                                                .toUpperCase(Locale.ROOT));
                                        } catch (IllegalArgumentException exception) {
                                            // This list of terrain names is a fixed literal. It
                                            // does not follow PortAgeTerrain, so it has to be
                                            // edited by hand when constants are added or renamed.
                                            context.getSource().sendFailure(Component.literal(
                                                "Unknown terrain; use standard, amplified, island, cave, flat, or void"));
                                            // Returning zero after sendFailure leaves no Age
                                            // created for an unknown terrain name.
                                            return 0;
                                        }
                                        // When the terrain argument is omitted, the branch above
                                        // uses STANDARD. This path is reached only with an
                                        // explicit name that parsed.
                                        return createAge(context, terrain);
                                    })))))
                    .then(Commands.literal("create_multi")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .then(Commands.argument("seed", LongArgumentType.longArg())
                                .then(Commands.argument("terrain", StringArgumentType.word())
                                    .executes(context -> {
                                        final PortAgeTerrain terrain;
                                        try {
                                            terrain = PortAgeTerrain.valueOf(StringArgumentType.getString(context, "terrain")
                                                .toUpperCase(Locale.ROOT));
                                        } catch (IllegalArgumentException exception) {
                                            // This list names only the three terrains the
                                            // multi-biome plan supports, not every constant.
                                            context.getSource().sendFailure(Component.literal("Unknown terrain; use cave, flat, or void"));
                                            return 0;
                                        }
                                        // A valid enum name is not enough here. Only CAVE, FLAT
                                        // and VOID get a biome plan, so every other terrain is
                                        // rejected after parsing succeeded. The two checks produce
                                        // different messages.
                                        if (terrain != PortAgeTerrain.CAVE && terrain != PortAgeTerrain.FLAT
                                                && terrain != PortAgeTerrain.VOID) {
                                            context.getSource().sendFailure(Component.literal(
                                                "Multi-biome probe supports cave, flat, or void only"));
                                            return 0;
                                        }
                                        // The plan always tiles exactly two vanilla biomes. A cave
                                        // terrain gets lush_caves and dripstone_caves, and flat or
                                        // void get plains and forest.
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
                                    // One seed drives every resolver below. The same seed
                                    // therefore reproduces the same terrain, biomes, features,
                                    // environment, day cycle and colours. The empty lists mean
                                    // none of the resolvers is given any input entries.
                                    long seed = LongArgumentType.getLong(context, "seed");
                                    PortRandomAgeSelection.Selection selected = PortRandomAgeSelection.select(
                                        context.getSource().getServer(), seed);
                                    PortEnvironmentSelection environment = PortEnvironmentSelection.resolve(
                                        List.of(), seed, selected.terrain());
                                    // The day cycle is resolved relative to the overworld's native
                                    // tick count, read at the moment the command runs.
                                    PortDayCycle cycle = PortDayCycle.resolve(List.of(), seed,
                                        PortDayCycle.nativeTicks(context.getSource().getServer().overworld()));
                                    // Features are chosen after the terrain and biome selection
                                    // and depend on it. Reordering these steps would change the
                                    // inputs the feature selection receives.
                                    PortRandomFeatureSelection.Selection features = PortRandomFeatureSelection.select(
                                        context.getSource().getServer(), seed, selected.terrain(), selected.biomes());
                                    int created = createAge(context, selected.terrain(), selected.biomes(),
                                        features.rocks(), null, features.dungeons(), features.lakes(), features.terrain(),
                                        environment, cycle, PortAgeColors.resolve(List.of(), seed));
                                    // The plan summary is sent only when createAge reported
                                    // success. A zero result means createAge has already handled
                                    // the failure, and a second message would contradict it.
                                    if (created != 0) {
                                        context.getSource().sendSuccess(() -> Component.literal(
                                            "Random Age plan: terrain=" + selected.terrain()
                                                + " biomes=" + selected.biomes()
                                                + " environment=" + environment), false);
                                    }
                                    // The createAge result is passed through, so a zero here makes
                                    // the whole command count as failed.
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
                            // The command result is the number of saved Ages, so an empty save
                            // reports 0 and counts as a failed run for anything testing the
                            // result.
                            Map<Identifier, Long> ages = RuntimeAgeBackend.savedAges(context.getSource().getServer());
                            context.getSource().sendSuccess(
                                () -> Component.literal("Saved prototype Ages: " + ages), false);
                            return ages.size();
                        }))
                    .then(Commands.literal("retire")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                String name = StringArgumentType.getString(context, "name");
                                // Unlike the other lifecycle commands, retire builds its id inline
                                // as rivencraft:age/<name>, so "test" becomes rivencraft:age/test.
                                // A word argument also admits upper-case letters and '+', which an
                                // identifier path does not accept, so such a name fails here
                                // before the backend is called.
                                Identifier id = Identifier.fromNamespaceAndPath("rivencraft", "age/" + name);
                                try {
                                    // The backend reports a bad or unknown Age through
                                    // IllegalArgumentException or IllegalStateException. Both are
                                    // turned into a failure message and a zero result, and any
                                    // other exception type propagates.
                                    RuntimeAgeBackend.retire(context.getSource().getServer(), id);
                                } catch (IllegalArgumentException | IllegalStateException exception) {
                                    context.getSource().sendFailure(Component.literal(exception.getMessage()));
                                    return 0;
                                }
                                context.getSource().sendSuccess(
                                    () -> Component.literal("Retired " + id + "; exact Age data archived"), true);
                                return 1;
                            })))
                    .then(Commands.literal("unload")
                        .then(Commands.argument("name", StringArgumentType.word())
                            .executes(context -> {
                                Identifier id = ageId(context);
                                try {
                                    // unload uses the same exception-to-failure mapping as retire.
                                    // The id comes from ageId and is not built inline.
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
                                    // reload fails through the same two exception types, and the
                                    // reply is sent only after the backend call returned normally.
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
                                    // Any long is accepted, including negative values and zero.
                                    long seed = LongArgumentType.getLong(context, "seed");
                                    try {
                                        // The new seed is handed to the backend as given. The
                                        // reply states it applies to chunks generated from now on.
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
                                // enter returns null on success and otherwise a message text. That
                                // text is forwarded to the player unchanged.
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
                                // A descriptive book is only handed out for an Age present in the
                                // saved-Age map. An unknown name produces a failure and no item.
                                if (!RuntimeAgeBackend.savedAges(context.getSource().getServer()).containsKey(id)) {
                                    context.getSource().sendFailure(Component.literal("Age not active: " + id));
                                    return 0;
                                }
                                ItemStack book = new ItemStack(Rivencraft.DESCRIPTIVE_BOOK.get());
                                // The item component stores the full Age id. The custom name below
                                // uses the bare name argument, so "test" shows as "test" while the
                                // book is bound to the id ageId builds from it.
                                book.set(Rivencraft.AGE_BOOK_ID.get(), id);
                                book.set(DataComponents.CUSTOM_NAME,
                                    Component.literal(StringArgumentType.getString(context, "name")));
                                // As with the linking book, a full inventory drops the book at the
                                // player rather than losing it.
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
     * Holds only static registration code and is never instantiated.
     */
    private PortAgeCommands() {
    }
}
