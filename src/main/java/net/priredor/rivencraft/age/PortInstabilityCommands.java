/*
 * Registers an admin-only `rivencraft_port instability` command tree for inspecting and
 * test-firing the Age instability system in the dimension the command source is in. Every branch
 * calls requireAge first, so nothing runs outside an Age. `status` only reads saved and session
 * values. `enabled`, `test_score` and `clear_test_score` change the stored flag or the session
 * override, and the remaining branches fire one provider pulse around the source or player. Pulse
 * helpers report integer result codes, which are turned into chat messages and clamped so the
 * command result is never negative.
 */
package net.priredor.rivencraft.age;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Arrays;

import net.priredor.rivencraft.block.DecayBlock;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "rivencraft")
public final class PortInstabilityCommands {
    /**
     * Holds only static command code and is never instantiated.
     */
    private PortInstabilityCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand below inherits the
        // admin-level requirement.
        event.getDispatcher().register(
                Commands.literal("rivencraft_port")
                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                        .then(Commands.literal("instability")
                                .then(Commands.literal("status").executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    ServerLevel level = requireAge(source);
                                    // Saved per-Age record looked up by level; it supplies the
                                    // frozen score, enabled flag, spawn and contributions reported
                                    // below.
                                    var age = PortInstabilityData.get(source.getServer()).age(level);
                                    // The frozen score comes from saved data and the test score
                                    // from the session-only runtime override. The spawn is
                                    // optional, so an Age with no recorded spawn prints a hint
                                    // instead of coordinates.
                                    source.sendSuccess(() -> Component.literal("Age " + level.dimension().identifier()
                                            + ": frozen score=" + age.score()
                                            + ", enabled=" + age.enabled()
                                            + ", session test score=" + PortInstabilityRuntime.testScore(level)
                                            + ", protected spawn=" + age.spawn().map(Vec3i::toShortString).orElse("not recorded; re-enter this Age")), false);
                                    // Compares the score computed from live blocks with the
                                    // effective score the runtime actually uses. The sample
                                    // denominators are fixed text in the message, not values read
                                    // from the sampler.
                                    source.sendSuccess(() -> Component.literal("  live block score=" + PortBlockInstability.score(level)
                                            + "; effective score=" + PortInstabilityRuntime.effectiveScore(level)
                                            + "; difficulty=" + PortInstabilityConfig.instabilityDifficulty()
                                            + "; samples Age=" + PortBlockInstability.sampledChunks(level) + "/401, baseline=" + PortBlockInstability.baselineSamples(source.getServer()) + "/500 [" + PortBlockInstability.baselineStatus(source.getServer()) + "]"
                                            + "; profiling=" + PortInstabilityData.get(source.getServer()).supportsProfiling(level)), false);
                                    // One chat line per recorded score contribution, showing its
                                    // reason, page and points.
                                    for (var cost : age.contributions()) source.sendSuccess(() -> Component.literal("  " + cost.reason() + " page=" + cost.page() + " +" + cost.points()), false);
                                    // Erosion is reported separately because it is a testing
                                    // policy rather than a card stored in the plan.
                                    source.sendSuccess(() -> Component.literal("  erosion testing policy (not a saved card): "
                                            + PortInstabilityRuntime.providerStatus(level, PortEnvironmentalProviders.EROSION)
                                            + "; current score=" + PortInstabilityRuntime.effectiveScore(level)), false);
                                    // Lists each provider in the current runtime plan with its
                                    // level and live status.
                                    for (var provider : PortInstabilityRuntime.plan(level).providers()) source.sendSuccess(() -> Component.literal("  " + provider.id() + " level=" + provider.level()
                                            + " [" + PortInstabilityRuntime.providerStatus(level, provider.id()) + "]"), false);
                                    return 1;
                                }))
                                .then(Commands.literal("enabled").then(Commands.argument("enabled", BoolArgumentType.bool()).executes(context -> {
                                    ServerLevel level = requireAge(context.getSource());
                                    boolean enabled = BoolArgumentType.getBool(context, "enabled");
                                    // Persists the flag only. Active status effects are cleared
                                    // when disabling, but enabling does not re-apply anything.
                                    PortInstabilityData.get(level.getServer()).enabled(level, enabled);
                                    if (!enabled) PortStatusEffectProviders.clearAge(level);
                                    context.getSource().sendSuccess(() -> Component.literal("Age instability enabled=" + enabled
                                            + "; saved score and provider selection unchanged"), false);
                                    return 1;
                                })))
                                .then(Commands.literal("test_score").then(Commands.argument("score", IntegerArgumentType.integer(0, 1_000_000)).executes(context -> {
                                    ServerLevel level = requireAge(context.getSource());
                                    // The override lives in the runtime, not in saved data, which
                                    // is why the message says a restart removes it.
                                    PortInstabilityRuntime.testScore(level, IntegerArgumentType.getInteger(context, "score"));
                                    // Status effects for the Age are cleared whenever the override
                                    // is set, mirroring clear_test_score below.
                                    PortStatusEffectProviders.clearAge(level);
                                    context.getSource().sendSuccess(() -> Component.literal("Session-only score override set; frozen score unchanged. Restart or clear_test_score removes it."), false);
                                    return 1;
                                })))
                                .then(Commands.literal("clear_test_score").executes(context -> {
                                    ServerLevel level = requireAge(context.getSource());
                                    // Passing null removes the session override, so the effective
                                    // score falls back to the live computation.
                                    PortInstabilityRuntime.testScore(level, null);
                                    PortStatusEffectProviders.clearAge(level);
                                    context.getSource().sendSuccess(() -> Component.literal("Cleared test override; restored live effective provider selection"), false);
                                    return 1;
                                }))
                                .then(Commands.literal("decay")
                                        .then(Commands.argument("color", StringArgumentType.word()).suggests((ignored, builder) -> {
                                            for (var color : DecayBlock.Color.values()) {
                                                if (color.getSerializedName().startsWith(builder.getRemaining())) builder.suggest(color.getSerializedName());
                                            }
                                            return builder.buildFuture();
                                        }).executes(context -> decay(context, 1))
                                                .then(Commands.argument("attempts", IntegerArgumentType.integer(1, 32)).executes(context -> decay(context,
                                                        IntegerArgumentType.getInteger(context, "attempts"))))))
                                .then(Commands.literal("environment")
                                        .then(Commands.argument("effect", StringArgumentType.word()).suggests((ignored, builder) -> {
                                            // Suggestion list only; the word argument accepts any
                                            // text, so the executor re-checks it.
                                            for (String effect : java.util.List.of("burning", "erosion")) if (effect.startsWith(builder.getRemaining())) builder.suggest(effect);
                                            return builder.buildFuture();
                                        }).executes(context -> {
                                            CommandSourceStack source = context.getSource();
                                            requireAge(source);
                                            String effect = StringArgumentType.getString(context, "effect");
                                            // Rejects anything but the two supported effect names
                                            // with a failure message and a result of 0.
                                            if (!effect.equals("burning") && !effect.equals("erosion")) {
                                                source.sendFailure(Component.literal("Choose burning or erosion"));
                                                return 0;
                                            }
                                            // getPlayerOrException throws when the source is not a
                                            // player, for example the server console, so this
                                            // branch needs a player.
                                            int result = PortEnvironmentalProviders.pulseForTesting(source.getPlayerOrException(), effect);
                                            // A positive result means applied. -2 gets the
                                            // water/rain explanation, and every other non-positive
                                            // result gets the generic checklist.
                                            if (result > 0) source.sendSuccess(() -> Component.literal("Applied " + effect + "; saved score/plan unchanged"), false);
                                            else source.sendFailure(Component.literal(result == -2 ? "Burning would be extinguished by water or rain" : "No effect applied. Check Age/config/provider policy, spawn protection and sky exposure; burning requires Survival/Adventure, erosion requires score >=10000 and a source fluid beside/above the targeted block."));
                                            // Negative codes such as -2 become a command result of
                                            // 0.
                                            return Math.max(0, result);
                                        })))
                                .then(Commands.literal("meteor").executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    requireAge(source);
                                    // Same player requirement as environment. Only a positive
                                    // result counts as a scheduled meteor; anything else is
                                    // reported as not scheduled and returns 0.
                                    int result = PortMeteorProvider.pulseForTesting(source.getPlayerOrException());
                                    if (result > 0) source.sendSuccess(() -> Component.literal("Meteor descent scheduled; impact in 30 ticks. Saved score/plan unchanged."), false);
                                    else source.sendFailure(Component.literal("No meteor scheduled: check cooldown (200 ticks), active flight, safe loaded terrain and Age/config/provider policy."));
                                    return Math.max(0, result);
                                }))
                                .then(Commands.literal("hazard").then(Commands.argument("type", StringArgumentType.word()).suggests((ignored, builder) -> {
                                            for (String type : java.util.List.of("lightning", "explosions")) if (type.startsWith(builder.getRemaining())) builder.suggest(type);
                                            return builder.buildFuture();
                                        }).executes(context -> {
                                            CommandSourceStack source = context.getSource();
                                            ServerLevel level = requireAge(source);
                                            String type = StringArgumentType.getString(context, "type");
                                            if (!type.equals("lightning") && !type.equals("explosions")) {
                                                source.sendFailure(Component.literal("Choose lightning or explosions"));
                                                return 0;
                                            }
                                            // Uses the source position rather than a player, so
                                            // this branch also works from non-player sources. The
                                            // boolean is true for lightning and false for
                                            // explosions.
                                            int result = PortHazardProviders.pulseForTesting(level, BlockPos.containing(source.getPosition()), type.equals("lightning"));
                                            if (result > 0) source.sendSuccess(() -> Component.literal("Triggered " + type + " in a nearby loaded chunk; saved score/plan unchanged"), false);
                                            else source.sendFailure(Component.literal(result < 0 ? "Hazard disabled by config, Age or provider policy" : "No hazard triggered: cooldown, protected spawn, unloaded terrain or event cancellation"));
                                            return Math.max(0, result);
                                        })))
                                .then(Commands.literal("pulse").then(Commands.argument("provider", StringArgumentType.word()).suggests((ignored, builder) -> {
                                    // Suggests only the path part of every card in every deck, so
                                    // suggested names rely on the default-namespace rule below.
                                    for (var deck : InstabilityProviderCatalog.Deck.values()) {
                                        for (var card : InstabilityProviderCatalog.cards(deck)) if (card.id().getPath().startsWith(builder.getRemaining())) builder.suggest(card.id().getPath());
                                    }
                                    return builder.buildFuture();
                                }).executes(context -> {
                                    CommandSourceStack source = context.getSource();
                                    ServerLevel level = requireAge(source);
                                    String name = StringArgumentType.getString(context, "provider");
                                    // Names without a namespace default to the mod's own
                                    var id = Identifier.tryParse(name.contains(":") ? name : "rivencraft:" + name);
                                    // For example, `ember` becomes `rivencraft:ember`, while
                                    // `other:ember` is parsed as typed. Malformed input makes
                                    // tryParse return null, and both that and an unlisted id abort
                                    // with a syntax error.
                                    if (id == null || !InstabilityProviderCatalog.contains(id)) throw new SimpleCommandExceptionType(Component.literal("Unknown instability provider")).create();
                                    ChunkPos chunk = ChunkPos.containing(BlockPos.containing(source.getPosition()));
                                    // getChunkNow returns null for a chunk that is not loaded
                                    // instead of loading it, so the pulse never forces chunk
                                    // generation.
                                    if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) throw new SimpleCommandExceptionType(Component.literal("Current chunk must already be loaded")).create();
                                    // A budget of 1 caps the provider at a single successful
                                    // action; its applied counter is read after the invocation.
                                    var budget = new PortInstabilityRuntime.Budget(1);
                                    // The runtime context covers only the source's own chunk and
                                    // is stamped with the current server tick.
                                    var execution = new PortInstabilityRuntime.Context(level, PortInstabilityData.get(level.getServer()).age(level), java.util.List.of(chunk), source.getServer().getTickCount(), budget);
                                    boolean attempted = PortInstabilityRuntime.invoke(execution, id, 1);
                                    // Success needs both that invoke attempted the provider and
                                    // that the budget recorded at least one applied action.
                                    boolean applied = attempted && budget.applied() > 0;
                                    if (applied) source.sendSuccess(() -> Component.literal("Applied " + id + " (" + budget.applied() + " successful action in this chunk)"), false);
                                    else source.sendFailure(Component.literal("No effect applied. Check eligible targets/terrain, sky exposure, existing effects and protection. Provider status: " + PortInstabilityRuntime.providerStatus(level, id)));
                                    return applied ? 1 : 0;
                                }))))
        );
    }

    /**
     * Shared executor for both decay forms; attempts is 1 when the optional argument is absent.
     */
    private static int decay(CommandContext<CommandSourceStack> context, int attempts) throws CommandSyntaxException {
        requireAge(context.getSource());
        // Matches the typed word case-insensitively against serialized colour names, so a fully
        // upper-case name still resolves. No match leaves color null.
        DecayBlock.Color color = Arrays.stream(DecayBlock.Color.values()).filter(value -> value.getSerializedName().equalsIgnoreCase(StringArgumentType.getString(context, "color"))).findFirst().orElse(null);
        if (color == null) {
            context.getSource().sendFailure(Component.literal("Choose blue, purple, red or white"));
            return 0;
        }
        // A negative count means decay is disabled; zero or more is the number of blocks changed
        // and is reported as success.
        int changed = PortDecayProviders.pulseForTesting(context.getSource().getPlayerOrException(), color, attempts);
        if (changed < 0) {
            context.getSource().sendFailure(Component.literal("Decay is disabled by config, Age or provider policy"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Decay " + color.getSerializedName() + ": " + changed + " block changes from " + attempts + " bounded attempts; saved score/plan unchanged"), false);
        var player = context.getSource().getPlayerOrException();
        // Reads the tracked frontier for this colour from the player's own level, reverses its
        // order, keeps positions in the player's current chunk and shows at most four.
        var nearby = PortDecaySavedData.get(player.level()).frontier(color).reversed().stream()
                .filter(pos -> ChunkPos.containing(pos).equals(player.chunkPosition()))
                .limit(4).map(Vec3i::toShortString).toList();
        if (!nearby.isEmpty()) context.getSource().sendSuccess(() -> Component.literal("Nearby tracked decay: " + nearby), false);
        // The command result is the changed-block count, which can be 0 even though a success
        // message was sent.
        return changed;
    }

    /**
     * Throwing a CommandSyntaxException aborts the command with this message. Otherwise the
     * source's level is returned for the caller to use.
     */
    private static ServerLevel requireAge(CommandSourceStack source) throws CommandSyntaxException {
        if (!PortInstabilityRuntime.isAge(source.getLevel())) throw new SimpleCommandExceptionType(Component.literal("Use this command inside a Rivencraft Age")).create();
        return source.getLevel();
    }
}
