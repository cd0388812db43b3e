package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.ModTags;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Woodcutting implementation. On each tick the worker:
 * <ol>
 *   <li>finds the nearest log within {@link Config#woodcuttingScanRadius()} of
 *       the job's anchor</li>
 *   <li>BFS-walks 6-direction adjacency from that starting log to collect the
 *       whole connected trunk + canopy cluster (capped at a safety limit)</li>
 *   <li>chops blocks one at a time from the BFS queue with normal break-tick
 *       timing, damaging the equipped axe via {@link BreakMechanics#damageTool}</li>
 *   <li>deposits drops to configured chests via {@link ChestRouter}</li>
 * </ol>
 *
 * State is keyed by worker UUID so each worker keeps its own tree chain.
 */
public final class WoodcuttingStrategy implements TaskStrategy {

    public static final String ID = "woodcutting";

    private static final int BFS_CHAIN_CAP_FALLBACK = 4096;

    private static final Map<UUID, Deque<BlockPos>> WORKER_CHAIN   = new HashMap<>();
    private static final Map<UUID, Set<BlockPos>>   WORKER_VISITED = new HashMap<>();
    /** Base position of the trunk currently being chopped — used to drive
     *  sapling replanting after the tree is felled. */
    private static final Map<UUID, BlockPos> WORKER_TRUNK_BASE = new HashMap<>();
    /** Original log block state — used to look up the matching sapling
     *  for replanting (oak logs → oak sapling, etc.). */
    private static final Map<UUID, BlockState> WORKER_TRUNK_STATE = new HashMap<>();

    @Override public String taskTypeId() { return ID; }
    @Override public String displayLabel(GolemJob job) { return "Lumberjack"; }

    @Override
    public void onJobCreated(GolemJob job, ServerLevel level) {
        BlockPos anchor = job.getArea().getCenter();
        MiningGolemMod.LOGGER.info(
                "[MiningGolem] Woodcutting job created (uuid={}) — anchor={} radius={}",
                job.getUuid(), anchor, Config.woodcuttingScanRadius());
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job, ServerLevel level,
                        List<Container> chests, CursorQueue queue) {
        if (!level.hasChunkAt(worker.blockPosition())) return;

        // Light check at the worker's feet; the worker idles below light level 8.
        int lightHere = TorchPlanner.lightAt(level, worker.blockPosition());
        if (lightHere < 8) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Zzz");
            job.setStatusText("Too dark \u2014 light up the area (light " + lightHere + "/15, need \u2265 8)");
            return;
        }

        // Cooldown gate
        Long readyAt = MiningTicker.NEXT_BREAK_TICK.get(workerUuid);
        if (readyAt != null) {
            // The stored tick is cleared once reached, so the gate holds only until that game
            // time.
            if (level.getGameTime() < readyAt) return;
            MiningTicker.NEXT_BREAK_TICK.remove(workerUuid);
        }

        // Tool gate: axe required
        ItemStack axe = ToolRouter.ensureToolFor(level, job, workerUuid, ToolCategory.AXE, chests);
        if (axe.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Need axe");
            job.setStatusText("Need axe");
            return;
        }

        // Acquire or build the trunk BFS chain
        Deque<BlockPos> chain = WORKER_CHAIN.get(workerUuid);
        Set<BlockPos> visited = WORKER_VISITED.get(workerUuid);
        // An empty chain means the previous tree is done or was never started, so replanting
        // happens before the next tree is picked.
        if (chain == null || chain.isEmpty()) {
            // Tree fully chopped (or no chain yet). Replant a sapling at the
            // trunk base before scanning for the next tree, preferring the
            // matching species and falling back to any sapling in the chests.
            BlockPos trunkBase = WORKER_TRUNK_BASE.remove(workerUuid);
            BlockState trunkState = WORKER_TRUNK_STATE.remove(workerUuid);
            if (trunkBase != null) {
                // With no recorded state, air is passed, which matches no species tag and so falls
                // through to any sapling.
                tryReplant(level, job, chests, trunkBase, trunkState != null ? trunkState : Blocks.AIR.defaultBlockState());
            }
            WORKER_CHAIN.remove(workerUuid);
            WORKER_VISITED.remove(workerUuid);
            BlockPos anchor = job.getArea().getCenter();
            BlockPos nearest = findNearestLog(level, anchor, Config.woodcuttingScanRadius(), job.getMarkerPositions());
            if (nearest == null) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for trees");
                job.setStatusText("Idle - no trees in range");
                return;
            }
            visited = new HashSet<>();
            chain = buildTreeChain(level, nearest, visited);
            WORKER_CHAIN.put(workerUuid, chain);
            WORKER_VISITED.put(workerUuid, visited);
            // The recorded base is the log nearest the anchor, not necessarily the lowest log of
            // the trunk; replanting then needs dirt or grass directly under that spot.
            WORKER_TRUNK_BASE.put(workerUuid, nearest);
            WORKER_TRUNK_STATE.put(workerUuid, level.getBlockState(nearest));
        }

        // Pop freshly-broken entries from the chain head until we hit a still-tree block
        // (lets leaves that fall off naturally not block the worker).
        BlockPos cursor = null;
        // Entries no longer logs or leaves (decayed leaves, blocks broken by others) are
        // discarded, so one tick may drop several, along with any progress made on them.
        while (!chain.isEmpty()) {
            BlockPos candidate = chain.peek();
            BlockState candidateState = level.getBlockState(candidate);
            if (isTreeBlock(candidateState)) {
                cursor = chain.poll();
                break;
            }
            chain.poll(); // discard stale entry, try the next one
            job.getPerWorkerProgress().remove(workerUuid);
        }
        // The trunk base stays recorded here, so the next tick takes the empty-chain branch and
        // replants.
        if (cursor == null) {
            WORKER_CHAIN.remove(workerUuid);
            WORKER_VISITED.remove(workerUuid);
            return;
        }
        BlockState state = level.getBlockState(cursor);

        Set<ToolCategory> available = ToolRouter.availableCategories(job, workerUuid);
        SkipPredicate.SkipResult skip = SkipPredicate.check(level, cursor, job, available);
        // The walls and staircase cells (MOD_PLACED_LADDER) of the scan box are no skip here: the
        // box only bounds the scan, and a woodcutting job places no stairs or ladders.
        if (skip != SkipPredicate.SkipResult.NO_SKIP
            && skip != SkipPredicate.SkipResult.BOUNDARY && skip != SkipPredicate.SkipResult.MOD_PLACED_LADDER) {
            // The cursor has already been taken off the chain, so a skipped
            // block is simply dropped and the next tick moves on.
            return;
        }

        // Turn to face target
        if (worker instanceof LivingEntity le) {
            // Yaw and pitch aim from the worker's eye to the centre of the target block, hence the
            // +0.5 offsets and the eye-height term.
            double dx = cursor.getX() + 0.5 - worker.getX();
            double dy = cursor.getY() + 0.5 - (worker.getY() + le.getEyeHeight());
            double dz = cursor.getZ() + 0.5 - worker.getZ();
            // Minecraft yaw 0 faces +Z, so 90 degrees is subtracted from the atan2 angle; for
            // dx=0, dz=1 atan2 gives 90 and the yaw is 0.
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Negated because a negative pitch looks up; a target at dy=1, horiz=1 gives -45.
            float pitch = (float) -(Math.atan2(dy, horiz) * (180.0 / Math.PI));
            le.setYRot(yaw);
            le.setYHeadRot(yaw);
            le.setXRot(pitch);
        }

        // Break-time computation
        float hardness = state.getDestroySpeed(level, cursor);
        float toolSpeed = BreakMechanics.getMiningSpeed(axe, state);
        boolean canHarvest = BreakMechanics.canHarvest(axe, state);
        float speedMul = (float) Config.baseSpeedMultiplier();
        // The axe's full mining speed counts, so a better or enchanted axe chops faster.
        // Never below one tick. If ticksToBreak returns 30 and the multiplier is 2.0, the block
        // takes ceil(15) = 15 ticks.
        int breakTicks = Math.max(1, (int) Math.ceil(BreakMechanics.ticksToBreak(hardness, toolSpeed, canHarvest) / speedMul));
        int progress = job.getPerWorkerProgress().getOrDefault(workerUuid, 0) + 1;
        job.getPerWorkerProgress().put(workerUuid, progress);
        String blockName = state.getBlock().getName().getString();
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Chopping " + blockName);

        // Crack stage runs from 0 up to 9 on the final tick; progress 5 of 15 ticks gives stage 3.
        int stage = (int) (9.0 * progress / breakTicks);
        level.destroyBlockProgress(worker.getId(), cursor, stage);

        // Arm-swing loop, scaled by the speed multiplier.
        if (worker instanceof LivingEntity swinger) {
            // Six ticks between swings at multiplier 1.0, scaled inversely: 2.0 gives 3 and 0.5
            // gives 12. The 0.1 floor bounds the interval at 60.
            int swingInterval = Math.max(1, (int) Math.round(6.0 / Math.max(0.1, speedMul)));
            // With an interval of 3, swings fire at progress 1, 4, 7 and so on.
            if ((progress - 1) % swingInterval == 0) {
                level.broadcastEntityEvent(swinger, (byte) 4);
            }
        }

        // Progress lives in the job's per-worker map, so one break is spread over breakTicks calls
        // of this method; the unfinished block goes back to the chain head for the next call.
        if (progress < breakTicks) { chain.addFirst(cursor); return; }

        // ---- break the block ----
        level.destroyBlockProgress(worker.getId(), cursor, -1);
        List<ItemStack> drops = BreakMechanics.getDrops(level, cursor, state, axe, worker);
        List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
        // Pre-flight deposit check: if the drops don't fit, pause and
        // re-queue THIS cursor before changing world state so no logs
        // vanish into the void.
        ChestRouter.DepositResult pre = ChestRouter.checkDepositWithHopperPriority(drops, hoppers, chests);
        if (pre == ChestRouter.DepositResult.HOPPERS_FULL) {
            job.setStatusText("\u23f8 Hoppers full \u2014 waiting for space");
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
            // Pushed back to the head so the same block is retried next; the progress reset means
            // the full break time is paid again.
            chain.addFirst(cursor);
            job.getPerWorkerProgress().remove(workerUuid);
            return;
        }
        if (pre == ChestRouter.DepositResult.CHESTS_FULL) {
            job.setStatusText("\u23f8 Woodcutting \u2014 chests full, empty to resume");
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Chests full");
            chain.addFirst(cursor);
            job.getPerWorkerProgress().remove(workerUuid);
            return;
        }
        // No drops here, because the drops were already computed above and are routed below;
        // dropping them too would duplicate them.
        level.destroyBlock(cursor, false, null);
        // With no chests and no hoppers the drops are spilled in the world at the block position.
        if (chests.isEmpty() && hoppers.isEmpty()) {
            for (ItemStack d : drops) if (!d.isEmpty()) Block.popResource(level, cursor, d);
        } else {
            ChestRouter.depositWithHopperPriority(drops, hoppers, chests);
        }
        if (worker instanceof LivingEntity toolUser) {
            BreakMechanics.damageTool(axe, toolUser, level);
        }
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, cursor, Block.getId(state));
        level.gameEvent(worker, GameEvent.BLOCK_DESTROY, cursor);

        job.setTotalBlocksMined(job.getTotalBlocksMined() + 1);
        job.setStatusText("Woodcutting\u2026 " + job.getTotalBlocksMined() + " blocks");
        job.getPerWorkerProgress().remove(workerUuid);
        // The cooldown starts only after a successful break; paused, skipped or unfinished ticks
        // set none.
        MiningTicker.NEXT_BREAK_TICK.put(workerUuid, level.getGameTime() + Config.minBreakCooldownTicks());
    }

    /** Scan a sphere of {@code radius} around {@code anchor} for the nearest log that is not a
     *  marker (a marker log is never chopped). Only called when the worker has no cached chain. */
    private static BlockPos findNearestLog(ServerLevel level, BlockPos anchor, int radius, List<BlockPos> markers) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Squared distances avoid a square root. The scan reads (2r+1)^3 positions; radius 8 means
        // 4913 lookups. Ties go to the first found, since only a strictly smaller distance
        // replaces the best.
        int r2 = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx*dx + dy*dy + dz*dz > r2) continue;
                    BlockPos pos = anchor.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (!state.is(BlockTags.LOGS) || markers.contains(pos)) continue;
                    double dist = dx*dx + dy*dy + dz*dz;
                    if (dist < bestDist) { bestDist = dist; best = pos; }
                }
            }
        }
        return best;
    }

    /** Single-source BFS over 6-direction adjacency from {@code root}, walking
     *  blocks in {@link BlockTags#LOGS} and {@link BlockTags#LEAVES}. The BFS
     *  cap is read from {@link Config#woodcuttingTreeChainCap} on every scan.
     *  Logs come first in the returned chain, then leaves. Caller filters out
     *  non-tree blocks at pop time. */
    private static Deque<BlockPos> buildTreeChain(ServerLevel level, BlockPos root, Set<BlockPos> visited) {
        List<BlockPos> logPositions = new ArrayList<>();
        List<BlockPos> leafPositions = new ArrayList<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        // Fall back to the built-in cap when the config value is unusable.
        int cap;
        try {
            // Zero, a negative value or any throw from the config falls back to 4096.
            cap = Config.woodcuttingTreeChainCap();
            if (cap <= 0) cap = BFS_CHAIN_CAP_FALLBACK;
        } catch (Throwable t) {
            cap = BFS_CHAIN_CAP_FALLBACK;
        }
        frontier.add(root);
        visited.add(root);
        // The cap counts only accepted logs and leaves; anything still in the frontier when the
        // cap is hit is left out of the chain.
        while (!frontier.isEmpty() && logPositions.size() + leafPositions.size() < cap) {
            BlockPos p = frontier.poll();
            BlockState s = level.getBlockState(p);
            if (s.is(BlockTags.LOGS)) {
                logPositions.add(p);
            } else if (s.is(BlockTags.LEAVES)) {
                leafPositions.add(p);
            } else {
                // A non-tree position contributes nothing and its neighbours are not expanded; a
                // non-tree root gives an empty chain.
                continue;
            }
            for (BlockPos n : faceNeighbours(p)) {
                if (visited.contains(n)) continue;
                // Marked on enqueue, so each position enters the frontier at most once, and
                // non-tree neighbours are never read again.
                visited.add(n);
                BlockState ns = level.getBlockState(n);
                if (isTreeBlock(ns)) frontier.add(n);
            }
        }
        Deque<BlockPos> result = new ArrayDeque<>(logPositions.size() + leafPositions.size());
        // Logs are queued before leaves so the trunk is cleared first; within each group the order
        // is BFS distance from the root.
        result.addAll(logPositions);
        result.addAll(leafPositions);
        return result;
    }

    private static boolean isTreeBlock(BlockState s) {
        return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES);
    }
    private static List<BlockPos> faceNeighbours(BlockPos p) {
        // 6-direction adjacency for trunk-and-branch BFS.
        return List.of(
                p.above(), p.below(),
                p.north(), p.south(), p.east(), p.west()
        );
    }

    /** Replant a sapling at {@code trunkBase}. Called when the tree chain
     *  is exhausted.
     *
     *  No-op when:
     *    - there are no chests
     *    - {@code trunkBase} isn't air (something else filled it)
     *    - {@code trunkBase.below()} isn't {@link BlockTags#DIRT}
     *      or {@link BlockTags#GRASS_BLOCKS}
     *    - no sapling is in any chest
     */
    private static void tryReplant(ServerLevel level, GolemJob job, List<Container> chests, BlockPos trunkBase, BlockState trunkState) {
        if (chests.isEmpty()) return;  // no chest → no replanting
        // Skipped if anything already occupies the spot, such as an unchopped log or a placed
        // block.
        if (!level.getBlockState(trunkBase).isAir()) return;
        BlockPos below = trunkBase.below();
        BlockState groundState = level.getBlockState(below);
        boolean isGoodGround = groundState.is(BlockTags.DIRT)
                || groundState.is(BlockTags.GRASS_BLOCKS);
        if (!isGoodGround) return;
        ItemStack sapling = pullMatchingSapling(chests, trunkState);
        if (sapling == null || sapling.isEmpty()) return;
        if (!(sapling.getItem() instanceof BlockItem bi)) return;
        Block saplingBlock = bi.getBlock();
        if (saplingBlock == Blocks.AIR) return;
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(trunkBase, saplingBlock.defaultBlockState(), Block.UPDATE_ALL);
        MiningGolemMod.LOGGER.debug(
                "[MiningGolem] Woodcutting: replanted {} at {}",
                saplingBlock.getName().getString(), trunkBase);
    }

    /** Maps a log's {@link BlockState} to its matching sapling {@link Block}
     *  via per-species log tags. Returns {@code null} for any log without
     *  a listed sapling. */
    private static Block preferredSaplingBlock(BlockState logState) {
        // The first matching tag wins, so a log in several tags gets the earliest listed sapling.
        if (logState.is(ModTags.OAK_LOGS))           return Blocks.OAK_SAPLING;
        if (logState.is(ModTags.BIRCH_LOGS))         return Blocks.BIRCH_SAPLING;
        if (logState.is(ModTags.SPRUCE_LOGS))        return Blocks.SPRUCE_SAPLING;
        if (logState.is(BlockTags.JUNGLE_LOGS)) return Blocks.JUNGLE_SAPLING;
        if (logState.is(ModTags.ACACIA_LOGS))        return Blocks.ACACIA_SAPLING;
        if (logState.is(ModTags.DARK_OAK_LOGS))      return Blocks.DARK_OAK_SAPLING;
        if (logState.is(ModTags.CHERRY_LOGS))        return Blocks.CHERRY_SAPLING;
        if (logState.is(BlockTags.PALE_OAK_LOGS)) return Blocks.PALE_OAK_SAPLING;
        return null;
    }

    /** Look up a matching sapling for {@code logState} (oak logs → oak
     *  sapling, etc.) and pull one from any chest, falling back to any
     *  sapling. Returns {@code null} when no sapling is available. */
    private static ItemStack pullMatchingSapling(List<Container> chests, BlockState logState) {
        Block saplingBlock = preferredSaplingBlock(logState);
        if (saplingBlock != null) {
            // Chests are searched in list order and slots from 0, and only one item is taken;
            // setChanged marks the container for saving.
            for (Container c : chests) {
                for (int s = 0; s < c.getContainerSize(); s++) {
                    ItemStack is = c.getItem(s);
                    if (is.isEmpty()) continue;
                    if (is.getItem() instanceof BlockItem bi
                            && bi.getBlock() == saplingBlock) {
                        ItemStack pulled = c.removeItem(s, 1);
                        c.setChanged();
                        return pulled;
                    }
                }
            }
        }
        // Last-resort fallback: pull any item in SAPLINGS regardless of
        // species match. Prevents the trunk from staying bare when the
        // chests only hold a different sapling type.
        for (Container c : chests) {
            for (int s = 0; s < c.getContainerSize(); s++) {
                ItemStack is = c.getItem(s);
                if (is.isEmpty()) continue;
                if (is.is(ItemTags.SAPLINGS)) {
                    ItemStack pulled = c.removeItem(s, 1);
                    c.setChanged();
                    return pulled;
                }
            }
        }
        return null;
    }
}
