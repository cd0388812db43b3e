// Part of the Minecraft/Fabric stand-in (stubs/): an ore that gives experience when mined without silk touch.
package net.minecraft.world.level.block;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.properties.Property;

public class DropExperienceBlock extends Block {
    /** Kept private in the game; the mod reads it. */
    public final XpRange xpRange;

    public DropExperienceBlock(int minXp, int maxXp, Props props, Property<?>... properties) {
        super(props, properties);
        this.xpRange = new XpRange(minXp, maxXp);
    }

    /** A uniform whole-number range. */
    public record XpRange(int min, int max) {
        public int sample(RandomSource random) { return max <= min ? min : min + random.nextInt(max - min + 1); }
    }
}
