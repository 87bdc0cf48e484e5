// Stand-in for Immersive Portals' GuiPortalRendering: renders queued portal views into gui targets at the end of a frame.
package qouteall.imm_ptl.core.render;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;

import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

public final class GuiPortalRendering {
    private static final Map<RenderTarget, WorldRenderInfo> PENDING = new LinkedHashMap<>();
    private GuiPortalRendering() {}

    public static void submitNextFrameRendering(WorldRenderInfo info, RenderTarget target) { PENDING.put(target, info); }

    private static void _onGameRenderEnd() { PENDING.clear(); }
}
