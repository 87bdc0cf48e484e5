package net.priredor.rivencraft.age;

import com.google.gson.JsonElement;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.writing.PortAuthoredWriting;
import net.priredor.rivencraft.writing.PortRegistryPages;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;

public final class PortAgeCommands {

    private static int createIslandAge(
            CommandContext<CommandSourceStack> context, boolean randomMaterials) {
        PortAgeTerrain terrain;
        try {
            // Terrain names are matched case-insensitively against the enum. An unknown name is
            // reported as a failure and the command returns 0.
            terrain = PortAgeTerrain.valueOf(
                    StringArgumentType.getString(context, "terrain").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal("Unknown island test terrain"));
            return 0;
        }

        List<Identifier> pages = new ArrayList<>();
        // The page list is the terrain page, the forest biome, then four floating-island pages. In
        // fixed mode each island page is preceded by a gold block material page. In random mode no
        // material pages are added.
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

    private static int probeIslands(CommandContext<CommandSourceStack> context) {
        Identifier id = ageId(context);
        ServerLevel level = context.getSource().getServer()
                .getLevel(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, id));
        // This covers an Age that is not loaded, one with another generator type, and one whose
        // generator has no terrain feature plan.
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
        // This loads a 6x6 area of chunks, from -1 to 4 on both axes. The 4x4 block scanned below,
        // chunks 0 to 3, therefore has a loaded chunk on every side.
        for (int x = -1; x <= 4; x++) {
            for (int z = -1; z <= 4; z++) {
                level.getChunk(x, z);
            }
        }
        // These are one-element arrays because the block callback may only capture effectively
        // final locals. Its updates go through the array slot instead.
        int[] count = {0};
        long[] fingerprint = {0L};
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                level.getChunk(x, z).findBlocks(
                        state -> !state.isAir(),
                        (pos, state) -> {
                            // Only the island height band is counted and hashed.
                            if (pos.getY() >= 128 && pos.getY() < 240) {
                            // The count covers only blocks matching one of the planned materials,
                            // and it is the command's return value.
                            if (blocks.stream().anyMatch(state::is)) {
                                count[0]++;
                            }
                            // Multiplication binds tighter than XOR, so each block adds (packed
                            // position times the constant) XOR the state-string hash. Because the
                            // terms are summed, chunk and block visiting order does not change the
                            // result. Overflow wraps silently, and every non-air block in the band
                            // counts, not only the material blocks.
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
     * Each gold block material page directly precedes the rocks feature page it applies to,
     * repeated four times.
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

    /**
     * Each overload in this chain fills in one default. Vegetation defaults to null, dungeons to
     * 0, lake to null and features to null. Environment defaults to NORMAL weather and lighting
     * with an OVERWORLD sky. Day cycle and colors default to NATIVE.
     */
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
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, lakePlan, terrainFeaturePlan,
                new PortEnvironmentSelection(PortWeatherMode.NORMAL, PortLighting.NORMAL, PortSkyStyle.OVERWORLD));
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan,
            PortTerrainFeaturePlan terrainFeaturePlan, PortEnvironmentSelection environment) {
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, lakePlan, terrainFeaturePlan,
                environment, PortDayCycle.NATIVE);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan,
            PortTerrainFeaturePlan terrainFeaturePlan, PortEnvironmentSelection environment, PortDayCycle dayCycle) {
        return createAge(context, terrain, biomePlan, rockPlan, vegetationPlan, dungeons, lakePlan, terrainFeaturePlan,
                environment, dayCycle, PortAgeColors.NATIVE);
    }

    private static int createAge(
            CommandContext<CommandSourceStack> context, PortAgeTerrain terrain, PortBiomePlan biomePlan,
            PortRockPlan rockPlan, PortVegetationPlan vegetationPlan, int dungeons, PortLakePlan lakePlan,
            PortTerrainFeaturePlan terrainFeaturePlan, PortEnvironmentSelection environment, PortDayCycle dayCycle,
            PortAgeColors colors) {
        String name = StringArgumentType.getString(context, "name");
        // The id built here must match ageId, since later commands look the Age up by that
        // identifier.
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
        // Passing true also broadcasts the creation to other operators.
        context.getSource().sendSuccess(() -> Component.literal(
                "Created " + id + " with seed " + level.getSeed() + " terrain=" + terrain), true);
        return 1;
    }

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
                // With offset 0 this samples chunks (0,0), (0,4), (4,0) and (4,4). Those are block
                // columns (0,0), (0,64), (64,0) and (64,64). The hash is order-dependent, so x
                // must stay the outer loop for results to stay comparable.
                int chunkX = chunkOffset + x * 4;
                int chunkZ = chunkOffset + z * 4;
                // The chunk is generated before its heightmap is read.
                level.getChunk(chunkX, chunkZ);
                fingerprint = 31 * fingerprint
                        + level.getHeight(
                                Heightmap.Types.WORLD_SURFACE, chunkX * 16, chunkZ * 16);
            }
        }
        // This copy exists because fingerprint is reassigned and so cannot be captured by the
        // message lambda.
        int result = fingerprint;
        context.getSource().sendSuccess(() -> Component.literal(
                id + " seed=" + level.getSeed() + " chunkOffset=" + chunkOffset + " terrain=" + result), false);
        return 1;
    }

    private static int createReturnFixture(CommandContext<CommandSourceStack> context) {
        Identifier id = ageId(context);
        PortAgeVisits visits = new PortAgeVisits(List.of());
        PortConfig.ReturnLinkMode disabled = PortConfig.ReturnLinkMode.DISABLED;
        PortConfig.ReturnLinkMode always = PortConfig.ReturnLinkMode.ALWAYS;
        PortConfig.ReturnLinkMode once = PortConfig.ReturnLinkMode.ON_CREATION;
        // These calls must stay in this order, because the shown results only hold if an
        // ON_CREATION check records the visit. On a fresh, empty visit set, DISABLED never issues,
        // and ALWAYS issues twice without marking the Age as visited. ON_CREATION issues once and
        // then refuses, so the first ON_CREATION call has to be the one that marks it.
        if (PortReturnLinks.shouldIssue(disabled, visits, id) || visits.hasVisited(id)
                || !PortReturnLinks.shouldIssue(always, visits, id)
                || !PortReturnLinks.shouldIssue(always, visits, id) || visits.hasVisited(id)
                || !PortReturnLinks.shouldIssue(once, visits, id)
                || PortReturnLinks.shouldIssue(once, visits, id)) {
            // The fixture checks throw instead of calling sendFailure, so any mismatch aborts the
            // whole command.
            throw new IllegalStateException("Return Link mode regression");
        }

        JsonElement encoded = PortAgeVisits.CODEC.encodeStart(JsonOps.INSTANCE, visits).getOrThrow();
        PortAgeVisits decoded = PortAgeVisits.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
        // The visit recorded above must survive the JSON round trip. Otherwise a reload would hand
        // out a second ON_CREATION book.
        if (!decoded.hasVisited(id) || PortReturnLinks.shouldIssue(once, decoded, id)) {
            throw new IllegalStateException("Return Link visit codec regression");
        }

        LinkBookTarget target = new LinkBookTarget(Identifier.fromNamespaceAndPath("minecraft", "overworld"),
                12.25D, 80.5D, -42.75D, 135.0F, -20.0F);
        ItemStack book = PortReturnLinks.createBook(target);
        // The book must be a linking book carrying exactly this target and named "Return Link". It
        // must not carry link properties.
        if (!book.is(Rivencraft.LINKING_BOOK.get()) || !target.equals(book.get(Rivencraft.LINK_BOOK_TARGET.get()))
                || !book.getHoverName().getString().equals("Return Link") || book.has(Rivencraft.LINK_PROPERTIES.get())) {
            throw new IllegalStateException("Return Link book component regression");
        }

        MinecraftServer server = context.getSource().getServer();
        RuntimeAgeBackend.create(server, id, LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
        PortAgeVisits saved = server.overworld().getDataStorage().computeIfAbsent(PortAgeVisits.TYPE);
        // Creating the Age does not itself set the world marker. The first ON_CREATION check
        // against saved data must issue and the second must not. The flush below writes that
        // marker to disk before the status is read back.
        if (!PortReturnLinks.shouldIssue(once, saved, id)
                || PortReturnLinks.shouldIssue(once, saved, id)) {
            throw new IllegalStateException("Return Link world marker regression");
        }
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

    private static int createPlatform(CommandContext<CommandSourceStack> context) {
        ServerLevel level = RuntimeAgeBackend.create(context.getSource().getServer(), ageId(context),
                LongArgumentType.getLong(context, "seed"), null, PortAgeTerrain.VOID);
        BlockPos landing = PortAgeTravel.findLanding(level);
        // An empty Void Age must land players at (0,64,0), directly on the platform checked at y
        // 63.
        if (!new BlockPos(0, 64, 0).equals(landing)) {
            throw new IllegalStateException("Unexpected Void landing: " + landing);
        }
        return probePlatform(context);
    }

    private static int probePlatform(CommandContext<CommandSourceStack> context) {
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ageId(context)));
        if (level == null) {
            context.getSource().sendFailure(Component.literal("Age not loaded: " + ageId(context)));
            return 0;
        }
        // This checks the 3x3 platform under the landing spot, centred on x = 0, z = 0.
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
        // The platform must not be usable as a material page and must have no item form. Its item
        // has to resolve to air.
        if (PortRegistryPages.solidMaterialIds().contains(id)
                || PortRegistryPages.find(PortRegistryPages.blockPageId(id)) != null
                || !Rivencraft.CLOUD_PLATFORM.get().asItem().equals(Items.AIR)) {
            throw new IllegalStateException("Platform is obtainable as an item or material Page");
        }
        context.getSource().sendSuccess(() -> Component.literal(
                ageId(context) + " platform passed: solid/opaque, strength 0.3, no loot/pick item/material Page"), false);
        return 1;
    }

    private static int createAccelerated(CommandContext<CommandSourceStack> context) {
        int count = IntegerArgumentType.getInteger(context, "pages");
        ArrayList<Identifier> pages = new ArrayList<>();
        pages.add(Identifier.fromNamespaceAndPath("rivencraft", "terrain/flat"));
        for (int i = 0; i < count; i++) {
            pages.add(PortAcceleratedTicks.PAGE);
        }
        // These fixed budgets are consistent with pages × 8 × 3, capped by the last argument. For
        // example, 1 page gives 24 and 32 pages give 768. The MAX_VALUE case must clamp to 16,384
        // instead of overflowing, and a cap of 0 must give 0.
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
        // The tick rate is configured only after the Age exists, since it is keyed to the created
        // level.
        PortAcceleratedTicks.configure(level, count);
        return acceleration(context);
    }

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
        // An arithmetic shift floors for negatives, so x = -1 maps to chunk -1, not 0.
        level.getChunk(x >> 4, z >> 4);
        Identifier biome = level.getBiome(new BlockPos(x, 4, z))
                .unwrapKey()
                .orElseThrow()
                .identifier();
        context.getSource().sendSuccess(() -> Component.literal(
                id + " biome at " + x + "," + z + "=" + biome), false);
        return 1;
    }

    private static Identifier ageId(CommandContext<CommandSourceStack> context) {
        return Identifier.fromNamespaceAndPath("rivencraft", "age/" + StringArgumentType.getString(context, "name"));
    }
}
