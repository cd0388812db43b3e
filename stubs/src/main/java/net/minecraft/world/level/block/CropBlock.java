// Part of the Minecraft/Fabric stand-in (stubs/): a crop on farmland growing through AGE; drops produce + seeds by age.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block implements BonemealableBlock {
    private final IntegerProperty age;
    private final String produce, seeds;

    /** {@code produce} is what a ripe crop gives; {@code seeds} what replants it (the same item for carrots and potatoes). */
    public CropBlock(Props props, IntegerProperty age, String produce, String seeds) {
        super(props.noCollision(), age);
        this.age = age;
        this.produce = produce;
        this.seeds = seeds;
    }

    public int getMaxAge() { return age.max; }
    public int getAge(BlockState state) { return state.getValue(age); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    public BlockState getStateForAge(int a) { return defaultBlockState().setValue(age, Math.min(a, getMaxAge())); }

    @Override public boolean isRandomlyTicking(BlockState state) { return !isMaxAge(state); }

    /** Grows one stage with chance 1/7 when lit (light 9+) and on farmland. */
    @Override public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isMaxAge(state) || level.getMaxLocalRawBrightness(pos) < 9) return;
        if (!level.getBlockState(pos.below()).is(Blocks.FARMLAND)) return;
        if (random.nextInt(7) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), UPDATE_ALL);
    }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) { return !isMaxAge(state); }

    /** Bone meal adds 2 to 5 stages. */
    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, getStateForAge(getAge(state) + 2 + random.nextInt(4)), UPDATE_ALL);
    }

    /** Ripe: 1 produce plus 1 + binomial(3 + fortune, 4/7) seeds (or extra produce when they are the same item); unripe: 1 seed. */
    @Override protected List<ItemStack> drops(BlockState state, RandomSource random, int silkTouch, int fortune) {
        if (!isMaxAge(state)) return List.of(Loot.stack(seeds, 1));
        int extra = 1;
        for (int i = 0; i < 3 + fortune; i++) if (random.nextFloat() < 0.5714286F) extra++;
        List<ItemStack> out = new ArrayList<>();
        if (produce.equals(seeds)) {
            out.add(Loot.stack(produce, extra));
        } else {
            out.add(Loot.stack(produce, 1));
            out.add(Loot.stack(seeds, extra));
        }
        return out;
    }
}
