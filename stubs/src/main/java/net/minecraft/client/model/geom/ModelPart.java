// Stand-in for Minecraft's ModelPart: a baked model part with named children and a pose.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class ModelPart {
    private final Map<String, ModelPart> children = new HashMap<>();
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;

    public ModelPart getChild(String name) { return children.computeIfAbsent(name, key -> new ModelPart()); }
    public boolean hasChild(String name) { return true; }
}
