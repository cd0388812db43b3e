// Part of the Minecraft/Fabric stand-in (stubs/): sugar cane, bamboo and kelp — the top grows one block up into free space.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Grows the column's top one block into air, or into water for kelp, on a flat 1-in-4 chance per
 * random tick, and limits height by counting blocks; the game's sugar cane, bamboo and kelp
 * instead track an age property.
 */
public class ColumnPlantBlock extends Block implements BonemealableBlock {
    private final int maxHeight;
    private final boolean bonemealable;
    /** For kelp: the block the old top turns into when the plant grows ("kelp_plant"); null otherwise. */
    private final String body;

    public ColumnPlantBlock(Props props, int maxHeight, boolean bonemealable, String body) {
        super(props);
        this.maxHeight = maxHeight;
        this.bonemealable = bonemealable;
        this.body = body;
    }

    @Override public boolean isRandomlyTicking(BlockState state) { return true; }

    @Override public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.nextInt(4) == 0 && canGrow(level, pos)) grow(level, pos);
    }

    private boolean isPart(BlockState s) { return s.is(this) || body != null && s.is(Blocks.byId(body)); }

    private boolean canGrow(Level level, BlockPos pos) {
        BlockPos top = pos;
        while (isPart(level.getBlockState(top.above()))) top = top.above();
        BlockState above = level.getBlockState(top.above());
        boolean room = body != null ? above.is(Blocks.WATER) && above.getFluidState().is(Fluids.WATER) : above.isAir();
        if (!room) return false;
        int height = 1;
        for (BlockPos p = top.below(); isPart(level.getBlockState(p)); p = p.below()) height++;
        return height < maxHeight;
    }

    private void grow(ServerLevel level, BlockPos pos) {
        BlockPos top = pos;
        while (isPart(level.getBlockState(top.above()))) top = top.above();
        if (body != null) level.setBlock(top, Blocks.byId(body).defaultBlockState(), UPDATE_ALL);
        level.setBlock(top.above(), defaultBlockState(), UPDATE_ALL);
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) {
        return bonemealable && canGrow(level, pos);
    }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        if (canGrow(level, pos)) grow(level, pos);
    }
}
