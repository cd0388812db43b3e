// Part of the Minecraft/Fabric stand-in (stubs/): a stair block (facing and top/bottom half).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

public class StairBlock extends Block {
    public StairBlock(Props props) {
        super(props.seeThrough(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.HALF, Half.BOTTOM));
    }
}
