// Part of the Minecraft/Fabric stand-in (stubs/): a grown stem bent towards its fruit; turns back into a grown stem when the fruit goes.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class AttachedStemBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    private final String fruit, stem, seeds;

    public AttachedStemBlock(Props props, String fruit, String stem, String seeds) {
        super(props.noCollision(), FACING);
        this.fruit = fruit;
        this.stem = stem;
        this.seeds = seeds;
    }

    @Override public BlockState updateShape(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockState(pos.relative(state.getValue(FACING))).is(Blocks.byId(fruit))) return state;
        return Blocks.byId(stem).defaultBlockState().setValue(StemBlock.AGE, 7);
    }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return level.getBlockState(pos.below()).is(Blocks.FARMLAND);
    }

    @Override protected List<ItemStack> drops(BlockState state, RandomSource random, int silkTouch, int fortune) {
        // Always exactly one seed in this stub, whereas the game's drop table for a grown attached
        // stem rolls a binomial count of zero to three seeds.
        return List.of(Loot.stack(seeds, 1));
    }
}
