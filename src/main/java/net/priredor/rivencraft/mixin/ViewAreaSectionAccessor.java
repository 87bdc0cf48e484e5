/*
 * Invoker that exposes ViewArea's private getRenderSection, which looks up a render section by its
 * packed long section position.
 */
package net.priredor.rivencraft.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ViewArea.class)
public interface ViewAreaSectionAccessor {
    @Invoker("getRenderSection")
    SectionRenderDispatcher.RenderSection rivencraft$getRenderSection(long sectionPos);
}
