// Stand-in for Blaze3D's VertexConsumer: receives vertices (they are dropped by the plain stand-ins).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        var v = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(v.x, v.y, v.z);
    }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // The stub never normalizes the transformed normal, whereas Minecraft normalizes it after
        // a non-uniform scale.
        var n = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    /** A consumer that drops every vertex. */
    VertexConsumer NONE = new VertexConsumer() {
        public VertexConsumer addVertex(float x, float y, float z) { return this; }
        public VertexConsumer setColor(int argb) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setOverlay(int overlay) { return this; }
        public VertexConsumer setLight(int light) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };
}
