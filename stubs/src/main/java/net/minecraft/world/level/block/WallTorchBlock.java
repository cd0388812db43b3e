// Part of the Minecraft/Fabric stand-in (stubs/): a torch hanging on a wall; FACING points away from the wall.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class WallTorchBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public WallTorchBlock(Props props) { super(props, FACING); }

    /** A wall torch facing {@code facing} at {@code pos} needs a solid block behind it. */
    public static boolean canSurvive(Level level, BlockPos pos, Direction facing) {
        return level.getBlockState(pos.relative(facing.getOpposite())).isSolid();
    }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return canSurvive(level, pos, state.getValue(FACING));
    }
}
