package com.zalneto.mininggolem.lighting;

import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.display.ChestDashboard;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.mining.ChestRouter;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides whether a dimly-lit position needs a torch, finds a valid placement spot, and reclaims
 * torches that the cursor has dug out from under.
 */
public final class TorchPlanner {

    private TorchPlanner() {}

    /**
     * The light level at a position on the 0-15 scale.
     *
     * <ol>
     *   <li>If the light engine reports 15 just above the position, return 15.</li>
     *   <li>Otherwise, while the sky darkening is below 4, scan straight up to the top of the
     *       world; if no occluding block is found the position sees the sky and 15 is returned.</li>
     *   <li>Otherwise return the highest local brightness of the overhead reading, the position
     *       itself and its six neighbours.</li>
     * </ol>
     */
    public static int lightAt(ServerLevel level, BlockPos pos) {
        // Sky darkening feeds the overhead reading and also decides whether the open-sky scan
        // below runs at all.
        int darken = level.getSkyDarken();
        // Brightness just above the position, with the level's sky darkening applied.
        int rawOverhead = level.getLightEngine().getRawBrightness(pos.above(), darken);
        // A full reading needs no further work, since 15 is the top of the scale.
        if (rawOverhead >= 15) {
            return 15;
        }
        // Scan upward for any occluding block to see whether the column is open to the sky.
        if (darken < 4) {
            int maxY = level.getMaxY();
            boolean exposed = true;
            BlockPos.MutableBlockPos cursor =
                    new BlockPos.MutableBlockPos(pos.getX(), pos.getY() + 1, pos.getZ());
            // The bound is inclusive, so the topmost block of the world is checked too. The first
            // occluding block ends the scan.
            while (cursor.getY() <= maxY) {
                BlockState s = level.getBlockState(cursor);
                if (s.canOcclude()) {
                    exposed = false;
                    break;
                }
                cursor.setY(cursor.getY() + 1);
            }
            if (exposed) return 15;
        }
        // Combine the overhead reading with the light at the position itself and its six
        // neighbours, so a spot next to a torch counts as already lit.
        int best = rawOverhead;
        int own = level.getMaxLocalRawBrightness(pos);
        if (own > best) best = own;
        // Exit early once 15 is reached, because no neighbour can raise the value further.
        for (Direction d : Direction.values()) {
            int v = level.getMaxLocalRawBrightness(pos.relative(d));
            if (v > best) best = v;
            if (best >= 15) break;
        }
        return best;
    }

