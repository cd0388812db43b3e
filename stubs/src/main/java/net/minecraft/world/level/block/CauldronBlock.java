// Part of the Minecraft/Fabric stand-in (stubs/): an empty cauldron; under pointed dripstone hanging from a block with lava on top, it slowly fills with lava.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public class CauldronBlock extends Block {
    /** Chance per random tick that a drip lands and fills the cauldron (15/256). */
    private static final float LAVA_FILL_CHANCE = 15F / 256F;

    public CauldronBlock(Props props) { super(props.seeThrough()); }

    @Override public boolean isRandomlyTicking(BlockState state) { return true; }

    @Override public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (dripsLava(level, pos) && random.nextFloat() < LAVA_FILL_CHANCE)
            level.setBlock(pos, Blocks.LAVA_CAULDRON.defaultBlockState(), UPDATE_ALL);
    }

    /** Up through at most 10 air blocks to a pointed dripstone, up its length, then the block it hangs from must have a lava source on top. */
    static boolean dripsLava(ServerLevel level, BlockPos cauldron) {
        BlockPos p = cauldron.above();
        for (int i = 0; i < 10 && level.getBlockState(p).isAir(); i++) p = p.above();
        if (!level.getBlockState(p).is(Blocks.POINTED_DRIPSTONE)) return false;
        while (level.getBlockState(p).is(Blocks.POINTED_DRIPSTONE)) p = p.above();
        BlockState support = level.getBlockState(p);
        if (support.isAir() || support.getBlock() instanceof LiquidBlock) return false;
        return level.getBlockState(p.above()).getFluidState().is(Fluids.LAVA);
    }
}
