// Stand-in for Immersive Portals' Mesh2D: a list of 2D quads (u/v in -1..1) making a portal shape.
package qouteall.q_misc_util.my_util;

import java.util.ArrayList;
import java.util.List;

public class Mesh2D {
    public record Quad(double minU, double minV, double maxU, double maxV) {}

    public final List<Quad> quads = new ArrayList<>();

    public void addQuad(double minU, double minV, double maxU, double maxV) { quads.add(new Quad(minU, minV, maxU, maxV)); }
}
