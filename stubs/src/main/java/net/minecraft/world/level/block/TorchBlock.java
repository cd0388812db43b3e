// Part of the Minecraft/Fabric stand-in (stubs/): a standing torch; needs a solid block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    public TorchBlock(Props props) { super(props); }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return level.getBlockState(pos.below()).isSolid();
    }
}
