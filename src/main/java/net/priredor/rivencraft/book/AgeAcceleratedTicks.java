/*
 * Adds extra random block ticks in Ages whose generation plan holds accelerated environment pages.
 * tick looks up the level's Age and counts those pages with acceleratedPages. It then gathers the
 * loaded chunks in the 3x3 area around each player and keeps the sections that contain randomly
 * ticking blocks. attemptBudget turns the page and section counts into a capped number of samples,
 * which are spread evenly across those sections. The chunk window and the section that gets the
 * first share both rotate with the server tick count, so a chunk cap smaller than the chunk list
 * still reaches every chunk over successive ticks.
 */
package net.priredor.rivencraft.book;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.priredor.rivencraft.config.RivencraftConfig;
import net.priredor.rivencraft.writing.SymbolSemantics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Converts accelerated environment symbols into a bounded number of extra random block ticks. */
final class AgeAcceleratedTicks {
	private AgeAcceleratedTicks() {}

	static void tick(ServerLevel level) {
		int maximumAttempts = RivencraftConfig.acceleratedMaxAttempts();
		if (maximumAttempts == 0) return;
		AgeDefinition age = AgeRegistrySavedData.get(level)
				.findByDimension(level.dimension().location())
				.orElse(null);
		int pages = age == null || age.plan() == null ? 0 : acceleratedPages(age.plan());
		if (pages == 0) return;
		List<ChunkPos> chunks = loadedPlayerChunks(level);
		if (chunks.isEmpty()) return;
		int maximumChunks = Math.min(chunks.size(), RivencraftConfig.acceleratedMaxChunks());
		// Rotating the start by tick count moves the window: with 5 chunks, a cap of 2 and tick 7,
		// first is 2, so chunks 2 and 3 are visited.
		int first = Math.floorMod(level.getServer().getTickCount(), chunks.size());
		List<TickSection> eligible = new ArrayList<>();
		for (int offset = 0; offset < maximumChunks; offset++) {
			ChunkPos pos = chunks.get((first + offset) % chunks.size());
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
			// getChunkNow does not load anything, so a chunk that isn't available right now is
			// skipped for this tick.
			if (chunk == null) continue;
			var sections = chunk.getSections();
			for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
				LevelChunkSection section = sections[sectionIndex];
				if (!section.isRandomlyTickingBlocks()) continue;
				int baseY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
				eligible.add(new TickSection(pos, baseY, section));
			}
		}
		if (eligible.isEmpty()) return;
		// With 2 pages, 4 sections and a cap of 100, the budget is 24, so each section gets 6
		// samples. A budget of 10 gives each section 2, and the extra 2 go to the first two
		// sections visited.
		int total = attemptBudget(pages, eligible.size(), maximumAttempts);
		int perSection = total / eligible.size();
		int remainder = total % eligible.size();
		int firstSection = Math.floorMod(level.getServer().getTickCount(), eligible.size());
		RandomSource random = level.getRandom();
		for (int offset = 0; offset < eligible.size(); offset++) {
			TickSection candidate = eligible.get((firstSection + offset) % eligible.size());
			int samples = perSection + (offset < remainder ? 1 : 0);
			for (int sample = 0; sample < samples; sample++) {
				int x = random.nextInt(16);
				int y = random.nextInt(16);
				int z = random.nextInt(16);
				BlockState state = candidate.section().getBlockState(x, y, z);
				// Each sample hits one random block of the 16x16x16 section. Blocks that don't
				// tick randomly, such as air, still use up the sample.
				if (!state.isRandomlyTicking()) continue;
				state.randomTick(level, new BlockPos(candidate.chunk().getMinBlockX() + x,
						candidate.baseY() + y, candidate.chunk().getMinBlockZ() + z), random);
			}
		}
	}

	static int attemptBudget(int pages, int sections, int maximumAttempts) {
		if (pages < 0 || sections < 0 || maximumAttempts < 0) {
			throw new IllegalArgumentException("Negative accelerated tick budget input");
		}
		// The product is computed as a long so large counts can't wrap; it is then clamped to int
		// range and to the configured cap.
		return (int) Math.min(maximumAttempts, Math.min((long) Integer.MAX_VALUE, 3L * pages * sections));
	}

	static int acceleratedPages(AgeGenerationPlan plan) {
		// Each matching symbol counts once, so repeated accelerated pages raise the budget
		// linearly.
		return (int) plan.symbols().stream()
				.filter(symbol -> symbol.semantics().role() == SymbolSemantics.Role.ENVIRONMENT
						&& symbol.semantics().value() instanceof SymbolSemantics.ChoiceValue choice
						&& choice.id().equals("accelerated"))
				.count();
	}

	private static List<ChunkPos> loadedPlayerChunks(ServerLevel level) {
		// The linked set drops chunks shared by nearby players and keeps first-seen order, so
		// tick's rotating index picks from a fixed list.
		Set<ChunkPos> chunks = new LinkedHashSet<>();
		for (ServerPlayer player : level.players()) {
			ChunkPos center = player.chunkPosition();
			for (int x = -1; x <= 1; x++) {
				for (int z = -1; z <= 1; z++) {
					int chunkX = center.x + x;
					int chunkZ = center.z + z;
					if (level.getChunkSource().hasChunk(chunkX, chunkZ)) chunks.add(new ChunkPos(chunkX, chunkZ));
				}
			}
		}
		return new ArrayList<>(chunks);
	}

	private record TickSection(ChunkPos chunk, int baseY, LevelChunkSection section) {}
}
