// Part of the Minecraft/Fabric stand-in (stubs/): bone meal, which grows a bonemealable block and is used up.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    /**
     * Uses one bone meal from {@code stack} on the block at {@code pos} when the block can take it;
     * the block grows when its success roll passes. False when the block cannot be bonemealed.
     */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock block) || !block.isValidBonemealTarget(level, pos, state)) {
            return false;
        }
        if (level instanceof ServerLevel server && block.isBonemealSuccess(level, level.getRandom(), pos, state)) {
            block.performBonemeal(server, level.getRandom(), pos, state);
        }
        stack.shrink(1);
        return true;
    }

    /** Client particles: nothing to do on the stand-in. */
    public static void addGrowthParticles(Level level, BlockPos pos, int count) {}
}
