// Stand-in for Minecraft's SpecialModelRenderer: code-drawn item models, unbaked from a codec-known type.
package net.minecraft.client.renderer.special;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);

    void submit(T argument, PoseStack pose, SubmitNodeCollector collector, int light, int overlay, boolean hasFoil, int outlineColor);

    void getExtents(Consumer<Vector3fc> extents);

    /** What baking gets (nothing needed by the plain host). */
    interface BakingContext {}

    interface Unbaked<T> {
        MapCodec<? extends Unbaked<T>> type();
        SpecialModelRenderer<T> bake(BakingContext context);
    }
}
