/*
 * Builds the operator-only /rivencraft command tree and the handlers behind it. register wires
 * literal and argument nodes to private handlers. Handlers that target an Age first reduce the
 * typed text to exactly one saved definition through resolveAge and matchingAges. Library
 * subcommands delegate to LibraryLocateService. Pulse subcommands pass the executing player to the
 * decay, hazard or environmental provider test entry points and turn their integer codes into chat
 * messages. Every path that sends a failure message returns 0 as the command result.
 */
package net.priredor.rivencraft.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.priredor.rivencraft.block.DecayBlock;
import net.priredor.rivencraft.book.AgeBlockInstability;
import net.priredor.rivencraft.book.AgeDecayProviders;
import net.priredor.rivencraft.book.AgeDefinition;
import net.priredor.rivencraft.book.AgeDimensionService;
import net.priredor.rivencraft.book.AgeEnvironmentalProviders;
import net.priredor.rivencraft.book.AgeHazardProviders;
import net.priredor.rivencraft.book.AgeInstability;
import net.priredor.rivencraft.book.AgeInstabilityControls;
import net.priredor.rivencraft.book.AgeInstabilityRuntime;
import net.priredor.rivencraft.book.AgeRegistrySavedData;
import net.priredor.rivencraft.config.RivencraftConfig;
import net.priredor.rivencraft.menu.BookBinderDiagnostics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Operator commands for Age lifecycle inspection and bounded testing. */
public final class RivencraftCommands {
	private RivencraftCommands() {
	}

