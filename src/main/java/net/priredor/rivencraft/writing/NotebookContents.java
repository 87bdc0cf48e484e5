/*
 * Represents a notebook as an ordered list of page slots. Empty stacks hold open positions, and
 * each filled slot must be a single Page item. The compact constructor enforces the MAX_PAGES
 * limit and the per-slot rule by throwing, while the Codec reports the same rules as DataResult
 * errors before construction. Stacks are copied on construction, so later changes to the caller's
 * stacks do not reach the stored list.
 */
package net.priredor.rivencraft.writing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

import net.priredor.rivencraft.Rivencraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record NotebookContents(List<ItemStack> pages) {
	public static final int MAX_PAGES = 252;
	public static final NotebookContents EMPTY = new NotebookContents(List.of());

	public static final Codec<NotebookContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf()
			.validate(NotebookContents::validate)
			.xmap(NotebookContents::new, NotebookContents::pages);

	public static final StreamCodec<RegistryFriendlyByteBuf, NotebookContents> STREAM_CODEC =
			StreamCodec.of(NotebookContents::encode, NotebookContents::decode);

	public NotebookContents {
		if (pages.size() > MAX_PAGES) {
			throw new IllegalArgumentException("Notebook exceeds 252 page positions");
		}
		List<ItemStack> copies = new ArrayList<>(pages.size());
		for (ItemStack page : pages) {
			validatePage(page).getOrThrow();
			copies.add(page.copy());
		}
		pages = List.copyOf(copies);
	}

	/**
	 * Only filled slots are counted. For example, 5 positions with 2 empty yield 3.
	 */
	public int pageCount() {
		return (int) pages.stream().filter(page -> !page.isEmpty()).count();
	}

	/**
	 * A filled page is counted when it carries a symbol id that PortSymbolPages.find cannot
	 * locate. Pages without that component are never counted.
	 */
	public int unresolvedCount() {
		return (int) pages.stream().filter(page -> !page.isEmpty()
				&& page.has(Rivencraft.SYMBOL_PAGE_ID.get())
				&& PortSymbolPages.find((Identifier) page.get(Rivencraft.SYMBOL_PAGE_ID.get())) == null).count();
	}

	private static DataResult<List<ItemStack>> validate(List<ItemStack> pages) {
		if (pages.size() > MAX_PAGES) {
			return DataResult.error(() -> "Notebook exceeds 252 page positions");
		}
		for (ItemStack page : pages) {
			DataResult<ItemStack> result = validatePage(page);
			if (result.error().isPresent()) {
				return DataResult.error(() -> result.error().orElseThrow().message());
			}
		}
		return DataResult.success(pages);
	}

	private static DataResult<ItemStack> validatePage(ItemStack page) {
		if (page.isEmpty()) {
			return DataResult.success(page);
		}
		if (!page.is((Item) Rivencraft.PAGE.get())) {
			return DataResult.error(() -> "Notebook contains a non-Page item");
		}
		return page.getCount() == 1
				? DataResult.success(page)
				: DataResult.error(() -> "Notebook Page stacks must contain exactly one item");
	}

	private static void encode(RegistryFriendlyByteBuf buffer, NotebookContents contents) {
		ByteBufCodecs.VAR_INT.encode(buffer, contents.pages.size());
		contents.pages.forEach(page -> ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, page));
	}

	private static NotebookContents decode(RegistryFriendlyByteBuf buffer) {
		int size = ByteBufCodecs.VAR_INT.decode(buffer);
		// The count is checked before the list is allocated, so a negative or oversized count read
		// from the buffer fails before any list is built.
		if (size < 0 || size > MAX_PAGES) {
			throw new IllegalArgumentException("Invalid Notebook page count " + size);
		}
		List<ItemStack> pages = new ArrayList<>(size);
		for (int index = 0; index < size; index++) {
			pages.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
		}
		return new NotebookContents(pages);
	}
}
