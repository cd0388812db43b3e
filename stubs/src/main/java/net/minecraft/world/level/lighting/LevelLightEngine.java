// Part of the Minecraft/Fabric stand-in (stubs/): light readings of a level (sky light 15 under open sky, else torch light).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) { this.level = level; }

    /** max(sky light − darkening, block light) at {@code pos}. */
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        int sky = level.canSeeSky(pos) ? 15 - skyDarken : 0;
        return Math.max(sky, level.getBlockLight(pos));
    }
}
