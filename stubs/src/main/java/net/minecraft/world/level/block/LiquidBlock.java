// Part of the Minecraft/Fabric stand-in (stubs/): water or lava; LEVEL 0 is a source, more is flowing.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * LEVEL 0 gives the source fluid and any other level one shared flowing state; the game gives each
 * level its own amount.
 */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    static final FluidState WATER_SOURCE = new FluidState(Fluids.WATER);

    private final FluidState source, flowing;

    public LiquidBlock(Fluid source, Fluid flowing, Props props) {
        super(props.noCollision().replaceable().lootAlways((s, r, f) -> java.util.List.of()), LEVEL);
        this.source = new FluidState(source);
        this.flowing = new FluidState(flowing);
    }

    @Override public boolean isLiquid() { return true; }

    @Override public FluidState fluidState(BlockState state) { return state.getValue(LEVEL) == 0 ? source : flowing; }
}