	/**
	 * The permission check sits on the root node, so every subcommand inherits it. Bare "age
	 * instability" inspects the executor's current dimension. "test-spacing reset" passes 32,
	 * outside the 1..31 range the chunks argument accepts, and bare "test-spacing" passes null.
	 * "decay pulse" executes only once both a color and an attempts count from 1 to 32 are given.
	 */
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("rivencraft")
			.requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
			.then(Commands.literal("binder").then(Commands.literal("messages")
				.executes(context -> binderMessages(context.getSource(), null))
				.then(Commands.literal("enable").executes(context ->
					binderMessages(context.getSource(), true)))
				.then(Commands.literal("disable").executes(context ->
					binderMessages(context.getSource(), false)))))
			.then(Commands.literal("library")
				.then(Commands.literal("nearest").executes(context ->
					LibraryLocateService.start(context.getSource())))
				.then(Commands.literal("test-place").executes(context ->
					LibraryLocateService.testPlace(context.getSource())))
				.then(Commands.literal("probe").executes(context ->
					LibraryLocateService.probe(context.getSource())))
				.then(Commands.literal("repair-stands").executes(context ->
					LibraryLocateService.repairStands(context.getSource())))
				.then(Commands.literal("test-spacing")
					.executes(context -> LibraryLocateService.testSpacing(context.getSource(), null))
					.then(Commands.literal("reset").executes(context ->
						LibraryLocateService.testSpacing(context.getSource(), 32)))
					.then(Commands.argument("chunks", IntegerArgumentType.integer(1, 31))
						.executes(context -> LibraryLocateService.testSpacing(
							context.getSource(), IntegerArgumentType.getInteger(context, "chunks"))))))
			.then(Commands.literal("age")
				.then(Commands.literal("list").executes(context -> listAges(context.getSource())))
				.then(Commands.literal("instability")
					.executes(context -> inspectInstability(context.getSource(),
						context.getSource().getLevel().dimension().location().toString()))
					.then(Commands.literal("enable").then(Commands.argument("dimension",
							StringArgumentType.string())
						.suggests((context, builder) -> suggestAges(context.getSource(), builder))
						.executes(context -> setInstability(context.getSource(),
							StringArgumentType.getString(context, "dimension"), true))))
					.then(Commands.literal("disable").then(Commands.argument("dimension",
							StringArgumentType.string())
						.suggests((context, builder) -> suggestAges(context.getSource(), builder))
						.executes(context -> setInstability(context.getSource(),
							StringArgumentType.getString(context, "dimension"), false))))
					.then(Commands.argument("dimension", StringArgumentType.string())
						.suggests((context, builder) -> suggestAges(context.getSource(), builder))
						.executes(context -> inspectInstability(context.getSource(),
							StringArgumentType.getString(context, "dimension")))))
				.then(Commands.literal("unload").then(Commands.argument("dimension",
						StringArgumentType.string())
					.suggests((context, builder) -> suggestAges(context.getSource(), builder))
					.executes(context -> unloadAge(context.getSource(),
						StringArgumentType.getString(context, "dimension")))))
				.then(Commands.literal("decay").then(Commands.literal("pulse")
					.then(Commands.argument("color", StringArgumentType.word())
						.suggests((context, builder) -> {
							// Suggests each color's serialized name. pulseDecay does not look up
							// serialized names: it upper-cases the typed word and matches it
							// against the enum constant names.
							for (final DecayBlock.Color color : DecayBlock.Color.values()) {
								builder.suggest(color.getSerializedName());
							}
							return builder.buildFuture();
						})
						.then(Commands.argument("attempts",
							IntegerArgumentType.integer(1, 32))
							.executes(context -> pulseDecay(
								context.getSource(), StringArgumentType.getString(context, "color"),
								IntegerArgumentType.getInteger(context, "attempts")))))))
				.then(Commands.literal("hazard").then(Commands.literal("pulse")
					.then(Commands.literal("lightning").executes(context ->
						pulseHazard(context.getSource(), true)))
					.then(Commands.literal("explosion").executes(context ->
						pulseHazard(context.getSource(), false)))))
				.then(environmentCommand())));
	}

	/**
	 * A null flag only reports the current state. The result is 1 while messages are enabled and 0
	 * while they are disabled, so it reflects the state after any change, not whether the command
	 * succeeded.
	 */
	private static int binderMessages(CommandSourceStack source, Boolean enabled) {
		final BookBinderDiagnostics diagnostics = BookBinderDiagnostics.get(source.getLevel());
		if (enabled != null) diagnostics.setEnabled(enabled);
		source.sendSuccess(() -> Component.literal("Book Binder diagnostic messages are "
				+ (diagnostics.enabled() ? "enabled for operators" : "disabled") + "."), false);
		return diagnostics.enabled() ? 1 : 0;
	}

	/**
	 * Each literal passes its own name as the effect string that pulseEnvironment forwards to the
	 * environmental providers.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> environmentCommand() {
		return Commands.literal("environment")
			.then(Commands.literal("pulse")
				.then(Commands.literal("meteor").executes(context ->
					pulseEnvironment(context.getSource(), "meteor")))
				.then(Commands.literal("burning").executes(context ->
					pulseEnvironment(context.getSource(), "burning")))
				.then(Commands.literal("erosion").executes(context ->
					pulseEnvironment(context.getSource(), "erosion"))));
	}

	/**
	 * Sorts by name and returns the number of Ages listed. The retired label takes priority over
	 * loaded, so a retired Age whose level is still present is still shown as retired. An Age
	 * counts as loaded when the server returns a level for its dimension key.
	 */
	private static int listAges(CommandSourceStack source) {
		final java.util.List<AgeDefinition> ages = AgeRegistrySavedData.get(source.getLevel())
			.definitions().stream().sorted(Comparator.comparing(AgeDefinition::name)).toList();
		source.sendSuccess(() -> Component.literal("Rivencraft Ages: " + ages.size()), false);
		for (final AgeDefinition age : ages) {
			final boolean loaded = source.getServer().getLevel(
				AgeDimensionService.dimensionKey(age)) != null;
			final boolean retired = AgeRegistrySavedData.get(source.getLevel()).isDead(age.id());
			source.sendSuccess(() -> Component.literal((retired ? "[retired] "
				: loaded ? "[loaded] " : "[unloaded] ") + age.name() + " — "
				+ age.dimensionId() + (age.seasonMode() == null ? "" : " (season: "
				+ age.seasonMode().name().toLowerCase(Locale.ROOT) + ")")), false);
		}
		return ages.size();
	}

	/**
	 * The result is 1 only for UNLOADED. Only that case passes true to sendSuccess, so only a
	 * successful unload is also broadcast to other operators. The two refusal cases each send
	 * their own failure message.
	 */
	private static int unloadAge(CommandSourceStack source, String requestedDimension) {
		final AgeDefinition age = resolveAge(source, requestedDimension);
		if (age == null) return 0;

		final AgeDimensionService.UnloadResult result =
			AgeDimensionService.unload(source.getServer(), age);
		return switch (result) {
			case UNLOADED -> {
				source.sendSuccess(() -> Component.literal("Unloaded " + age.name()
					+ ". Its definition and world data were retained."), true);
				yield 1;
			}
			case ALREADY_UNLOADED -> {
				source.sendFailure(Component.literal(age.name() + " is already unloaded."));
				yield 0;
			}
			case FAILED -> {
				source.sendFailure(Component.literal("Dynamic Dimensions refused to unload "
					+ age.name() + "."));
				yield 0;
			}
		};
	}

	/**
	 * Returns the effective score. When the Age's level is not loaded, the block score is 0 and
	 * the saved plan is used instead of the block-adjusted effective plan. Example: a saved
	 * effective score of 40 plus a block score of 15 gives 55, which difficultyScore then scales
	 * by the configured difficulty.
	 */
	private static int inspectInstability(CommandSourceStack source, String requestedDimension) {
		final AgeDefinition age = resolveAge(source, requestedDimension);
		if (age == null) return 0;
		final ServerLevel ageLevel = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
			age.dimensionId()));
		final int blockScore = ageLevel == null ? 0 : AgeBlockInstability.score(ageLevel, age);
		final net.priredor.rivencraft.book.AgeInstabilityPlan selectedPlan = ageLevel == null
			? age.instabilityPlan() : AgeBlockInstability.effectivePlan(ageLevel, age);
		final AgeInstability.Totals totals = age.instability().totals();
		// The cast to long happens before the addition, so two large int scores cannot overflow
		// before difficultyScore receives the sum.
		final int effectiveScore = AgeBlockInstability.difficultyScore(
			(long) totals.effectiveScore() + blockScore,
			RivencraftConfig.instabilityDifficulty());

		source.sendSuccess(() -> Component.literal(age.name() + " — " + age.dimensionId()), false);
		source.sendSuccess(() -> Component.literal("Instability: base "
			+ totals.baseScore() + ", stability bonus " + totals.stabilityBonus()
			+ ", penalty " + totals.instabilityPenalty() + ", profiled blocks +"
			+ blockScore + ", effective " + effectiveScore + " (difficulty "
			+ RivencraftConfig.instabilityDifficulty() + ")"), false);
		// Block profile lines are printed only for saved schema version 2 or later. The sample
		// denominators are fixed text.
		if (age.instability().version() >= 2) {
			final int ageSamples = ageLevel == null ? 0 : AgeBlockInstability.sampledChunks(ageLevel);
			final int baselineSamples = AgeBlockInstability.sampledChunks(source.getServer().overworld());
			source.sendSuccess(() -> Component.literal("Block profile: Age "
				+ ageSamples + "/401"
				+ ", Overworld baseline " + baselineSamples + "/500"
				+ (ageLevel == null ? " (Age unloaded)" : "")), false);
			source.sendSuccess(() -> Component.literal("Modded materials: automatic when installed, "
				+ RivencraftConfig.moddedMaterialOverrides().size() + " exact block override(s)"), false);
		}
		final boolean enabled = AgeInstabilityControls.get(source.getLevel()).enabled(age.id());
		source.sendSuccess(() -> Component.literal("Runtime: " + (enabled ? "Age enabled" : "Age disabled")
			+ ", global " + (RivencraftConfig.instabilityEnabled() ? "enabled" : "disabled")
			+ "; saved score and plan are unchanged by controls"), false);
		source.sendSuccess(() -> Component.literal("Score breakdown (saved schema v"
			+ age.instability().version() + "):"), false);
		// A negative pageIndex marks an Age-wide part. Otherwise the zero-based index is shown
		// one-based, so index 0 prints "page 1".
		age.instability().breakdown().forEach(part -> source.sendSuccess(() -> Component.literal("  "
			+ (part.pageIndex() < 0 ? "Age" : "page " + (part.pageIndex() + 1))
			+ " +" + part.points() + " " + part.reason() + ": " + part.detail()), false));
		source.sendSuccess(() -> Component.literal("Selected providers (effective plan v"
			+ selectedPlan.version() + "): " + selectedPlan.providers().size()), false);
		// Provider status is queried against the Age's level when it is loaded, and against the
		// executor's level otherwise.
		selectedPlan.providers().forEach(provider -> source.sendSuccess(() -> Component.literal("  "
			+ provider.id() + " level " + provider.level() + " — "
			+ AgeInstabilityRuntime.providerStatus(ageLevel == null ? source.getLevel()
				: ageLevel, age, provider.id())), false));
		// Only one line is printed in this case, so the operator can tell an empty plan apart from
		// a missing section.
		if (selectedPlan.providers().isEmpty()) {
			source.sendSuccess(() -> Component.literal("  No providers selected; an old neutral Age stays neutral."), false);
		}
		source.sendSuccess(() -> Component.literal("Limits: cooldown "
			+ RivencraftConfig.instabilityCooldown() + " ticks, "
			+ RivencraftConfig.instabilityMaxAges() + " Ages/tick, "
			+ RivencraftConfig.instabilityMaxProviders() + " providers/Age, "
			+ RivencraftConfig.instabilityMaxActions() + " actions/Age, level cap "
			+ RivencraftConfig.instabilityMaxLevel()), false);
		source.sendSuccess(() -> Component.literal(
			"Mutable player bonuses: disabled (no active Legacy registration)"), false);
		return effectiveScore;
	}

	/**
	 * Suggests every dimension ID. A name is suggested only when it has no spaces, because an
	 * unquoted StringArgumentType.string() value ends at a space.
	 */
	private static CompletableFuture<Suggestions> suggestAges(CommandSourceStack source,
			SuggestionsBuilder builder) {
		AgeRegistrySavedData.get(source.getLevel()).definitions().forEach(age -> {
			builder.suggest(age.dimensionId().toString());
			if (!age.name().contains(" ")) builder.suggest(age.name());
		});
		return builder.buildFuture();
	}

	/**
	 * Package-private so game tests can call it directly. It returns every match rather than the
	 * first one, so resolveAge can detect ambiguity. Blank input matches nothing.
	 */
	static java.util.List<AgeDefinition> matchingAges(
			java.util.List<AgeDefinition> ages, String requested) {
		final String input = requested.strip();
		if (input.isEmpty()) return java.util.List.of();
		// Any colon means the input is a full ID that must equal the dimension ID exactly.
		// Unparseable text matches nothing, and no fallback to name or path matching happens.
		if (input.contains(":")) {
			final ResourceLocation id = ResourceLocation.tryParse(input);
			return id == null ? java.util.List.of()
				: ages.stream().filter(age -> age.dimensionId().equals(id)).toList();
		}
		// Name matching ignores case, so "fort" finds an Age named "Fort". When a name matches,
		// the path check is skipped.
		final java.util.List<AgeDefinition> names = ages.stream()
			.filter(age -> age.name().equalsIgnoreCase(input)).toList();
		if (!names.isEmpty()) return names;
		// The fallback compares only the ID path, in any namespace. "fort" becomes "age/fort".
		// "AGE/fort" is lowercased first, so the prefix is not added twice.
		String path = input.toLowerCase(Locale.ROOT);
		if (!path.startsWith("age/")) path = "age/" + path;
		final String expectedPath = path;
		return ages.stream()
			.filter(age -> age.dimensionId().getPath().equals(expectedPath)).toList();
	}

	/**
	 * Returns the Age only on exactly one match. Zero or several matches send a failure message
	 * that fits the case and return null, so callers just return 0.
	 */
	private static AgeDefinition resolveAge(CommandSourceStack source, String requested) {
		final java.util.List<AgeDefinition> matches = matchingAges(
			AgeRegistrySavedData.get(source.getLevel()).definitions(), requested);
		if (matches.size() == 1) return matches.getFirst();
		if (matches.size() > 1) {
			source.sendFailure(Component.literal("Ambiguous Age name '" + requested
				+ "'. Use its full dimension ID from /rivencraft age list."));
		} else {
			source.sendFailure(Component.literal("Unknown Rivencraft Age '" + requested
				+ "'. Use its name or dimension ID from /rivencraft age list."));
		}
		return null;
	}

	/**
	 * This repeats the root's permission check, so the handler refuses on its own. The per-Age
	 * toggle only changes AgeInstabilityControls. The result is 1 even when the flag was already
	 * set.
	 */
	private static int setInstability(CommandSourceStack source, String requestedDimension,
			boolean enabled) {
		if (!source.hasPermission(Commands.LEVEL_GAMEMASTERS)) {
			source.sendFailure(Component.literal(
				"Operator permission is required to change Age instability."));
			return 0;
		}
		final AgeDefinition age = resolveAge(source, requestedDimension);
		if (age == null) return 0;
		final boolean changed = AgeInstabilityControls.get(source.getLevel()).setEnabled(age.id(), enabled);
		source.sendSuccess(() -> Component.literal(age.name() + " instability "
			+ (enabled ? "enabled" : "disabled") + (changed ? "" : " (already set)")
			+ ". The saved score and provider plan are unchanged."), true);
		return 1;
	}

	/**
	 * The color is parsed before the player check, so an unknown color is reported even from the
	 * console. A negative count means the provider refused. Zero converted blocks is still
	 * reported as success, and the count is returned.
	 */
	private static int pulseDecay(CommandSourceStack source, String colorName, int attempts) {
		final DecayBlock.Color color;
		try {
			color = DecayBlock.Color.valueOf(colorName.toUpperCase(Locale.ROOT));
		} catch (final IllegalArgumentException ignored) {
			source.sendFailure(Component.literal("Unknown decay color: " + colorName));
			return 0;
		}
		if (source.getPlayer() == null) {
			source.sendFailure(Component.literal("Run this command as a player standing in an Age."));
			return 0;
		}
		// getPlayer is called again here after the null check above.
		final int changed = AgeDecayProviders.pulseForTesting(source.getPlayer(), color, attempts);
		if (changed < 0) {
			source.sendFailure(Component.literal("Enter a loaded Age and enable "
				+ "instability.world_mutation and instability_decay.enabled first."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Decay " + colorName + ": " + changed
			+ " block(s) converted in " + attempts + " bounded attempt(s)."), true);
		return changed;
	}

	/**
	 * The provider's result means: negative, the Age or hazards are unavailable; zero, cooldown or
	 * no target; positive, triggered. Only a positive result is returned as is.
	 */
	private static int pulseHazard(CommandSourceStack source, boolean lightning) {
		if (source.getPlayer() == null) {
			source.sendFailure(Component.literal("Run this command as a player standing in an Age."));
			return 0;
		}
		final int result = AgeHazardProviders.pulseForTesting(source.getPlayer(), lightning);
		if (result < 0) {
			source.sendFailure(Component.literal("Enter a loaded Age and enable instability_hazards.enabled first."));
			return 0;
		}
		if (result == 0) {
			source.sendFailure(Component.literal("Hazard is on cooldown or no safe loaded target is available."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Triggered one bounded "
			+ (lightning ? "lightning strike" : "explosion") + " in this Age."), true);
		return result;
	}

	private static int pulseEnvironment(CommandSourceStack source, String effect) {
		if (source.getPlayer() == null) {
			source.sendFailure(Component.literal("Run this command as a player standing in an Age."));
			return 0;
		}
		final int result = AgeEnvironmentalProviders.pulseForTesting(source.getPlayer(), effect);
		// -2 means burning was put out by rain or water
		if (result == -2) {
			source.sendFailure(Component.literal("Burning is extinguished by rain or water. "
				+ "Move to a dry, sky-exposed spot and retry."));
			return 0;
		}
		if (result < 0) {
			source.sendFailure(Component.literal("Enter a loaded Age to test the environmental effect."));
			return 0;
		}
		// Zero covers several causes at once, so the message lists all of them.
		if (result == 0) {
			source.sendFailure(Component.literal("No eligible target, effect disabled, or "
				+ "meteor on cooldown. For erosion, aim at a block beside source fluid."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Triggered " + effect + " in this Age."), true);
		return result;
	}
}
