// Part of the Minecraft/Fabric stand-in (stubs/): a block bone meal can grow (crops, saplings, stems, bamboo, kelp, berries).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BonemealableBlock {
    /** Whether bone meal can be used here at all (e.g. a crop not yet fully grown). */
    boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state);

    /** Whether this use actually grows the block (bone meal is used up either way). */
    default boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }

    void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state);
}
