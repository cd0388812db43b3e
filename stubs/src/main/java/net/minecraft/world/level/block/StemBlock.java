// Part of the Minecraft/Fabric stand-in (stubs/): a pumpkin/melon stem; when grown it puts its fruit on a free neighbour.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StemBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final String fruit, attachedStem, seeds;

    public StemBlock(Props props, String fruit, String attachedStem, String seeds) {
        super(props.noCollision(), AGE);
        this.fruit = fruit;
        this.attachedStem = attachedStem;
        this.seeds = seeds;
    }

    @Override public boolean isRandomlyTicking(BlockState state) { return true; }

    @Override public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Growth is a fixed 1-in-7 chance on each random tick, unlike vanilla, where the chance
        // comes from nearby farmland and crops.
        if (level.getMaxLocalRawBrightness(pos) < 9 || random.nextInt(7) != 0) return;
        int age = state.getValue(AGE);
        if (age < 7) {
            level.setBlock(pos, state.setValue(AGE, age + 1), UPDATE_ALL);
            return;
        }
        Direction dir = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST).get(random.nextInt(4));
        BlockPos target = pos.relative(dir);
        BlockState ground = level.getBlockState(target.below());
        if (!level.getBlockState(target).isAir()) return;
        // Only these three blocks count as ground; vanilla also accepts any block in the dirt tag.
        if (!ground.is(Blocks.FARMLAND) && !ground.is(Blocks.DIRT) && !ground.is(Blocks.GRASS_BLOCK)) return;
        level.setBlock(target, Blocks.byId(fruit).defaultBlockState(), UPDATE_ALL);
        level.setBlock(pos, Blocks.byId(attachedStem).defaultBlockState().setValue(AttachedStemBlock.FACING, dir), UPDATE_ALL);
    }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) { return state.getValue(AGE) < 7; }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, state.setValue(AGE, Math.min(7, state.getValue(AGE) + 2 + random.nextInt(4))), UPDATE_ALL);
    }

    @Override protected List<ItemStack> drops(BlockState state, RandomSource random, int silkTouch, int fortune) {
        // Always one seed at any age, unlike vanilla's loot table, where the seed count grows with
        // the stem's age.
        return List.of(Loot.stack(seeds, 1));
    }
}
