// Stand-in for Immersive Portals' WorldRenderInfo: what to render for a portal view (level, camera, options).
package qouteall.imm_ptl.core.render.context_management;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public record WorldRenderInfo(ClientLevel world, Vec3 cameraPos, Matrix4f cameraTransformation, boolean overwriteCameraTransformation,
                              int renderDistance, boolean doRenderHand, boolean enableViewBobbing, boolean doRenderSky, boolean hasFog) {
    public static final class Builder {
        private ClientLevel world;
        private Vec3 cameraPos = Vec3.ZERO;
        private Matrix4f cameraTransformation = new Matrix4f();
        private boolean overwrite, hand = true, bobbing = true, sky = true, fog = true;
        private int renderDistance = 8;

        public Builder setWorld(ClientLevel world) { this.world = world; return this; }
        public Builder setCameraPos(Vec3 pos) { this.cameraPos = pos; return this; }
        public Builder setCameraTransformation(Matrix4f transform) { this.cameraTransformation = transform; return this; }
        public Builder setOverwriteCameraTransformation(boolean value) { this.overwrite = value; return this; }
        public Builder setRenderDistance(int value) { this.renderDistance = value; return this; }
        public Builder setDoRenderHand(boolean value) { this.hand = value; return this; }
        public Builder setEnableViewBobbing(boolean value) { this.bobbing = value; return this; }
        public Builder setDoRenderSky(boolean value) { this.sky = value; return this; }
        public Builder setHasFog(boolean value) { this.fog = value; return this; }
        public WorldRenderInfo build() {
            return new WorldRenderInfo(world, cameraPos, cameraTransformation, overwrite, renderDistance, hand, bobbing, sky, fog);
        }
    }
}
