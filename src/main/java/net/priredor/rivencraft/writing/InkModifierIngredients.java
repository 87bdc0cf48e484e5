/*
 * Keeps a fixed table of items that change ink. Each item has one or more effects, given as an
 * integer flag and a chance. It also finds the table entry for a given item stack by its item type
 * alone.
 */
package net.priredor.rivencraft.writing;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class InkModifierIngredients {
	public record Effect(int flag, double chance) {
	}

	public record Ingredient(ItemStack item, List<Effect> effects) {
	}

	private static final List<Ingredient> BUILT_IN = List.of(
			new Ingredient(new ItemStack(Items.GUNPOWDER), List.of(new Effect(1, 0.20))),
			new Ingredient(new ItemStack(Items.MUSHROOM_STEW), List.of(new Effect(1, 0.05))),
			new Ingredient(new ItemStack(Items.EXPERIENCE_BOTTLE), List.of(new Effect(8, 0.15))),
			new Ingredient(new ItemStack(Items.ENDER_PEARL), List.of(
					new Effect(8, 0.15), new Effect(1, 0.15))),
			new Ingredient(new ItemStack(Items.FEATHER), List.of(new Effect(4, 0.15))),
			new Ingredient(new ItemStack(Items.FIRE_CHARGE), List.of(new Effect(1, 0.25))));

	private InkModifierIngredients() {
	}

	public static List<Ingredient> builtIn() {
		return BUILT_IN;
	}

	/**
	 * Only the item type is compared, so the stack's count and components are ignored. The first
	 * matching entry wins, and an item that is not listed yields null.
	 */
	public static Ingredient find(ItemStack stack) {
		return BUILT_IN.stream().filter(ingredient -> stack.is(ingredient.item().getItem())).findFirst().orElse(null);
	}
}
