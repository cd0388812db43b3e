package com.zalneto.mininggolem.mining;

import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Spiral-staircase primitive. The position/facing helpers are pure math;
 * {@link #placeIfNeeded} consumes stairs from chests and places them.
 * <p>
 * The spiral walks the inner ring of the cuboid {@code area} while descending
 * one Y at a time.
 * <p>
 * <strong>Algorithm</strong>:
 * <ol>
 *   <li>{@link #stairPosForY(BoundingBox, int)} — perimeter walk clockwise
 *       from the NW-inside corner, one step per block level descended.</li>
 *   <li>{@link #stairFacingForY(BoundingBox, int)} — face direction points
 *       from the next-lower stair to the current stair.</li>
 *   <li>{@link #placeIfNeeded} — consume the first available stair type from
 *       chests, falling back to auto-crafting, and place it.</li>
 * </ol>
 */
public final class StaircaseBuilder {

    /**
     * Stair items tried in order when consuming from chests: wood variants
     * first, then the stone family.
     */
    private static final Item[] STAIR_ITEMS = new Item[] {
            Items.OAK_STAIRS, Items.SPRUCE_STAIRS, Items.BIRCH_STAIRS,
            Items.JUNGLE_STAIRS, Items.ACACIA_STAIRS, Items.DARK_OAK_STAIRS,
            Items.MANGROVE_STAIRS, Items.CHERRY_STAIRS, Items.BAMBOO_STAIRS,
            Items.PALE_OAK_STAIRS, Items.CRIMSON_STAIRS, Items.WARPED_STAIRS,
            // Stone family
            Items.STONE_STAIRS, Items.POLISHED_DEEPSLATE_STAIRS,
            Items.POLISHED_GRANITE_STAIRS, Items.POLISHED_DIORITE_STAIRS,
            Items.POLISHED_ANDESITE_STAIRS, Items.COBBLESTONE_STAIRS,
            Items.MOSSY_COBBLESTONE_STAIRS, Items.COBBLED_DEEPSLATE_STAIRS
    };

    /** Plank → stairs pairing for auto-craft fallback; indices match
     * {@code PLANK_TO_STAIR}. */
    private static final Item[] PLANK_FALLBACK = new Item[] {
            Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS,
            Items.JUNGLE_PLANKS, Items.ACACIA_PLANKS, Items.DARK_OAK_PLANKS,
            Items.MANGROVE_PLANKS, Items.CHERRY_PLANKS, Items.BAMBOO_PLANKS,
            Items.PALE_OAK_PLANKS, Items.CRIMSON_PLANKS, Items.WARPED_PLANKS
    };

    /**
     * This array must keep the same length and order as PLANK_FALLBACK, because tryAutoCraftStair
     * indexes both with the same i.
     */
    private static final Item[] PLANK_TO_STAIR = new Item[] {
            Items.OAK_STAIRS, Items.SPRUCE_STAIRS, Items.BIRCH_STAIRS,
            Items.JUNGLE_STAIRS, Items.ACACIA_STAIRS, Items.DARK_OAK_STAIRS,
            Items.MANGROVE_STAIRS, Items.CHERRY_STAIRS, Items.BAMBOO_STAIRS,
            Items.PALE_OAK_STAIRS, Items.CRIMSON_STAIRS, Items.WARPED_STAIRS
    };

    /** Stone/cobble → stairs pairing. */
    private static final Item[] STONE_FALLBACK = new Item[] {
            Items.STONE, Items.COBBLESTONE
    };

    /**
     * This array must keep the same length and order as STONE_FALLBACK, which is indexed with the
     * same i.
     */
    private static final Item[] STONE_TO_STAIR = new Item[] {
            Items.STONE_STAIRS, Items.COBBLESTONE_STAIRS
    };

    private StaircaseBuilder() {}

    /**
     * Does the cuboid have enough horizontal space to host a spiral? Needs
     * an outer span ≥ 2 on both horizontal axes (so the inner ring has at
     * least one cell) and ≥ 1 Y-level to descend through.
     */
    public static boolean fits(BoundingBox area) {
        // A span of 2 is 3 blocks wide, leaving a 1×1 inner ring inside the 1-block wall.
        return area.maxX() - area.minX() >= 2
                && area.maxZ() - area.minZ() >= 2
                && area.maxY() - area.minY() >= 1;
    }

    /**
     * Number of perimeter blocks on the inner ring = stair-spiral length
     * (before it repeats). Always at least 1.
     */
    public static int perimeterLen(BoundingBox area) {
        // w and d are the inner-ring sizes. For example, X 0..5 and Z 0..4 give w = 4 and d = 3,
        // so len = 2 × 7 − 4 = 10 cells. A 1×1 inner ring gives 0, which is clamped to 1.
        int w = area.maxX() - area.minX() - 1;
        int d = area.maxZ() - area.minZ() - 1;
        if (w < 1) w = 1;
        if (d < 1) d = 1;
        int len = 2 * (w + d) - 4;
        return Math.max(1, len);
    }

    /**
     * Stair position on the spiral at world Y {@code y}. Walks the inner-ring
     * perimeter clockwise starting at the NW-inside corner; the top Y maps to
     * the spiral start. When we descend past the perimeter length, the spiral
     * wraps.
     */
    public static BlockPos stairPosForY(BoundingBox area, int y) {
        int innerMinX = area.minX() + 1;
        int innerMaxX = area.maxX() - 1;
        int innerMinZ = area.minZ() + 1;
        int innerMaxZ = area.maxZ() - 1;
        int w = innerMaxX - innerMinX + 1;
        int d = innerMaxZ - innerMinZ + 1;
        int perim = perimeterLen(area);
        // The top Y maps to index 0. floorMod keeps the index within 0..perim−1 even when y lies
        // above maxY. For example, maxY 64, y 60 and perim 10 give idx 4.
        int yOffset = area.maxY() - y;
        int idx = Math.floorMod(yOffset, perim);

        // Walk clockwise: north edge (W→E), east edge (N→S), south edge (E→W),
        // west edge (S→N).
        if (idx < w) return new BlockPos(innerMinX + idx, y, innerMinZ);
        idx -= w;
        if (idx < d - 1) return new BlockPos(innerMaxX, y, innerMinZ + 1 + idx);
        idx -= (d - 1);
        if (idx < w - 1) return new BlockPos(innerMaxX - 1 - idx, y, innerMaxZ);
        idx -= (w - 1);
        return new BlockPos(innerMinX, y, innerMaxZ - 1 - idx);
    }

    /**
     * Facing direction for the stair at Y level {@code y}. Points from the
     * {@code y-1} stair to the {@code y} stair, the way the spiral is climbed;
     * NORTH when both coincide.
     */
    public static Direction stairFacingForY(BoundingBox area, int y) {
        BlockPos here = stairPosForY(area, y);
        BlockPos below = stairPosForY(area, y - 1);
        int dx = here.getX() - below.getX();
        int dz = here.getZ() - below.getZ();
        if (dx > 0) return Direction.EAST;
        if (dx < 0) return Direction.WEST;
        if (dz > 0) return Direction.SOUTH;
        if (dz < 0) return Direction.NORTH;
        // The two positions coincide only when the ring wraps onto a single cell, such as a 1×1
        // inner ring.
        return Direction.NORTH;
    }

    /**
     * Consume one stair from chests (or auto-craft one), then place it at
     * {@code stairPosForY(area, y)} with the facing from
     * {@link #stairFacingForY} and {@code Half.BOTTOM}. No-op when the cuboid
     * is too tight to host a spiral, when the target block is already a stair
     * (it is then recorded as placed), or when the target is a solid
     * non-replaceable block.
     *
     * @return false only when no stair could be obtained from chests or by
     *         auto-crafting; true otherwise.
     */
    public static boolean placeIfNeeded(ServerLevel level, GolemJob job,
                                        List<Container> chests, int y) {
        // Areas too small for a spiral return true so the caller is not blocked.
        if (!fits(job.getArea())) return true; // no-op, not a blocker
        BlockPos pos = stairPosForY(job.getArea(), y);
        BlockState existing = level.getBlockState(pos);
        // An existing stair of any type or facing is accepted as is.
        if (existing.getBlock() instanceof StairBlock) {
            // Already here. Mark the placement so skip predicates protect it.
            job.getPlacedStairs().add(pos);
            return true;
        }
        // A solid block is left in place and is not recorded in placedStairs.
        if (!existing.isAir() && !existing.canBeReplaced()) return true; // not ours to place

        // Try stair items directly from chest.
        Item picked = null;
        // Array order decides which stair type is used, so wood is used before stone.
        for (Item item : STAIR_ITEMS) {
            if (ChestRouter.consume(chests, item, 1)) {
                picked = item;
                break;
            }
        }
        // Auto-craft fallback; only runs when a crafter is within
        // Config.miningAutocrafterSearchRadius() of any chest.
        if (picked == null) {
            picked = tryAutoCraftStair(level, job, chests);
        }
        if (picked == null) {
            job.setStatusText("Need stairs or crafter");
            return false;
        }

        // Translate the stair item back to its block form; non-block items
        // map to Blocks.AIR.
        Block stairBlock = Block.byItem(picked);
        if (!(stairBlock instanceof StairBlock)) {
            return true;
        }
        Direction facing = stairFacingForY(job.getArea(), y);
        BlockState placeState = stairBlock.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                .setValue(BlockStateProperties.HALF, Half.BOTTOM);
        level.setBlockAndUpdate(pos, placeState);
        // Recording the position lets SkipPredicate keep mining away from it.
        job.getPlacedStairs().add(pos);
        return true;
    }

    /**
     * Auto-craft one stair if a crafter is within
     * {@link Config#miningAutocrafterSearchRadius()} of any chest AND the
     * chests have the raw material available. Returns the stair item ready
     * to place, or {@code null} if no fit.
     * <p>
     * Recipe: 6 of a material → 4 stairs. Chain:
     * 1. consume 6 of the matching material from chests
     * 2. push 4 stairs via {@link ChestRouter#deposit}
     * 3. immediately re-consume 1 (the one we need now)
     * </p>
     */
    private static Item tryAutoCraftStair(ServerLevel level, GolemJob job,
                                          List<Container> chests) {
        // The crafter check runs before any material is consumed.
        if (!hasNearbyCrafter(level, job)) return null;

        // Wood first: needs 6 matching planks → yields 4 of that wood's stair.
        for (int i = 0; i < PLANK_FALLBACK.length; i++) {
            // Each count is checked before consuming, so a consume is only attempted when 6 are
            // present. Each craft nets 6 material out, and 3 stairs stay in the chests after the
            // one returned.
            if (ChestRouter.countItem(chests, PLANK_FALLBACK[i]) >= 6
                    && ChestRouter.consume(chests, PLANK_FALLBACK[i], 6)) {
                ChestRouter.deposit(List.of(new ItemStack(PLANK_TO_STAIR[i], 4)), chests);
                if (ChestRouter.consume(chests, PLANK_TO_STAIR[i], 1)) {
                    return PLANK_TO_STAIR[i];
                }
            }
        }
        // Stone fallback: stone/cobble → stair.
        for (int i = 0; i < STONE_FALLBACK.length; i++) {
            if (ChestRouter.countItem(chests, STONE_FALLBACK[i]) >= 6
                    && ChestRouter.consume(chests, STONE_FALLBACK[i], 6)) {
                ChestRouter.deposit(List.of(new ItemStack(STONE_TO_STAIR[i], 4)), chests);
                if (ChestRouter.consume(chests, STONE_TO_STAIR[i], 1)) {
                    return STONE_TO_STAIR[i];
                }
            }
        }
        return null;
    }

    /**
     * True when the area can host a spiral, {@code pos} lies within its Y
     * range, and {@code pos} is the spiral's stair position for that Y.
     */
    public static boolean isExpectedSpiralPos(BoundingBox area, BlockPos pos) {
        if (!fits(area)) return false;
        // Without this range check, floorMod would map any Y to a ring cell, and positions above
        // or below the area would match.
        if (pos.getY() < area.minY() || pos.getY() > area.maxY()) return false;
        return stairPosForY(area, pos.getY()).equals(pos);
    }

    /** True when any saved chest has a crafter block within
     * {@link Config#miningAutocrafterSearchRadius()} blocks. Gate for
     * auto-craft fallback. Box scan of block states, not memoized. */
    public static boolean hasNearbyCrafter(ServerLevel level, GolemJob job) {
        // Each chest scans (2r+1)³ block states. For example, r = 4 gives 729 per chest.
        int r = Config.miningAutocrafterSearchRadius();
        for (BlockPos chestPos : job.getChestPositions()) {
            for (BlockPos candidate : BlockPos.betweenClosed(
                    chestPos.offset(-r, -r, -r),
                    chestPos.offset(r, r, r))) {
                if (level.getBlockState(candidate).is(Blocks.CRAFTER)) return true;
            }
        }
        return false;
    }
}
