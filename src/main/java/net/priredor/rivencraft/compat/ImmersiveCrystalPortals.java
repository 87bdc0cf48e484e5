/*
 * Decides whether a verified crystal group shows live cross-dimension views and records the
 * outcome on the portal network. Views are built only when a portal mod is loaded, the book is
 * non-empty and crystal views are enabled; otherwise any existing views at the owner are removed.
 * Failures while building or discarding views are logged, and the live flag stays false, so
 * setLiveView is reached whether or not view creation fails.
 */
package net.priredor.rivencraft.compat;

import net.priredor.rivencraft.Rivencraft;
import net.priredor.rivencraft.portal.CrystalPortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Converts a verified area-crystal group to coplanar cross-dimension portal views. */
public final class ImmersiveCrystalPortals {
    public static void refresh(ServerLevel source, BlockPos owner, CrystalPortalNetwork.Plan plan, ItemStack book) {
        // Stays false unless ImmersiveCrystalView.refresh confirms a complete set of views.
        boolean live = false;
        if (ImmersiveBookPreviews.available()) try {
            if (!book.isEmpty() && ImmersiveBookPreviews.crystalViewsEnabled())
                live = ImmersiveCrystalView.refresh(source, owner, plan, book);
            else ImmersiveCrystalView.remove(source, owner);
        } catch (RuntimeException | LinkageError failure) {
            Rivencraft.LOGGER.warn("Could not establish immersive crystal view at {}; retaining portal travel and fallback",
                    owner, failure);
            // Cleanup is guarded separately, so a failing discard cannot skip the setLiveView call
            // below.
            try {
                ImmersiveCrystalView.remove(source, owner);
            } catch (RuntimeException | LinkageError cleanupFailure) {
                Rivencraft.LOGGER.warn("Could not discard immersive crystal view at {}", owner, cleanupFailure);
            }
        }
        CrystalPortalNetwork.setLiveView(source, plan, live);
    }

    public static void remove(ServerLevel source, BlockPos owner) {
        // Removal is skipped entirely when no portal mod is loaded.
        if (ImmersiveBookPreviews.available()) ImmersiveCrystalView.remove(source, owner);
    }

    private ImmersiveCrystalPortals() {
    }
}
