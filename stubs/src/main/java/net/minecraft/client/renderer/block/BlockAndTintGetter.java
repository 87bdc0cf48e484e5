// Stand-in for Minecraft's BlockAndTintGetter: read access to blocks and block entities for tinting.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {}
