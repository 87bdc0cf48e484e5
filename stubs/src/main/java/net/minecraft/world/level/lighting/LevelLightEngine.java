// Stand-in for Minecraft's LevelLightEngine: plain light values (full sky light where the sky is seen, no block light).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;

public class LevelLightEngine {
    // Named by the mod's AgeAmbientLightMixin (@Shadow).
    protected final LevelHeightAccessor levelHeightAccessor;

    public LevelLightEngine(LevelHeightAccessor levelHeightAccessor) { this.levelHeightAccessor = levelHeightAccessor; }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        int sky = levelHeightAccessor instanceof LevelReader reader && reader.dimensionType().hasSkyLight() && reader.canSeeSky(pos) ? 15 : 0;
        return Math.max(sky - skyDarken, 0);
    }
}
