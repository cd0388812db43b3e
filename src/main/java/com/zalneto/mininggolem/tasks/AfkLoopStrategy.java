package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.BreakMechanics;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.mining.SkipPredicate;
import com.zalneto.mininggolem.mining.ToolCategory;
import com.zalneto.mininggolem.mining.ToolRouter;
import com.zalneto.mininggolem.sim.OfflineSimulator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * AFK Loop task — the golem mines the single block at the job area's min
 * corner over and over. Drops go to the job's hoppers/chests, or are dropped
 * in the world when none are linked. Bone meal from the chests is applied
 * periodically to the target, or to the block above it while the target is empty.
 */
public final class AfkLoopStrategy implements TaskStrategy {

    public static final String ID = "afk_loop";

    @Override
    public String taskTypeId() {
        return ID;
    }

    @Override
    public String displayLabel(GolemJob job) {
        return "AFK Loop";
    }

    @Override
    public void onJobCreated(GolemJob job, ServerLevel level) {
        // Creation only logs the target; nothing is placed or changed.
        BoundingBox b = job.getArea();
        BlockPos target = new BlockPos(b.minX(), b.minY(), b.minZ());
        MiningGolemMod.LOGGER.info("[MiningGolem] AFK loop job created at {}", target);
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job,
                        ServerLevel level, List<Container> chests, CursorQueue queue) {
        // The worker's own chunk must be loaded before anything is read around it.
        if (!level.hasChunkAt(worker.blockPosition())) return;
        int lightHere = TorchPlanner.lightAt(level, worker.blockPosition());
        // Light below 8 pauses all work, including the bone meal below.
        if (lightHere < 8) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Zzz");
            job.setStatusText("Too dark — light up the area (light "
                + lightHere + "/15, need ≥ 8)");
            return;
        }

        Long readyAt = MiningTicker.NEXT_BREAK_TICK.get(workerUuid);
        if (readyAt != null) {
            if (level.getGameTime() < readyAt) return;
            // The entry is removed once the cooldown has passed, so later ticks skip the time
            // comparison.
            MiningTicker.NEXT_BREAK_TICK.remove(workerUuid);
        }

        // Resolve the target block: the configured position (area.min)
        BoundingBox bb = job.getArea();
        BlockPos target = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
        BlockState state = level.getBlockState(target);

        // Bonemeal logic for crops above: try to grow crop at position above target
        if (state.isAir()) {
            boolean bonemealed = false;
            // Bone meal is tried only on ticks that are an exact multiple of the interval and only
            // when chests exist, because they are its only source.
            if (!chests.isEmpty()
                && level.getGameTime() % Config.afkLoopBonemealIntervalTicks() == 0) {
                BlockPos above = target.above();
                BlockState aboveState = level.getBlockState(above);
                if (!aboveState.isAir()) {
                    bonemealed = tryApplyBonemeal(level, chests, above);
                }
            }
            MiningTicker.LAST_THOUGHT.put(workerUuid,
                bonemealed ? "Bonemealing..." : "Waiting for block...");
            return;
        }

        // Column plants (bamboo, sugar cane, kelp) — harvest the entire column
        // at once instead of breaking one block per cooldown.
        if (isColumnPlant(state)) {
            // The column is harvested in one tick, with no break progress, tool or crack overlay.
            harvestColumnAbove(worker, workerUuid, job, level, chests, target, state);
            if (!chests.isEmpty()
                && level.getGameTime() % Config.afkLoopBonemealIntervalTicks() == 0) {
                // Bonemeal applies to the base of the column (the one we target).
                // It'll grow the column taller, which the next harvest catches.
                tryApplyBonemeal(level, chests, target);
            }
            return;
        }

        if (!chests.isEmpty()
            && level.getGameTime() % Config.afkLoopBonemealIntervalTicks() == 0) {
            tryApplyBonemeal(level, chests, target);
        }

        // No tools held yet: try to pull one of every category from the chests.
        if (!chests.isEmpty() && ToolRouter.availableCategories(job, workerUuid).isEmpty()) {
            for (ToolCategory cat : ToolCategory.values()) {
                ToolRouter.ensureToolFor(level, job, workerUuid, cat, chests);
            }
        }

