// Part of the Minecraft/Fabric stand-in (stubs/): a sapling; grows (stage 0 → 1 → tree) into a small tree of its wood.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A sapling first sets STAGE from 0 to 1, then grows a tree, through light-gated random ticks or
 * bone meal, as the game's sapling does.
 */
public class SaplingBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;
    private final String log, leaves;

    public SaplingBlock(Props props, String log, String leaves) {
        super(props.noCollision(), STAGE);
        this.log = log;
        this.leaves = leaves;
    }

    @Override public boolean isRandomlyTicking(BlockState state) { return true; }

    @Override public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getMaxLocalRawBrightness(pos.above()) >= 9 && random.nextInt(7) == 0) advanceTree(level, pos, state, random);
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) { return true; }

    @Override public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return random.nextFloat() < 0.45F;
    }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        advanceTree(level, pos, state, random);
    }

    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) level.setBlock(pos, state.setValue(STAGE, 1), UPDATE_ALL);
        else growTree(level, pos, random);
    }

    /** A trunk of 4–6 logs with a leaf crown (radius 2 on the two layers below the top, 1 on the top two); needs room. */
    private void growTree(ServerLevel level, BlockPos pos, RandomSource random) {
        // The game grows each wood from its own feature generators, including large and two-by-two
        // trees; this stub always builds the one small shape below.
        int height = 4 + random.nextInt(3);
        for (int dy = 1; dy <= height + 1; dy++) {
            BlockState s = level.getBlockState(pos.above(dy));
            if (!s.isAir() && !s.is(net.minecraft.tags.BlockTags.LEAVES)) return;
        }
        BlockState logState = Blocks.byId(log).defaultBlockState();
        BlockState leafState = Blocks.byId(leaves).defaultBlockState();
        int top = pos.getY() + height - 1;
        for (int y = top - 2; y <= top + 1; y++) {
            int r = y <= top - 1 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                    if (corner && (y == top + 1 || random.nextInt(2) == 0)) continue;
                    BlockPos p = new BlockPos(pos.getX() + dx, y, pos.getZ() + dz);
                    if (level.getBlockState(p).isAir()) level.setBlock(p, leafState, UPDATE_ALL);
                }
            }
        }
        for (int dy = 0; dy < height; dy++) level.setBlock(pos.above(dy), logState, UPDATE_ALL);
    }
}
