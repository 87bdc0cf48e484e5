// Stand-in for Minecraft's ModelLayerLocation: id and layer name of a baked model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {}