        // Skip rules
        Set<ToolCategory> availableCategories = ToolRouter.availableCategories(job, workerUuid);
        SkipPredicate.SkipResult skip = SkipPredicate.check(level, target, job, availableCategories);
        if (skip == SkipPredicate.SkipResult.AIR) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for block...");
            return;
        }
        // BOUNDARY and MARKER are treated as mineable here, since the target is by definition the
        // area's corner, which is also the job's marker.
        if (skip != SkipPredicate.SkipResult.NO_SKIP
            && skip != SkipPredicate.SkipResult.BOUNDARY && skip != SkipPredicate.SkipResult.MARKER) {
            if (skip == SkipPredicate.SkipResult.TOOL_REQUIRED_BUT_MISSING) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for tool");
                job.setStatusText("Missing tool for AFK target");
            } else {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Target not mineable");
                job.setStatusText("AFK target not mineable: " + skip.name());
            }
            return;
        }

        ToolCategory requiredCategory = ToolRouter.categoryFor(state);
        ItemStack tool = ToolRouter.ensureToolFor(level, job, workerUuid,
            requiredCategory, chests);
        boolean handMining = false;
        float handPenalty = 1f;
        if (tool.isEmpty()) {
            // Without a tool, a block that needs the correct tool would drop nothing, so the golem
            // waits instead.
            if (state.requiresCorrectToolForDrops()) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for tool");
                job.setStatusText("Missing tool for AFK target");
                return;
            }
            handMining = true;
            float rawHardness = state.getDestroySpeed(level, target);
            // Bare-hand breaking halves speed for blocks with positive hardness; zero or negative
            // hardness keeps 1.
            handPenalty = rawHardness <= 0f ? 1f : 0.5f;
        }
        if (!handMining) {
            ToolRouter.syncMainhand(job, workerUuid, requiredCategory, worker);
        }

        float hardness = state.getDestroySpeed(level, target);
        float toolSpeed = handMining
            ? handPenalty
            : BreakMechanics.getMiningSpeed(tool, state);
        boolean canHarvest = handMining || BreakMechanics.canHarvest(tool, state);
        float speedMul = (float) Config.baseSpeedMultiplier();
        // Ticks are divided by the speed multiplier and rounded up, never below 1; for example, 30
        // ticks at a multiplier of 1.5 gives 20, and 0.4 ticks gives 1.
        int breakTicks = Math.max(1,
            (int) Math.ceil(BreakMechanics.ticksToBreak(hardness, toolSpeed, canHarvest) / speedMul));
        int progress = job.getPerWorkerProgress().getOrDefault(workerUuid, 0) + 1;
        job.getPerWorkerProgress().put(workerUuid, progress);
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Mining " + state.getBlock().getName().getString());
        // The crack stage runs from 0 to 9; for example, progress 10 of 20 gives 9 × 10 / 20 =
        // 4.5, truncated to stage 4.
        int stage = (int) (9.0 * progress / breakTicks);
        level.destroyBlockProgress(worker.getId(), target, stage);

        if (progress >= breakTicks) {
            level.destroyBlockProgress(worker.getId(), target, -1);
            // Drops are computed while the block is still in place, because the break below
            // removes it and drops nothing itself.
            List<ItemStack> drops = BreakMechanics.getDrops(level, target,
                state, handMining ? ItemStack.EMPTY : tool, worker);
            // Full-pipe gate: refuse to break if hopper+chests can't fit drops.
            List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
            // Fit is checked before the block is destroyed, so a full pipeline never loses drops.
            ChestRouter.DepositResult preCheck = ChestRouter.checkDepositWithHopperPriority(drops, hoppers, chests);
            if (preCheck == ChestRouter.DepositResult.HOPPERS_FULL) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
                job.setStatusText("⏸ Hoppers full — waiting for space");
                level.destroyBlockProgress(worker.getId(), target, stage);
                // Progress is rolled back by one rather than reset, so the next tick re-reaches
                // the final step and retries the break as soon as space frees up, without redoing
                // the whole break time.
                job.getPerWorkerProgress().put(workerUuid, progress - 1);
                return;
            }
            if (preCheck == ChestRouter.DepositResult.CHESTS_FULL) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Chests full");
                job.setStatusText("⏸ AFK loop — chests full, empty to resume");
                level.destroyBlockProgress(worker.getId(), target, stage);
                job.getPerWorkerProgress().put(workerUuid, progress - 1);
                return;
            }
            level.destroyBlock(target, false, null);
            // With no chests and no hoppers linked, drops are popped into the world at the target.
            if (chests.isEmpty() && hoppers.isEmpty()) {
                for (ItemStack drop : drops) {
                    if (!drop.isEmpty()) {
                        Block.popResource(level, target, drop);
                    }
                }
            } else {
                ChestRouter.depositWithHopperPriority(drops, hoppers, chests);
            }
            // Durability is charged only when a held tool was used and the worker can take it.
            if (!handMining && worker instanceof LivingEntity le) {
                BreakMechanics.damageTool(tool, le, level);
            }
            // Event 2001 plays the vanilla block-break particles and sound for this state.
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, target, Block.getId(state));
            job.setTotalBlocksMined(job.getTotalBlocksMined() + 1L);
            MiningTicker.LAST_THOUGHT.put(workerUuid, "AFK loop ∞");
            job.setStatusText("AFK loop — " + job.getTotalBlocksMined() + " blocks");
            // Every worker's progress is cleared, as the block they worked on is gone, and the
            // cooldown is armed, so the next break waits at least the configured ticks.
            job.getPerWorkerProgress().clear();
            MiningTicker.NEXT_BREAK_TICK.put(workerUuid,
                level.getGameTime() + Config.minBreakCooldownTicks());
        }
    }

    /**
     * Kelp appears as KELP at the tip and KELP_PLANT below it, so both count.
     */
    public static boolean isColumnPlant(BlockState state) {
        Block b = state.getBlock();
        return b == Blocks.BAMBOO || b == Blocks.SUGAR_CANE
            || b == Blocks.KELP || b == Blocks.KELP_PLANT;
    }

    /**
     * Collect every same-type plant block stacked above {@code seed}, compute
     * their drops, and break the whole column in a single tick. The column is
     * walked upward until we find a block that isn't the same plant family
     * (covers bamboo/cane directly, kelp via KELP_PLANT, etc.).
     */
    private static void harvestColumnAbove(Entity worker, UUID workerUuid, GolemJob job,
                                           ServerLevel level, List<Container> chests,
                                           BlockPos seed, BlockState seedState) {
        Block seedBlock = seedState.getBlock();
        List<BlockPos> column = new ArrayList<>();
        // The walk starts one above the seed, so the base block is never broken and the plant can
        // regrow; it scans at most 32 blocks.
        for (int dy = 1; dy <= 32; dy++) {
            BlockPos pos = seed.above(dy);
            BlockState s = level.getBlockState(pos);
            // Kelp (KELP → KELP_PLANT) and cane/bamboo encode growth via block state;
            // matching on the bare Block type means we stop when the column ends.
            if (s.getBlock() == seedBlock
                || isSamePlantFamily(seedBlock, s.getBlock())) {
                column.add(pos);
            } else {
                break;
            }
        }
        // With nothing stacked above the base, there is nothing to harvest yet.
        if (column.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for plant to grow...");
            return;
        }

        // Gather drops for the entire column, computed without a tool.
        List<ItemStack> allDrops = new ArrayList<>();
        for (BlockPos pos : column) {
            BlockState s = level.getBlockState(pos);
            // Column drops are computed tool-free and before any block is removed, since each
            // state must still be present.
            allDrops.addAll(BreakMechanics.getDrops(level, pos, s, ItemStack.EMPTY, worker));
        }
        // Pipeline full-check before column harvest.
        List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
        ChestRouter.DepositResult preCheck = ChestRouter.checkDepositWithHopperPriority(allDrops, hoppers, chests);
        if (preCheck == ChestRouter.DepositResult.HOPPERS_FULL) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
            job.setStatusText("⏸ Hoppers full — waiting for space");
            return;
        }
        if (preCheck == ChestRouter.DepositResult.CHESTS_FULL) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Chests full");
            job.setStatusText("Chests full");
            return;
        }
        // Break top-to-bottom to avoid cascade-pop
        for (int i = column.size() - 1; i >= 0; i--) {
            BlockPos pos = column.get(i);
            BlockState s = level.getBlockState(pos);
            level.destroyBlock(pos, false, null);
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(s));
        }
        if (chests.isEmpty() && hoppers.isEmpty()) {
            for (ItemStack drop : allDrops) {
                if (!drop.isEmpty()) {
                    // Column drops are all popped at the base position, not where each block
                    // stood.
                    Block.popResource(level, seed, drop);
                }
            }
        } else {
            ChestRouter.depositWithHopperPriority(allDrops, hoppers, chests);
        }
        // Each block in the column counts as one mined block.
        job.setTotalBlocksMined(job.getTotalBlocksMined() + column.size());
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Harvested " + column.size() + " blocks");
        job.setStatusText("AFK loop — " + job.getTotalBlocksMined() + " blocks");
        MiningTicker.NEXT_BREAK_TICK.put(workerUuid,
            level.getGameTime() + Config.minBreakCooldownTicks());
    }

    /** KELP and KELP_PLANT count as the same plant; bamboo and sugar cane match by exact block. */
    private static boolean isSamePlantFamily(Block seed, Block candidate) {
        // For kelp, the column may mix both block types.
        if (seed == candidate) return true;
        if ((seed == Blocks.KELP || seed == Blocks.KELP_PLANT)
            && (candidate == Blocks.KELP || candidate == Blocks.KELP_PLANT)) {
            return true;
        }
        return false;
    }

    /**
     * Consume one bone meal from a chest and apply it to the block at
     * {@code pos}. Returns true on success.
     */
    private static boolean tryApplyBonemeal(ServerLevel level, List<Container> chests, BlockPos pos) {
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack slot = chest.getItem(s);
                if (slot.isEmpty()) continue;
                if (!slot.is(Items.BONE_MEAL)) continue;
                // Try to apply bonemeal
                var result = BoneMealItem.growCrop(slot, level, pos);
                if (result) {
                    // Item count updated by growCrop already (it shrinks the stack)
                    chest.setChanged();
                    BoneMealItem.addGrowthParticles(level, pos, 3);
                    return true;
                } else {
                    // Only the first bone meal stack found is tried
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public SimResult simulateOffline(GolemJob job, ServerLevel level, long budgetTicks) {
        if (budgetTicks <= 0) return SimResult.empty();
        BoundingBox bb = job.getArea();
        BlockPos target = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
        if (!level.hasChunkAt(target)) return SimResult.empty();
        List<Container> chests = ChestRouter.resolveChests(level, job);
        // The offline run needs chests, because it never pops drops into the world or uses
        // hoppers.
        if (chests.isEmpty()) return SimResult.empty();
        BlockState state = level.getBlockState(target);
        if (state.isAir()) return SimResult.empty();
        // Tool availability offline comes from tools present in the chests, not from tools held.
        Set<ToolCategory> available = new HashSet<>();
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty()) continue;
                ToolCategory cat = ToolRouter.categoryOf(stack);
                if (cat != null) available.add(cat);
            }
        }
        SkipPredicate.SkipResult skip = SkipPredicate.check(level, target, job, available);
        if (skip != SkipPredicate.SkipResult.NO_SKIP
            && skip != SkipPredicate.SkipResult.BOUNDARY && skip != SkipPredicate.SkipResult.MARKER) {
            return SimResult.empty();
        }
        // Each offline cycle costs a fixed 40 ticks; for example, a budget of 1000 gives 25
        // cycles, capped at 8192.
        final int avgCycleTicks = 40;
        long maxCycles = budgetTicks / avgCycleTicks;
        if (maxCycles <= 0) return SimResult.empty();
        if (maxCycles > 8192) maxCycles = 8192;
        // Drops are computed once, without a tool or entity, and reused for every cycle; the
        // target block is never removed offline.
        List<ItemStack> oneCycleDrops = BreakMechanics.getDrops(level, target, state, ItemStack.EMPTY, null);
        if (oneCycleDrops.isEmpty()) return SimResult.empty();
        int processed = 0;
        int totalItems = 0;
        long ticksConsumed = 0;
        for (long c = 0; c < maxCycles; c++) {
            // The run stops at the first cycle whose drops no longer fit.
            if (!ChestRouter.canFit(oneCycleDrops, chests)) break;
            ChestRouter.deposit(oneCycleDrops, chests);
            for (var d : oneCycleDrops) totalItems += d.getCount();
            processed++;
            ticksConsumed += avgCycleTicks;
        }
        // The battery is drained only for ticks actually spent on completed cycles.
        if (ticksConsumed > 0) {
            OfflineSimulator.drainBattery(job, level, chests, ticksConsumed);
            job.setTotalBlocksMined(job.getTotalBlocksMined() + processed);
        }
        return new SimResult(processed, totalItems,
            processed == 0 ? "no-op" : "AFK loop sim");
    }
}
