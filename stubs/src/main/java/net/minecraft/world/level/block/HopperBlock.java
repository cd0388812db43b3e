// Part of the Minecraft/Fabric stand-in (stubs/): a hopper (5 slots) passing items on to the container it points into (down by default).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class HopperBlock extends Block {
    public static final EnumProperty<Direction> FACING =
            EnumProperty.create("facing", Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public HopperBlock(Props props) { super(props.seeThrough(), FACING); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new HopperBlockEntity(pos); }
}
