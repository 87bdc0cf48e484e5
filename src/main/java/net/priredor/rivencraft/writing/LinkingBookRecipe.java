/*
 * Builds a crafting recipe that has no settings, so one shared instance serves every use and both
 * codecs carry no data. findPanel is the single check behind both matches and assemble, which
 * keeps the two from disagreeing about a grid.
 */
package net.priredor.rivencraft.writing;

import com.mojang.serialization.MapCodec;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.LinkProperties;
import net.priredor.rivencraft.item.PageItem;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** Shapeless recipe: a link panel Page plus leather makes a Linking Book that keeps the
 * panel's custom name and link properties. */
public final class LinkingBookRecipe extends CustomRecipe {
	private static final LinkingBookRecipe INSTANCE = new LinkingBookRecipe();
	public static final MapCodec<LinkingBookRecipe> MAP_CODEC = MapCodec.unit(INSTANCE);
	public static final StreamCodec<RegistryFriendlyByteBuf, LinkingBookRecipe> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);
	public static final RecipeSerializer<LinkingBookRecipe> SERIALIZER =
			new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

	private LinkingBookRecipe() {
	}

	private static ItemStack findPanel(CraftingInput input) {
		// Exactly two non-empty slots are required. A third item of any kind rejects the grid
		// before the scan starts.
		if (input.ingredientCount() != 2) {
			return ItemStack.EMPTY;
		}
		ItemStack panel = ItemStack.EMPTY;
		boolean leather = false;
		for (ItemStack stack : input.items()) {
			if (stack.isEmpty()) {
				continue;
			}
			// Once a panel is taken, a second panel falls through to the leather test and then to
			// rejection. A second leather is rejected the same way, so two of one item never
			// match.
			if (PageItem.isLinkPanel(stack) && panel.isEmpty()) {
				panel = stack;
			} else if (stack.is(Items.LEATHER) && !leather) {
				leather = true;
			} else {
				return ItemStack.EMPTY;
			}
		}
		return leather ? panel : ItemStack.EMPTY;
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		return !findPanel(input).isEmpty();
	}

	@Override
	public ItemStack assemble(CraftingInput input) {
		ItemStack panel = findPanel(input);
		if (panel.isEmpty()) {
			return ItemStack.EMPTY;
		}

		ItemStack book = new ItemStack((ItemLike) Rivencraft.LINKING_BOOK.get());
		// Only components present on the panel are copied. If the name or the link properties are
		// missing, the book keeps its defaults.
		if (panel.has(DataComponents.CUSTOM_NAME)) {
			book.set(DataComponents.CUSTOM_NAME, (Component) panel.get(DataComponents.CUSTOM_NAME));
		}
		LinkProperties properties = panel.get(Rivencraft.LINK_PROPERTIES.get());
		if (properties != null) {
			book.set(Rivencraft.LINK_PROPERTIES.get(), properties);
		}
		return book;
	}

	@Override
	public RecipeSerializer<LinkingBookRecipe> getSerializer() {
		return SERIALIZER;
	}
}
