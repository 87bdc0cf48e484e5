/*
 * Pays ink costs by trading one ink vial in one slot for a glass bottle in a second slot. canPay
 * decides whether the stored ink, topped up by at most one vial, covers the cost. exchange makes
 * the trade and returns the ink gained for the caller to add.
 */
package net.priredor.rivencraft.writing;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.item.InkVialItem;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class InkVialExchange {
	private InkVialExchange() {
	}

	public static boolean canPay(NonNullList<ItemStack> items, int inkSlot, int bottleSlot, int storedInk, int cost) {
		// && binds tighter than ||, so the vial only matters when stored ink alone falls short.
		// For example, stored 10, cost 20 and a vial worth 12 gives true.
		return storedInk >= cost || canExchange(items, inkSlot, bottleSlot)
				&& storedInk + vialInk(items.get(inkSlot)) >= cost;
	}

	public static int exchange(NonNullList<ItemStack> items, int inkSlot, int bottleSlot) {
		if (!canExchange(items, inkSlot, bottleSlot)) {
			return 0;
		}

		ItemStack vial = items.get(inkSlot);
		int addedInk = vialInk(vial);
		vial.shrink(1);
		if (vial.isEmpty()) {
			items.set(inkSlot, ItemStack.EMPTY);
		}

		ItemStack bottles = items.get(bottleSlot);
		if (bottles.isEmpty()) {
			items.set(bottleSlot, new ItemStack(Items.GLASS_BOTTLE));
		} else {
			bottles.grow(1);
		}
		return addedInk;
	}

	private static boolean canExchange(NonNullList<ItemStack> items, int inkSlot, int bottleSlot) {
		ItemStack vial = items.get(inkSlot);
		ItemStack bottles = items.get(bottleSlot);
		return vial.is((Item) Rivencraft.INK_VIAL.get())
				&& vialInk(vial) > 0
				&& (bottles.isEmpty()
						|| bottles.is(Items.GLASS_BOTTLE) && bottles.getCount() < bottles.getMaxStackSize());
	}

	private static int vialInk(ItemStack vial) {
		return Math.clamp(InkVialItem.remaining(vial), 0, 16);
	}
}
