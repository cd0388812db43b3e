// Part of the Minecraft/Fabric stand-in (stubs/): a sweet berry bush growing through AGE 0..3.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SweetBerryBushBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public SweetBerryBushBlock(Props props) { super(props.noCollision(), AGE); }

    @Override public boolean isRandomlyTicking(BlockState state) { return state.getValue(AGE) < 3; }

    @Override public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(AGE) < 3 && level.getMaxLocalRawBrightness(pos.above()) >= 9 && random.nextInt(5) == 0)
            level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), UPDATE_ALL);
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state) { return state.getValue(AGE) < 3; }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, state.setValue(AGE, Math.min(3, state.getValue(AGE) + 1)), UPDATE_ALL);
    }

    /** Age 3: 2–3 berries, age 2: 1–2, younger: 1. */
    @Override protected List<ItemStack> drops(BlockState state, RandomSource random, int silkTouch, int fortune) {
        int age = state.getValue(AGE);
        // The fortune argument is ignored here, while vanilla's loot table adds a fortune bonus to
        // the berry count.
        int count = age == 3 ? 2 + random.nextInt(2) : age == 2 ? 1 + random.nextInt(2) : 1;
        return List.of(Loot.stack("sweet_berries", count));
    }
}
