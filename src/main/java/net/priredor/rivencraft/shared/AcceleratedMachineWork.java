/*
 * Spreads a bounded amount of tick work over a registered list across repeated calls. Each run
 * scans a window of at most maximumCandidates entries starting at a remembered scan cursor and
 * keeps the eligible ones. It then ticks those round-robin from a second remembered cursor and
 * returns how many ticks ran.
 */
package net.priredor.rivencraft.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class AcceleratedMachineWork {
	private int scanCursor;
	private int tickCursor;

	public <T> int run(List<T> registered, int pages, int maximumCandidates, int maximumTicks, Predicate<T> eligible, Consumer<T> tick) {
		if (pages <= 0 || maximumCandidates <= 0 || maximumTicks <= 0 || registered.isEmpty()) return 0;
		int size = registered.size();
		int first = Math.floorMod((int) scanCursor, size);
		int scanned = Math.min(size, maximumCandidates);
		List<T> candidates = new ArrayList<>();
		for (int i = 0; i < scanned; i++) {
			T candidate = registered.get((int) (((long) first + i) % size));
			if (eligible.test(candidate)) candidates.add(candidate);
		}
		// The scan cursor advances even when nothing in the window was eligible, so the next call
		// looks at fresh entries.
		scanCursor = (int) (((long) first + scanned) % size);
		if (candidates.isEmpty()) return 0;
		int count = candidates.size();
		// Example: pages 3, two candidates and maximumTicks 5 give a budget of min(5, 6) = 5, so
		// the first candidate is ticked three times and the second twice.
		int budget = (int) Math.min((long) maximumTicks, (long) pages * count);
		int offset = Math.floorMod(tickCursor, count);
		int calls = 0;
		for (int i = 0; i < budget; i++) {
			T candidate = candidates.get((int) (((long) offset + i) % count));
			// Eligibility is checked again before each tick, because an earlier tick in this loop
			// can change it.
			if (eligible.test(candidate)) {
				tick.accept(candidate);
				calls++;
			}
		}
		tickCursor = (int) (((long) offset + budget) % count);
		return calls;
	}
}
