package com.zalneto.mininggolem.sealing;

import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.tasks.TunnelStrategy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Finds exposed blocks adjacent to the mining cursor outside the job's area
 * and seals them with blocks pulled from linked chests.
 */
public final class SealHandler {

    private SealHandler() { }

    /** Sealing blocks in priority order. */
    private static final List<Item> SEAL_BLOCKS = List.of(
        Items.COBBLESTONE,
        Items.COBBLED_DEEPSLATE,
        Items.DEEPSLATE,
        Items.STONE,
        Items.TUFF,
        Items.GRANITE,
        Items.ANDESITE,
        Items.DIORITE,
        Items.DIRT,
        Items.NETHERRACK
    );

    /**
     * Counts how many of the 6 blocks adjacent to {@code cursor} need sealing.
     * Only neighbors outside the job's area and without sky access count; they
     * need sealing if they hold a liquid, are dark air, or have no collision shape.
     */
    public static int countSealingNeighbors(ServerLevel level, BlockPos cursor, BoundingBox box) {
        int count = 0;
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = cursor.relative(dir);
            // Neighbors inside the job area are left unsealed.
            if (isInsideBox(neighbor, box)) continue;

            BlockState state = level.getBlockState(neighbor);
            if (needsSealing(level, neighbor, state)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true if the chests contain enough sealing blocks to cover every
     * exposed neighbor of {@code cursor}.
     */
    public static boolean canSealNeighbors(ServerLevel level, BlockPos cursor, GolemJob job, List<Container> chests) {
        if (chests.isEmpty()) return true; // no chests linked → nothing to seal with, but also nothing to gate

        int need = countSealingNeighbors(level, cursor, sealBox(job));
        if (need == 0) return true;

        // The total counts all seal types together, because each neighbor may be sealed with any
        // of them.
        int total = 0;
        for (Item item : SEAL_BLOCKS) {
            total += ChestRouter.countItem(chests, item);
        }
        // This is only a count check. sealExposedNeighbors re-tests every neighbor, so a world
        // change between the two calls can change what gets placed.
        return total >= need;
    }

    /**
     * Seals every exposed neighbor of {@code cursor} by consuming sealing blocks
     * from the linked chests.
     */
    public static void sealExposedNeighbors(ServerLevel level, BlockPos cursor, GolemJob job, List<Container> chests) {
        for (Direction dir : Direction.values()) {
            BlockPos neighbor = cursor.relative(dir);
            if (isInsideBox(neighbor, sealBox(job))) continue;

            BlockState state = level.getBlockState(neighbor);
            if (!needsSealing(level, neighbor, state)) continue;

            // Try to find a sealing block in the chests
            for (Item sealItem : SEAL_BLOCKS) {
                if (ChestRouter.consume(chests, sealItem, 1)) {
                    Block sealBlock = Block.byItem(sealItem);
                    BlockState placeState = sealBlock.defaultBlockState();
                    level.setBlock(neighbor, placeState, Block.UPDATE_ALL);
                    break; // one block per neighbor per call
                }
            }
        }
    }

    // ---- helpers ----

    /** A tunnel job's area is the one-block stub at its origin, so the dug tunnel stands in for it. */
    private static BoundingBox sealBox(GolemJob job) {
        return TunnelStrategy.ID.equals(job.getTaskType()) ? TunnelStrategy.dugBox(job) : job.getArea();
    }

    private static boolean isInsideBox(BlockPos pos, BoundingBox box) {
        return pos.getX() >= box.minX() && pos.getX() <= box.maxX()
            && pos.getY() >= box.minY() && pos.getY() <= box.maxY()
            && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ();
    }

    private static boolean needsSealing(ServerLevel level, BlockPos pos, BlockState state) {
        // Open sky — no sealing needed.
        if (level.canSeeSky(pos)) return false;

        // Any liquid or fluid — always seal.
        if (state.getBlock() instanceof LiquidBlock || !state.getFluidState().isEmpty()) {
            return true;
        }
        // Dark air gap — seal it so mobs don't pass through.
        if (state.isAir()) {
            if (level.getMaxLocalRawBrightness(pos) < 8) {
                return true;
            }
        }
        // Otherwise, only seal if the block is actually open to movement.
        // If it has a collision shape, something is already solid enough.
        if (state.getCollisionShape(level, pos) == Shapes.empty()) {
            return true;
        }
        return false;
    }
}