    /**
     * If {@code cursor} is dimly lit, place a torch near it - preferring a wall torch against a
     * solid block within 5 blocks horizontally and only falling back to a floor torch on the
     * cursor or one of its horizontal neighbours if no wall spot is available. Each placement
     * consumes one torch from the chests; placed torches are tracked so they can be reclaimed
     * when the cursor digs them out. Returns true if the spot is already lit, a tracked torch
     * is close enough, or a torch was placed.
     */
    public static boolean tryPlaceTorch(ServerLevel level, BlockPos cursor, GolemJob job,
                                        List<Container> chests) {
        int threshold = Config.lightThresholdForTorch();
        // When the spot's light is at or above the threshold, nothing is placed and no torch is
        // consumed.
        if (lightAt(level, cursor) >= threshold) return true;
        // Quarry jobs place no torches.
        if (job.getHeaderType() == ChestDashboard.HeaderType.QUARRY) return false;
        // Distance is Manhattan across all three axes. A torch 3 east, 1 up and 2 south is 6 away
        // and still counts.
        for (BlockPos t : job.getPlacedTorches()) {
            int d = Math.abs(cursor.getX() - t.getX()) + Math.abs(cursor.getY() - t.getY())
                    + Math.abs(cursor.getZ() - t.getZ());
            if (d <= 6) return true;  // an already placed torch is close enough
        }
        // Preferred shape: a wall torch against the first solid block in a horizontal direction
        // within 5 blocks. The scan passes only through air and gives up on any other block.
        // The torch goes on the last cell before the solid block, facing away from it.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int sx = d.getStepX(), sz = d.getStepZ();
            // At dist 1, a solid block right next to the cursor puts the torch on the cursor cell
            // itself.
            for (int dist = 1; dist <= 5; dist++) {
                BlockPos wallPos = cursor.offset(sx * dist, 0, sz * dist);
                BlockState s = level.getBlockState(wallPos);
                if (s.isSolid()) {
                    // The torch goes on the empty cell immediately before this wall.
                    BlockPos torchPos = cursor.offset(sx * (dist - 1), 0, sz * (dist - 1));
                    // An occupied torch cell abandons this direction instead of scanning past the
                    // wall.
                    if (!level.getBlockState(torchPos).isAir()) break;
                    Direction mountFacing = d.getOpposite();  // torch faces away from the wall
                    if (!WallTorchBlock.canSurvive(level, torchPos, mountFacing)) break;
                    // Running out of torches ends the whole attempt, and no further direction or
                    // floor spot is tried.
                    if (!ChestRouter.consume(chests, Items.TORCH, 1)) return false;
                    BlockState wall = Blocks.WALL_TORCH.defaultBlockState()
                            .setValue(WallTorchBlock.FACING, mountFacing);
                    // Flag 3 sends a block update to neighbours and syncs the change to clients.
                    level.setBlock(torchPos, wall, Block.UPDATE_ALL);
                    // Only tracked positions are ever reclaimed, so torches not placed here are
                    // left alone.
                    job.getPlacedTorches().add(torchPos);
                    return true;
                }
                if (!level.getBlockState(wallPos).isAir()) break;  // obstruction without a wall - abort this direction
            }
        }
        // Fallback: floor torch on top of a solid block at the cursor or one of its horizontal neighbours.
        BlockPos[] candidates = {cursor, cursor.north(), cursor.south(), cursor.east(), cursor.west()};
        // Candidates are tried in order, so the cursor cell wins over its neighbours.
        for (BlockPos p : candidates) {
            // Only air cells can take a floor torch, and occupied cells are skipped.
            if (!level.getBlockState(p).isAir()) continue;
            BlockState below = level.getBlockState(p.below());
            if (below.isSolid()) {
                if (!ChestRouter.consume(chests, Items.TORCH, 1)) return false;
                level.setBlock(p, Blocks.TORCH.defaultBlockState(), Block.UPDATE_ALL);
                job.getPlacedTorches().add(p);
                return true;
            }
        }
        return false;
    }

    /**
     * Reclaims any tracked torch supported by the block at {@code cursor}: a floor torch standing
     * on top of it or a wall torch mounted on one of its sides. Drops the item at the cursor if
     * the chests can't take it back, so nothing is destroyed outright.
     */
    public static void reclaimSupportedTorches(ServerLevel level, BlockPos cursor, GolemJob job,
                                               List<Container> chests) {
        // Floor torch directly above it.
        BlockPos above = cursor.above();
        // The position must be tracked and still hold a floor torch, because the block there may
        // have been replaced since placement.
        if (job.getPlacedTorches().contains(above)) {
            BlockState s = level.getBlockState(above);
            if (s.is(Blocks.TORCH)) {
                reclaimTorch(level, above, cursor, job, chests);
            }
        }
        // Wall torches on the cursor block's horizontal sides.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos wallPos = cursor.relative(d);
            if (!job.getPlacedTorches().contains(wallPos)) continue;
            BlockState s = level.getBlockState(wallPos);
            if (!s.is(Blocks.WALL_TORCH)) continue;
            Direction mountFacing = s.getValue(WallTorchBlock.FACING);
            // A torch facing away from the cursor is mounted on the cursor's block.
            if (mountFacing == d) {
                reclaimTorch(level, wallPos, cursor, job, chests);
            }
        }
    }

    private static void reclaimTorch(ServerLevel level, BlockPos torchPos, BlockPos dropAt,
                                     GolemJob job, List<Container> chests) {
        // The block is cleared first, so the item refunded or dropped below is the only remaining
        // copy of the torch.
        level.setBlock(torchPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        job.getPlacedTorches().remove(torchPos);
        int inserted = ChestRouter.refund(chests, Items.TORCH, 1);
        // refund reports how many torches went in, and fewer than one means the chests took
        // nothing.
        if (inserted < 1) {
            // The chests are full - drop the torch at the cursor rather than destroying it.
            Block.popResource(level, dropAt, new ItemStack(Items.TORCH, 1));
        }
    }
}
