// Stand-in for Minecraft's CameraRenderState: the extracted camera of a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public boolean initialized;
}
