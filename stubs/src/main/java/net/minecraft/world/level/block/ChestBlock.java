// Part of the Minecraft/Fabric stand-in (stubs/): a chest (or trapped chest); two halves side by side with the same facing form a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(Props props) { super(props.seeThrough(), FACING, TYPE); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos); }

    /**
     * Where the other half is: seen from the front, a LEFT half has its partner on its left
     * (facing turned clockwise), a RIGHT half on its right.
     */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The RIGHT half holds the first 27 slots of a double chest, the LEFT half the last 27. */
    public static DoubleBlockCombiner.BlockType getBlockType(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case SINGLE -> DoubleBlockCombiner.BlockType.SINGLE;
            case RIGHT -> DoubleBlockCombiner.BlockType.FIRST;
            case LEFT -> DoubleBlockCombiner.BlockType.SECOND;
        };
    }

    /**
     * The chest's inventory: both halves joined for a double chest. Unless {@code ignoreBlocked},
     * a chest with a solid block on top of either half cannot open and gives null.
     */
    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity self)) return null;
        if (!ignoreBlocked && isBlocked(level, pos)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return self;
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (!other.is(block) || other.getValue(TYPE) == ChestType.SINGLE || other.getValue(TYPE) == state.getValue(TYPE)
                || other.getValue(FACING) != state.getValue(FACING)
                || !(level.getBlockEntity(otherPos) instanceof ChestBlockEntity partner)) return self;
        if (!ignoreBlocked && isBlocked(level, otherPos)) return null;
        return getBlockType(state) == DoubleBlockCombiner.BlockType.FIRST
                ? new DoubleChestContainer(self, partner) : new DoubleChestContainer(partner, self);
    }

    private static boolean isBlocked(Level level, BlockPos pos) {
        return level.getBlockState(pos.above()).canOcclude();
    }

    /** Two chest halves seen as one 54-slot container. */
    public record DoubleChestContainer(Container first, Container second) implements Container {
        @Override public int getContainerSize() { return first.getContainerSize() + second.getContainerSize(); }

        @Override public ItemStack getItem(int slot) {
            int n = first.getContainerSize();
            return slot < n ? first.getItem(slot) : second.getItem(slot - n);
        }

        @Override public void setItem(int slot, ItemStack stack) {
            int n = first.getContainerSize();
            if (slot < n) first.setItem(slot, stack); else second.setItem(slot - n, stack);
        }

        @Override public void setChanged() {
            first.setChanged();
            second.setChanged();
        }
    }
}
