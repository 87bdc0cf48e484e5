package net.priredor.rivencraft.writing;

import java.util.List;
import java.util.Optional;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Reads the paged contents of a Descriptive Book. Page 0 is the contents; pages 1+
 * correspond to {@link #symbols()} in order. */
public record DescriptiveBookPages(List<Identifier> symbols, String author) {
	public DescriptiveBookPages {
		// Copied so later changes to the caller's list can't shift page numbering; List.copyOf
		// also rejects null entries.
		symbols = List.copyOf(symbols);
	}

	public static DescriptiveBookPages from(ItemStack book) {
		return new DescriptiveBookPages(
				book.getOrDefault(Rivencraft.BOOK_SYMBOLS.get(), List.of()),
				book.getOrDefault(Rivencraft.BOOK_AUTHOR.get(), ""));
	}

	/** Last page index (1-based, at least 1). */
	public int lastPage() {
		return Math.max(1, symbols.size());
	}

	public int turn(int page, int direction) {
		// Stays within 0..lastPage(); with three symbols, turning forward from page 3 stays on 3.
		return Math.clamp(page + direction, 0, lastPage());
	}

	/** The symbol whose content page occupies {@code page} (1-based), if any. */
	public Optional<Identifier> symbolAt(int page) {
		return page >= 1 && page <= symbols.size() ? Optional.of(symbols.get(page - 1)) : Optional.empty();
	}
}
