// Stand-in for Minecraft's Model: a root part posed from a render state (plain: posing only stores the state).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) { this.root = root; }
}
