package com.zalneto.mininggolem.mining;

import com.zalneto.mininggolem.job.GolemJob;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Pure block-level skip decision for mining target selection. Returns a
 * {@link SkipResult} describing why a candidate block should be ignored, or
 * {@link SkipResult#NO_SKIP} if it should be considered.
 * <p>
 * The caller computes which tool categories the worker can actually use and
 * passes them in as {@code availableToolCategories}.
 */
public final class SkipPredicate {

    private SkipPredicate() {}

    public enum SkipResult {
        NO_SKIP,
        AIR,
        UNBREAKABLE,
        REINFORCED_DEEPSLATE,
        FLUID,
        STORAGE,
        TOOL_REQUIRED_BUT_MISSING,
        MARKER,
        MOD_PLACED_TORCH,
        MOD_PLACED_LADDER,
        BOUNDARY
    }

    /**
     * @return the first matching skip category, or {@link SkipResult#NO_SKIP}
     * if none apply. Callers that only care about "skip or not" can compare
     * against {@link SkipResult#NO_SKIP}.
     */
    public static SkipResult check(Level level, BlockPos pos, GolemJob job,
                                   Set<ToolCategory> availableToolCategories) {
        // The checks run in order and the first match is returned, so a block that is both
        // unbreakable and a marker reports UNBREAKABLE.
        BlockState state = level.getBlockState(pos);

        // 1. Air
        if (state.isAir()) return SkipResult.AIR;

        // 2. Unbreakable (hardness < 0)
        if (state.getDestroySpeed(level, pos) < 0) return SkipResult.UNBREAKABLE;

        // 2b. Spawners are never mined.
        if (state.getBlock() == Blocks.SPAWNER) return SkipResult.UNBREAKABLE;

        // 3. Reinforced deepslate
        if (state.getBlock() == Blocks.REINFORCED_DEEPSLATE) return SkipResult.REINFORCED_DEEPSLATE;

        // 4. Fluids
        if (state.getBlock() instanceof LiquidBlock) return SkipResult.FLUID;

        // 5. Storage (any block entity that is a Container)
        if (level.getBlockEntity(pos) instanceof Container) return SkipResult.STORAGE;

        // 6. Tool-required-but-missing — block needs a correct-tool-category the worker doesn't have.
        //    Blocks with requiresCorrectToolForDrops()=false pass through.
        if (state.requiresCorrectToolForDrops()) {
            // Blocks in neither the shovel nor the axe tag are treated as needing a pickaxe.
            ToolCategory needed = preferredToolCategory(state);
            if (!availableToolCategories.contains(needed)) {
                return SkipResult.TOOL_REQUIRED_BUT_MISSING;
            }
        }

        // 7. Marker positions
        if (job.getMarkerPositions().contains(pos)) return SkipResult.MARKER;

        // 8. Mod-placed torches
        if (job.getPlacedTorches().contains(pos)) return SkipResult.MOD_PLACED_TORCH;

        // 9. Mod-placed ladders
        if (job.getPlacedLadders().contains(pos)) return SkipResult.MOD_PLACED_LADDER;

        // 9b. Mod-placed stairs (spiral descent)
        if (job.getPlacedStairs().contains(pos)) return SkipResult.MOD_PLACED_LADDER;

        // 9c. Air above a placed stair, and the expected spiral position for this layer.
        if (job.getPlacedStairs().contains(pos.below()) && level.getBlockState(pos).isAir()) {
            return SkipResult.MOD_PLACED_LADDER;
        }
        // The spiral cell for this Y is reserved even before any stair stands there. Stair cases
        // report MOD_PLACED_LADDER, so callers cannot tell stairs from ladders.
        if (StaircaseBuilder.isExpectedSpiralPos(job.getArea(), pos)) {
            return SkipResult.MOD_PLACED_LADDER;
        }

        // 10. Boundary walls — only skip real edges of a ≥3×3 horizontal area.
        //     Narrower strips have no walls.
        BoundingBox area = job.getArea();
        // A span of 2 means 3 blocks. For example, minX 0 and maxX 2 skips x = 0 and x = 2 and
        // leaves only x = 1 minable.
        boolean xWide = (area.maxX() - area.minX()) >= 2;
        boolean zWide = (area.maxZ() - area.minZ()) >= 2;
        if (xWide && zWide) {
            boolean onXEdge = pos.getX() == area.minX() || pos.getX() == area.maxX();
            boolean onZEdge = pos.getZ() == area.minZ() || pos.getZ() == area.maxZ();
            if (onXEdge || onZEdge) return SkipResult.BOUNDARY;
        }

        return SkipResult.NO_SKIP;
    }

    /**
     * Prefer shovel for shovel-mineable blocks, axe for axe-mineable,
     * pickaxe for everything else (including pickaxe-mineable).
     */
    private static ToolCategory preferredToolCategory(BlockState state) {
        // The shovel tag is checked first, so a block tagged both shovel and axe needs a shovel.
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL, s -> true)) return ToolCategory.SHOVEL;
        if (state.is(BlockTags.MINEABLE_WITH_AXE, s -> true)) return ToolCategory.AXE;
        return ToolCategory.PICKAXE;
    }
}
