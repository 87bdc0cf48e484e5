/*
 * Builds and checks a fixture that exercises the notebook and collation folder menus through a
 * fake player. create runs each item in each hand, fails with IllegalStateException at the first
 * unexpected result, and stores each tested item in a chest at a fixed position. verify reloads
 * those items from the chest and checks their capacity and page positions.
 */
package net.priredor.rivencraft.age;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.CollationFolderItem;
import net.priredor.rivencraft.item.PageItem;
import net.priredor.rivencraft.menu.NotebookMenu;
import net.priredor.rivencraft.writing.NotebookContents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

final class PortNotebookProbe {
	private static final BlockPos CHEST = new BlockPos(0, 64, 0);

	private PortNotebookProbe() {
	}

	static void create(ServerLevel level) {
		PortAgeTravel.findLanding(level);
		level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
		Container chest = (Container) level.getBlockEntity(CHEST);
		FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
			UUID.fromString("1043b9f3-f348-4a73-b585-e0de13fd5c27"), "RivenNotebookProbe"));
		int output = 0;
		try {
			// Notebooks run first, then folders, each in both hands. This fills chest slots 0 and
			// 1 with notebooks and 2 and 3 with folders, the order verify expects.
			for (boolean folder : List.of(false, true)) {
				for (InteractionHand hand : InteractionHand.values()) {
					// The inventory is cleared each round so pages from the previous item cannot
					// affect the counts.
					player.getInventory().clearContent();
					player.getInventory().setSelectedSlot(0);
					ItemStack collection = new ItemStack(folder ? Rivencraft.COLLATION_FOLDER.get() : Rivencraft.NOTEBOOK.get());
					player.setItemInHand(hand, collection);
					NotebookMenu menu = new NotebookMenu(1, player.getInventory(), hand);
					int capacity = CollationFolderItem.capacity(collection);
					// Slot 0 must refuse both a link panel page and a non-page item.
					if (!menu.stillValid(player) || menu.pageCapacity() != capacity || menu.getSlot(0).mayPlace(PageItem.createLinkPanelPage()) || menu.getSlot(0).mayPlace(new ItemStack(Items.DIAMOND)))
						throw new IllegalStateException("Notebook capacity/page acceptance regression");
					ItemStack page = PageItem.createSymbolPage(Identifier.fromNamespaceAndPath("rivencraft", "terrain/flat"));
					player.getInventory().setItem(9, page.copyWithCount(3));
					// Quick-moving menu slot 252 must move all three symbol pages out of inventory
					// slot 9 into the collection.
					menu.clicked(252, 0, ContainerInput.QUICK_MOVE, player);
					if (!player.getInventory().getItem(9).isEmpty() || contents(collection).pageCount() != 3)
						throw new IllegalStateException("Notebook shift insertion regression");
					for (int i = 0; i < 3; i++)
						menu.clicked(i, 0, ContainerInput.QUICK_MOVE, player);
					if (contents(collection).pageCount() != 0)
						throw new IllegalStateException("Notebook shift extraction regression");
					// A page placed in the last position must stay there, leaving position 0 empty
					// and the page count at 1.
					menu.getSlot(capacity - 1).set(page.copy());
					if (contents(collection).pageCount() != 1 || !contents(collection).pages().get(0).isEmpty() ||
						contents(collection).pages().get(capacity - 1).isEmpty())
						throw new IllegalStateException("Notebook sparse position regression");
					// Pressing the button for the last position must move its page away; the codec
					// check then expects it at capacity minus 2.
					if (!menu.clickMenuButton(player, capacity - 1) || !contents(collection).pages().get(capacity - 1).isEmpty())
						throw new IllegalStateException("Notebook page movement regression");
					if (folder && menu.getSlot(capacity).mayPlace(page))
						throw new IllegalStateException("Folder exceeded 27 positions");
					// Picking up at slot 279 must neither move the held collection nor leave
					// anything carried.
					menu.clicked(279, 0, ContainerInput.PICKUP, player);
					if (player.getItemInHand(hand) != collection || !menu.getCarried().isEmpty())
						throw new IllegalStateException("Notebook active item was movable");
					// The contents are round-tripped through the JSON codec and then the network
					// stream codec, and must still hold one page at capacity minus 2.
					RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, level.registryAccess());
					JsonElement encoded = NotebookContents.CODEC.encodeStart(ops, contents(collection)).getOrThrow();
					NotebookContents decoded = NotebookContents.CODEC.parse(ops, encoded).getOrThrow();
					RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
						level.registryAccess());
					try {
						NotebookContents.STREAM_CODEC.encode(buffer, decoded);
						decoded = NotebookContents.STREAM_CODEC.decode(buffer);
						if (decoded.pageCount() != 1 || decoded.pages().get(capacity - 2).isEmpty())
							throw new IllegalStateException("Notebook save/network codec regression");
					} finally {
						buffer.release();
					}
					chest.setItem(output++, collection.copy());
					player.setItemInHand(hand, ItemStack.EMPTY);
				}
			}
		} finally {
			// Runs even when a check throws, so the fake player never keeps test items.
			player.getInventory().clearContent();
		}
		verify(level);
	}

	private static NotebookContents contents(ItemStack stack) {
		return stack.getOrDefault(Rivencraft.NOTEBOOK_CONTENTS.get(), NotebookContents.EMPTY);
	}

	static void verify(ServerLevel level) {
		if (!(level.getBlockEntity(CHEST) instanceof Container chest))
			throw new IllegalStateException("Fixture chest missing");
		for (int i = 0; i < 4; i++) {
			ItemStack collection = chest.getItem(i);
			// Chest slots 0 and 1 hold notebooks with 252 positions; slots 2 and 3 hold folders
			// with 27.
			int capacity = i < 2 ? 252 : 27;
			if (CollationFolderItem.capacity(collection) != capacity || contents(collection).pageCount() != 1 ||
				contents(collection).pages().get(capacity - 2).isEmpty())
				throw new IllegalStateException("Notebook chest persistence regression: " + i);
		}
	}
}
