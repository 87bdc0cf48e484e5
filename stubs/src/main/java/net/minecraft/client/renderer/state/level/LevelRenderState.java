// Stand-in for Minecraft's LevelRenderState: the extracted level of a frame (the section rebuild jobs).
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

public class LevelRenderState {
    public final List<SectionUpdateRenderState> sectionUpdateRenderStates = new ArrayList<>();
}
