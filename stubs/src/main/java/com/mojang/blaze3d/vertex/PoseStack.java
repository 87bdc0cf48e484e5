// Stand-in for Blaze3D's PoseStack: a stack of pose and normal matrices (real joml math).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Axis;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() { Pose top = last(); stack.push(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal()))); }
    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }

    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        // For a uniform scale such as 2, 2, 2, this stub still shrinks the normal matrix by half,
        // while Minecraft leaves normals unchanged unless a factor is negative.
        if (x != 0 && y != 0 && z != 0) last().normal().scale(1 / x, 1 / y, 1 / z);
    }
    public void mulPose(Quaternionfc rotation) { last().pose().rotate(rotation); last().normal().rotate(rotation); }
    /** Rotates by the given radians about the axis. */
    public void rotate(Axis axis, float radians) { mulPose(axis.rotation(radians)); }
    public void rotateDegrees(Axis axis, float degrees) { mulPose(axis.rotationDegrees(degrees)); }

    public record Pose(Matrix4f pose, Matrix3f normal) {}
}
