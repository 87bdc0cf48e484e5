// Stand-in for Minecraft's EntityRenderer: extracts a render state from an entity and submits its drawing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract S createRenderState();

    /**
     * Copies the current position and ignores partialTick; Minecraft interpolates from the
     * previous tick's position.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        var position = entity.position();
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {}
}
