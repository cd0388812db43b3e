package com.zalneto.mininggolem.job;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Streaming, O(1)-memory walk over every block in a {@link BoundingBox}. Y desc, Z mid, X
 * inner. No backing collection materialized.
 */
public final class BlockIterator {

    private final BoundingBox box;
    private int curX;
    private int curY;
    private int curZ;

    public BlockIterator(BoundingBox box) {
        this.box = box;
        // The cursor starts at (minX, maxY, minZ).
        reset();
    }

    /** Returns the current cursor position without advancing it. */
    public Optional<BlockPos> peek() {
        if (isExhausted()) return Optional.empty();
        return Optional.of(new BlockPos(curX, curY, curZ));
    }

    /**
     * Advances the cursor one step and returns the new position, or empty when exhausted.
     * X wraps into Z, Z wraps into a Y decrement.
     */
    public Optional<BlockPos> advance() {
        if (isExhausted()) return Optional.empty();
        // For a box with x 0..1, z 0..1, y 5..6 the walk goes (0,6,0), (1,6,0), (0,6,1), (1,6,1),
        // (0,5,0).
        curX++;
        if (curX > box.maxX()) {
            curX = box.minX();
            curZ++;
            if (curZ > box.maxZ()) {
                curZ = box.minZ();
                curY--;
            }
        }
        // After the last block the cursor sits below minY, so this returns empty.
        return peek();
    }

    public boolean isExhausted() {
        // Start position is (minX, maxY, minZ); sweep Y down. After Y < minY, done.
        return curY < box.minY();
    }

    /**
     * Total remaining (including the current position). O(1) closed-form arithmetic.
     */
    public long remaining() {
        if (isExhausted()) return 0L;
        // The +1L promotes the spans to long, so large boxes cannot overflow int. For a 2x2x2 box
        // with the cursor at the second block, doneInBox is 1 and total is 8, so 7 remain.
        long xSpan = box.maxX() - box.minX() + 1L;
        long zSpan = box.maxZ() - box.minZ() + 1L;
        long doneInRow = curX - box.minX();
        long doneInLayer = (curZ - box.minZ()) * xSpan + doneInRow;
        long doneInBox = (box.maxY() - curY) * xSpan * zSpan + doneInLayer;
        long total = xSpan * zSpan * (box.maxY() - box.minY() + 1L);
        return total - doneInBox;
    }

    public void reset() {
        curX = box.minX();
        curY = box.maxY();
        curZ = box.minZ();
    }
}
