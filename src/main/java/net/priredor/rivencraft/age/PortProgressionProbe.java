/*
 * Checks recipe discovery and the early progression advancements against live server data,
 * throwing IllegalStateException at the first failed check. recipeDiscovery gives a fresh fake
 * player each material and expects it, not cobblestone, to unlock the matching recipe and its
 * recipes/misc advancement. It also checks that awarding the recipe directly completes the same
 * advancement for a second player. run drives an ink mixer menu and expects link_panel only on a
 * real pickup, then checks that enter_age is awarded.
 */
package net.priredor.rivencraft.age;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.advancement.ProgressionAdvancements;
import net.priredor.rivencraft.block.entity.InkMixerBlockEntity;
import net.priredor.rivencraft.menu.InkMixerMenu;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Runtime checks for recipe discovery and the early progression advancements.
 */
final class PortProgressionProbe {
	/**
	 * A missing advancement throws instead of returning false, so a data error is not mistaken for
	 * an unmet criterion.
	 */
	static boolean isComplete(ServerPlayer player, String path) {
		var advancement = player.level().getServer().getAdvancements()
				.get(Identifier.fromNamespaceAndPath("rivencraft", "progression/" + path));
		if (advancement == null) {
			throw new IllegalStateException("Missing progression advancement: " + path);
		}
		return player.getAdvancements().getOrStartProgress(advancement).isDone();
	}

	static void recipeDiscovery(ServerLevel level) {
		Map<String, Item> materials = Map.of(
			"ink_vial", Items.DYE.black(),
			"ink_mixer", Items.GLASS_BOTTLE,
			"book_binder", Items.IRON_INGOT,
			"crystal_block", Rivencraft.CRYSTAL_SHARD.get(),
			"notebook", Items.LEATHER,
			"writing_desk", Items.FEATHER);
		for (var entry : materials.entrySet()) {
			var id = Identifier.fromNamespaceAndPath("rivencraft", entry.getKey());
			var key = ResourceKey.create(Registries.RECIPE, id);
			// The UUID is built from the recipe id, so each recipe gets its own player and its own
			// advancement file.
			var player = new PortProgressionPlayer(level,
					new GameProfile(UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8)),
							"RivenRecipe"));
			var advancement = level.getServer().getAdvancements()
					.get(Identifier.fromNamespaceAndPath("rivencraft", "recipes/misc/" + entry.getKey()));
			if (advancement == null || level.getServer().getRecipeManager().byKey(key).isEmpty()) {
				throw new IllegalStateException("Missing recipe/discovery data: " + id);
			}
			var progress = player.getAdvancements();
			// Firing the trigger with cobblestone first shows that an unrelated item leaves the
			// recipe locked.
			CriteriaTriggers.INVENTORY_CHANGED.trigger(player, player.getInventory(),
					new ItemStack(Items.COBBLESTONE));
			if (player.getRecipeBook().contains(key)) {
				throw new IllegalStateException("Wrong material unlocked " + id);
			}
			var material = new ItemStack(entry.getValue());
			// The material is placed in the inventory as well as passed as the changed stack, so
			// criteria that inspect the inventory see it.
			player.getInventory().setItem(0, material);
			CriteriaTriggers.INVENTORY_CHANGED.trigger(player, player.getInventory(),
					material);
			if (!player.getRecipeBook().contains(key) || !progress.getOrStartProgress(advancement).isDone()) {
				throw new IllegalStateException("Material did not unlock " + id);
			}
			// A player with a random UUID shows the unlock did not carry over, and that awarding
			// the recipe itself completes the advancement.
			var recipientProbe = new PortProgressionPlayer(level,
					new GameProfile(UUID.randomUUID(), "RivenRecipeGive"));
			if (recipientProbe.getRecipeBook().contains(key)) {
				throw new IllegalStateException("Recipe leaked between players");
			}
			var givenRecipe = level.getServer().getRecipeManager().byKey(key).orElseThrow();
			recipientProbe.awardRecipes(List.of(givenRecipe));
			if (!recipientProbe.getAdvancements().getOrStartProgress(advancement).isDone()) {
				throw new IllegalStateException("Recipe unlock criterion did not complete " + id);
			}
		}
	}

	static void run(ServerLevel level) {
		var player = new PortProgressionPlayer(level,
				new GameProfile(UUID.fromString("b428c3ef-57a6-43dc-95e8-441b6a171107"), "RivenProgression"));
		var pos = new BlockPos(4, 64, 0);
		player.setPos(4.5, 64.0, 2.5);
		level.setBlock(pos, Rivencraft.INK_MIXER.get().defaultBlockState(), 3);
		var mixer = (InkMixerBlockEntity) level.getBlockEntity(pos);
		try {
			// Every tracked advancement must start undone, because a saved file for this fixed
			// UUID could already hold progress.
			for (var path : new String[] { "root", "page", "linking_book", "link_panel", "copy_page", "bind_age",
					"enter_age" }) {
				if (isComplete(player, path)) {
					throw new IllegalStateException("Fixture requires fresh player advancement data");
				}
			}
			var menu = new InkMixerMenu(1, player.getInventory(), mixer);
			menu.clicked(4, 0, ContainerInput.PICKUP, player);
			if (isComplete(player, "link_panel")) {
				throw new IllegalStateException("Empty Mixer awarded progression");
			}
			// With paper and an ink vial loaded and changes broadcast, slot 4 may show a result,
			// but that preview alone must not award link_panel.
			mixer.setItem(1, new ItemStack(Items.PAPER, 2));
			mixer.setItem(0, new ItemStack(Rivencraft.INK_VIAL.get()));
			menu.broadcastChanges();
			if (isComplete(player, "link_panel")) {
				throw new IllegalStateException("Mixer preview awarded progression");
			}
			menu.clicked(4, 0, ContainerInput.PICKUP, player);
			if (!isComplete(player, "link_panel")) {
				throw new IllegalStateException("Mixer pickup did not award progression");
			}
			// Clearing the carried stack and revoking the completed criterion means the
			// quickMoveStack path has to award link_panel on its own.
			menu.setCarried(ItemStack.EMPTY);
			var advancement = level.getServer().getAdvancements()
					.get(Identifier.fromNamespaceAndPath("rivencraft", "progression/link_panel"));
			player.getAdvancements().revoke(advancement, "completed");
			menu.quickMoveStack(player, 4);
			if (!isComplete(player, "link_panel")) {
				throw new IllegalStateException("Mixer shift pickup did not award progression");
			}
			ProgressionAdvancements.awardAgeTravel(player);
			if (!isComplete(player, "enter_age")) {
				throw new IllegalStateException("Registered Age did not award entry");
			}
		} finally {
			// Cleanup runs even when a check throws.
			player.getInventory().clearContent();
			level.removeBlock(pos, false);
		}
	}
}
