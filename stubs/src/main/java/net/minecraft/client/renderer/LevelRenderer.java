// Stand-in for Minecraft's LevelRenderer: extracts a frame's level state and compiles its sections (plain).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderer {
    private ViewArea viewArea = new ViewArea();
    private final LevelRenderState levelRenderState = new LevelRenderState();

    public ViewArea viewArea() { return viewArea; }
    public LevelRenderState levelRenderState() { return levelRenderState; }

    /** Compiles the queued section updates; the plain renderer just consumes the jobs. */
    public void compileSections(CameraRenderState camera) {
        levelRenderState.sectionUpdateRenderStates.clear();
    }
}
