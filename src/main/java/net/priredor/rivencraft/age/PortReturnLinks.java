/*
 * Gives a traveller a linking book back to the departure point, depending on the configured
 * return-link mode. Visit records live in the overworld's data storage, so they are shared across
 * every dimension. Only ON_CREATION consults them, and it saves the storage after handing out the
 * book.
 */
package net.priredor.rivencraft.age;

import net.priredor.rivencraft.PortConfig;
import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkBookTarget;
import net.priredor.rivencraft.item.LinkingBookItem;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side helpers that hand out Return Link books pointing back to the departure point.
 */
public final class PortReturnLinks {
	private PortReturnLinks() {
	}

	public static void afterSuccessfulTravel(ServerPlayer player, Identifier age, LinkBookTarget departure) {
		var mode = PortConfig.RETURN_LINK_MODE.get();
		if (mode == PortConfig.ReturnLinkMode.DISABLED) {
			return;
		}
		var storage = player.level().getServer().overworld().getDataStorage();
		// The visit data is loaded or created even in ALWAYS mode, where shouldIssue never reads
		// it.
		PortAgeVisits visits = storage.computeIfAbsent(PortAgeVisits.TYPE);
		if (!shouldIssue(mode, visits, age)) {
			return;
		}
		ItemStack book = createBook(departure);
		// The destination name is added only when the departure dimension is loaded; otherwise the
		// book carries just the target and the return name.
		var from = player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, departure.dimension()));
		if (from != null) {
			book.set(Rivencraft.LINK_DESTINATION_NAME.get(), LinkingBookItem.destinationName(from));
		}
		// A full inventory drops the book at the player instead of losing it.
		if (!player.getInventory().add(book)) {
			player.drop(book, false, Prediction.SERVER_ONLY);
		}
		if (mode == PortConfig.ReturnLinkMode.ON_CREATION) {
			storage.saveAndJoin();
		}
	}

	static boolean shouldIssue(PortConfig.ReturnLinkMode mode, PortAgeVisits visits, Identifier age) {
		return switch (mode) {
			case DISABLED -> false;
			case ALWAYS -> true;
			// The book is issued only when markFirstVisit returns true for this age.
			case ON_CREATION -> visits.markFirstVisit(age);
		};
	}

	static ItemStack createBook(LinkBookTarget departure) {
		ItemStack book = new ItemStack(Rivencraft.LINKING_BOOK.get());
		book.set(Rivencraft.LINK_BOOK_TARGET.get(), departure);
		book.set(DataComponents.CUSTOM_NAME, Component.translatable("item.rivencraft.linking_book.return"));
		return book;
	}
}
