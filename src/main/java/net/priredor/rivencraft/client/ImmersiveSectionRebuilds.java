/*
 * Filters a frame's pending section rebuild jobs against the view area, using a mixin accessor to
 * look up each job's render section. Jobs are only ever removed, and nothing happens without a
 * view area or pending jobs.
 */
package net.priredor.rivencraft.client;

import net.priredor.rivencraft.mixin.ViewAreaSectionAccessor;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public final class ImmersiveSectionRebuilds {
    private ImmersiveSectionRebuilds() {
    }

    public static void discardUnavailable(
        final ViewArea viewArea,
        final LevelRenderState state
    ) {
        if (viewArea == null || state.sectionUpdateRenderStates.isEmpty()) return;
        final ViewAreaSectionAccessor sections = (ViewAreaSectionAccessor) viewArea;
        // Drop queued section updates whose render section no longer exists.
        state.sectionUpdateRenderStates.removeIf(job -> sections.rivencraft$getRenderSection(job.sectionNode()) == null);
    }
}
