// Stand-in for Immersive Portals' DQuaternion: a double-precision rotation (joml math).
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public record DQuaternion(double x, double y, double z, double w) {
    public static final DQuaternion identity = new DQuaternion(0, 0, 0, 1);

    private Quaterniond joml() { return new Quaterniond(x, y, z, w); }
    private static DQuaternion of(Quaterniond q) { return new DQuaternion(q.x, q.y, q.z, q.w); }

    /** The rotation that turns the x axis to axisW and the y axis to axisH. */
    public static DQuaternion fromFacingVecs(Vec3 axisW, Vec3 axisH) {
        Vec3 w = axisW.normalize(), h = axisH.normalize(), n = w.cross(h);
        return of(new Matrix3d(w.x, w.y, w.z, h.x, h.y, h.z, n.x, n.y, n.z).getNormalizedRotation(new Quaterniond()));
    }
    public Vec3 rotate(Vec3 vec) {
        Vector3d v = joml().transform(new Vector3d(vec.x, vec.y, vec.z));
        return new Vec3(v.x, v.y, v.z);
    }
    public DQuaternion hamiltonProduct(DQuaternion other) { return of(joml().mul(other.joml())); }
    public DQuaternion getConjugated() { return new DQuaternion(-x, -y, -z, w); }
    public DQuaternion getNormalized() { return of(joml().normalize()); }
}
