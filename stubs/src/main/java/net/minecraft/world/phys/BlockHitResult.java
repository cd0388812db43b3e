// Part of the Minecraft/Fabric stand-in (stubs/): a look ray's hit on a block face (or a miss).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    /** The face and "inside" flag are not read by anything here. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, blockPos);
    }

    private BlockHitResult(boolean miss, Vec3 location, BlockPos blockPos) {
        super(location);
        this.miss = miss;
        this.blockPos = blockPos;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location, blockPos);
    }

    public BlockPos getBlockPos() { return blockPos; }

    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
