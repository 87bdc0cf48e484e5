// Stand-in for Minecraft's Direction: the six axis directions with their axes and planes.
package net.minecraft.core;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection dir, Axis axis, int x, int y, int z) {
        this.data3d = data3d; this.oppositeIndex = opposite; this.data2d = data2d; this.name = name;
        this.axisDirection = dir; this.axis = axis; this.normal = new Vec3i(x, y, z);
    }

    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return values()[oppositeIndex]; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3 getUnitVec3() { return new Vec3(normal.getX(), normal.getY(), normal.getZ()); }
    @Override public String getSerializedName() { return name; }
    public float toYRot() { return (data2d & 3) * 90; }

    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /**
     * floorMod wraps negatives, so -1 gives EAST; Minecraft uses the absolute remainder, so -1
     * gives WEST.
     */
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, 4)]; }
    public static Direction fromYRot(double rot) { return from2DDataValue((int) Math.floor(rot / 90.0 + 0.5) & 3); }
    public static Direction get(AxisDirection dir, Axis axis) { for (Direction d : values()) if (d.axisDirection == dir && d.axis == axis) return d; throw new IllegalArgumentException(dir + " " + axis); }
    public static Direction getNearest(double x, double y, double z) {
        // Starting from negative infinity, a zero vector picks DOWN, the first direction;
        // Minecraft starts above zero and returns NORTH then.
        Direction best = NORTH; double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) { double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ(); if (dot > max) { max = dot; best = d; } }
        return best;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
        public boolean isHorizontal() { return this != Y; }
        public Plane getPlane() { return this == Y ? Plane.VERTICAL : Plane.HORIZONTAL; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}, new Axis[]{Axis.X, Axis.Z}),
        VERTICAL(new Direction[]{UP, DOWN}, new Axis[]{Axis.Y});
        private final Direction[] faces;
        private final Axis[] axes;
        Plane(Direction[] faces, Axis[] axes) { this.faces = faces; this.axes = axes; }
        public Direction getRandomDirection(RandomSource random) { return faces[random.nextInt(faces.length)]; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis().getPlane() == this; }
        @Override public Iterator<Direction> iterator() { return List.of(faces).iterator(); }
    }
}
