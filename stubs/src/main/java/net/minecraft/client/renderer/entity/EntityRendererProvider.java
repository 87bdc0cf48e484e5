// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers get at construction. */
    class Context {
        private final ItemModelResolver itemModelResolver;
        private final Font font;

        public Context(ItemModelResolver itemModelResolver, Font font) {
            this.itemModelResolver = itemModelResolver;
            this.font = font;
        }
        /**
         * Any layer gives an empty part; Minecraft bakes the layer's registered model.
         */
        public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(); }
    }
}
