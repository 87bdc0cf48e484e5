// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity renderer from the renderer context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What renderers get at construction. */
    class Context {
        private final ItemModelResolver itemModelResolver;
        private final Font font;

        public Context(ItemModelResolver itemModelResolver, Font font) {
            this.itemModelResolver = itemModelResolver;
            this.font = font;
        }
        /**
         * The font is stored but never exposed here; Minecraft's context also hands renderers its
         * font.
         */
        public ItemModelResolver itemModelResolver() { return itemModelResolver; }
    }
}
