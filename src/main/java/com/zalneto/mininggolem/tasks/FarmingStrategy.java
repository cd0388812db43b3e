package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;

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
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Tends an existing farmland plot: harvests mature crops and pumpkin/melon
 * fruit, replants from the job's chests and bonemeals crops that are still
 * growing.
 *
 * <h2>How it works</h2>
 * <ol>
 *   <li>On the first tick, flood-fill farmland starting from the tile nearest
 *       the job anchor (neighbours at the same Y or one block up/down). Capped
 *       at {@value #FARMLAND_CAP} tiles.</li>
 *   <li>Each tick one farmland tile is worked, chosen by a round-robin cursor
 *       that advances through the plot.</li>
 *   <li>If the block above the tile is a mature crop, or a stem with a fruit
 *       next to it, break it and deposit the drops (hoppers first, then
 *       chests). Crops are replanted from chest seeds; fruit is not.</li>
 *   <li>Otherwise, if the crop is still growing, try one bone meal from
 *       storage on it.</li>
 * </ol>
 *
 * <p>After each harvest the worker waits {@code Config.minBreakCooldownTicks()}
 * via {@link MiningTicker#NEXT_BREAK_TICK}.</p>
 *
 * <p>State is static: one farmland set + round-robin cursor per job.</p>
 */
public final class FarmingStrategy implements TaskStrategy {

    public static final String ID = "farming";

    /** Hard cap on flood-filled farmland tiles per job. */
    static final int FARMLAND_CAP = 256;

    /** Farmland positions discovered by flood-fill (up to {@link #FARMLAND_CAP}). */
    private static final Map<UUID, List<BlockPos>> JOB_FARMLAND = new HashMap<>();

    /** Round-robin cursor per job so consecutive ticks cycle the plot, not camp one row. */
    private static final Map<UUID, Integer> JOB_CURSOR = new HashMap<>();

    @Override public String taskTypeId() { return ID; }
    @Override public String displayLabel(GolemJob job) { return "Farm"; }

    /** Counts farmland tiles whose crop is mature or can still take bone meal.
     *  Returns 1 before the farmland set has been built. */
    @Override
    public int pendingActions(GolemJob job, ServerLevel level) {
        // A paused job reports no work, even if its plot has mature crops.
        if (job.isPaused()) return 0;
        List<BlockPos> farmland = JOB_FARMLAND.get(job.getUuid());
        if (farmland == null) {
            // Haven't started yet — signal 1 so the tick picks us up. perTick
            // builds the set on the first real tick.
            return 1;
        }
        int count = 0;
        for (BlockPos fp : farmland) {
            BlockState above = level.getBlockState(fp.above());
            // Every call reads the block above each tile, up to 256 reads per call.
            if (isFullyGrownCrop(above)) {
                count++;
            } else if (above.getBlock() instanceof BonemealableBlock bm
                    && bm.isValidBonemealTarget(level, fp.above(), above)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onJobCreated(GolemJob job, ServerLevel level) {
        MiningGolemMod.LOGGER.info("[MiningGolem] Farming job created (uuid={}) — anchor={}",
                job.getUuid(), job.getArea().getCenter());
    }

    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        // State is static, so both maps are cleared here or the entries would stay for the life of
        // the server.
        JOB_FARMLAND.remove(job.getUuid());
        JOB_CURSOR.remove(job.getUuid());
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job, ServerLevel level,
                        List<Container> chests, CursorQueue queue) {
        // Nothing is read from an unloaded chunk. Like the other early returns, this leaves the
        // cursor where it is.
        if (!level.hasChunkAt(worker.blockPosition())) return;

        // ── Light gate ────────────────────────────────────────────────────
        int lightHere = TorchPlanner.lightAt(level, worker.blockPosition());
        // Light is measured at the worker's own position, not at the crop.
        if (lightHere <= 0) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Too dark");
            job.setStatusText("Too dark — add a torch");
            return;
        }

        // ── Cooldown gate ─────────────────────────────────────────────────
        // One swing beat between any two harvests so a single golem doesn't
        // chain-pop every crop in a plot in the same tick.
        Long readyAt = MiningTicker.NEXT_BREAK_TICK.get(workerUuid);
        if (readyAt != null) {
            if (level.getGameTime() < readyAt) return;
            // The entry is removed once it expires, so a missing entry always means ready.
            MiningTicker.NEXT_BREAK_TICK.remove(workerUuid);
        }

        // ── Ensure farmland set exists ────────────────────────────────────
        UUID jobId = job.getUuid();
        List<BlockPos> farmland = JOB_FARMLAND.get(jobId);
        if (farmland == null) {
            BlockPos anchor = job.getArea().getCenter();
            farmland = buildFarmlandSet(level, anchor);
            JOB_FARMLAND.put(jobId, farmland);
            // The cursor is reset only when the set is built, so it always indexes this list.
            JOB_CURSOR.put(jobId, 0);
            MiningGolemMod.LOGGER.info("[MiningGolem] Farming job {} — farmland floodfill found {} tiles from anchor {}",
                    jobId, farmland.size(), anchor);
        }

        if (farmland.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No farmland found");
            job.setStatusText("Farming — no farmland reachable from composter");
            return;
        }

        // ── Pick ONE farmland tile to work this tick, by round-robin cursor.
        int cursor = JOB_CURSOR.getOrDefault(jobId, 0);
        boolean didWork = false;

        // The set never changes after it is built, but the modulo still keeps a stored cursor in
        // range.
        BlockPos fp = farmland.get(cursor % farmland.size());
        BlockPos above = fp.above();
        BlockState aboveState = level.getBlockState(above);

        // ── Melon/pumpkin: the harvest target is the FRUIT on the block
        //    beside the stem, not the stem itself. ─────────────────────────
        boolean aboveIsStem = isStem(aboveState);
        boolean isStemFruitHarvest = false;
        BlockPos harvestPos = above;
        BlockState harvestState = aboveState;
        if (aboveIsStem) {
            // Fruit counts only when it sits on one of the four horizontal neighbours of the stem
            // block; a stem with no fruit falls through to the crop checks and is never
            // bonemealed.
            BlockPos rootedFruit = findAdjacentFruit(level, above);
            if (rootedFruit != null) {
                harvestPos = rootedFruit;
                harvestState = level.getBlockState(rootedFruit);
                isStemFruitHarvest = true;
            }
        }

        // ── Harvest rule: stem fruit, or a mature crop above farmland. ─────
        if (isStemFruitHarvest || isFullyGrownCrop(harvestState)) {
            Block cropBlock = harvestState.getBlock();

            // Turn to face the harvest target first.
            if (worker instanceof LivingEntity le) rotateTo(le, harvestPos);

            List<ItemStack> drops = new ArrayList<>();
            // Drops are computed while the block is still present, with no entity and so no tool.
            // The break below passes false so the level does not drop a second copy.
            for (ItemStack s : Block.getDrops(harvestState, level, harvestPos, null)) {
                if (!s.isEmpty()) drops.add(s);
            }

            // Pre-check deposit with hopper priority before breaking.
            List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
            ChestRouter.DepositResult preCheck = ChestRouter.checkDepositWithHopperPriority(drops, hoppers, chests);
            // The check runs before the block is broken, so a full destination leaves the crop
            // standing instead of destroying it with nowhere to put the drops.
            if (preCheck == ChestRouter.DepositResult.HOPPERS_FULL) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
                job.setStatusText("⏸ Hoppers full — waiting for space");
                // Returning before the cursor advances keeps the same tile selected, so this
                // harvest is retried once there is room.
                return;
            }
            if (preCheck == ChestRouter.DepositResult.CHESTS_FULL) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Chests full");
                job.setStatusText("⏸ Farming — chests full, empty to resume");
                return;
            }

            // From here on harvestState and cropBlock describe a block that is gone; both were
            // captured before the break so the particles and the replant can still use them.
            level.destroyBlock(harvestPos, false, null);
            // Deposit drops into hoppers first, chests as backup.
            if (chests.isEmpty() && hoppers.isEmpty()) {
                // With no hoppers and no chests the drops land in the world at the harvest spot
                // rather than being lost.
                for (ItemStack s : drops) Block.popResource(level, harvestPos, s);
            } else {
                ChestRouter.depositWithHopperPriority(drops, hoppers, chests);
            }
            level.gameEvent(worker, GameEvent.BLOCK_DESTROY, harvestPos);
            level.levelEvent(net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, harvestPos, Block.getId(harvestState));

            // Fruit is just taken; crops are replanted on the now-empty farmland
            // (uses 1 seed from chests).
            if (!isStemFruitHarvest) {
                // Only crops are replanted. For fruit the stem stays on the farmland and can grow
                // another fruit.
                tryReplant(level, chests, fp, cropBlock);
            }

            job.setTotalBlocksMined(job.getTotalBlocksMined() + 1L);
            job.setStatusText("Farming… " + job.getTotalBlocksMined() + " crops harvested");
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Farming...");
            didWork = true;
            // Only harvests set the cooldown; a bonemeal tick or an idle tick leaves the worker
            // ready on the next tick.
            MiningTicker.NEXT_BREAK_TICK.put(workerUuid, level.getGameTime() + Config.minBreakCooldownTicks());
        }

        // ── Nothing harvested — bonemeal a growing crop from storage ───────
        if (!didWork) {
            if (!chests.isEmpty()) {
                BlockState currentCropState = level.getBlockState(above);
                if (currentCropState.getBlock() instanceof CropBlock crop && !crop.isMaxAge(currentCropState)) {
                    boolean grew = applyBonemealToCrop(level, chests, above);
                    if (grew) {
                        MiningTicker.LAST_THOUGHT.put(workerUuid, "Bonemealing crops");
                        job.setStatusText("Farming… bonemealing");
                    } else {
                        MiningTicker.LAST_THOUGHT.put(workerUuid, "All crops growing");
                    }
                } else {
                    MiningTicker.LAST_THOUGHT.put(workerUuid, "All crops growing");
                }
            } else {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "All crops growing");
            }
        }

        // The tile is only passed over on ticks that reach this line. The modulo wraps the cursor,
        // so with 5 tiles it runs 0,1,2,3,4,0.
        JOB_CURSOR.put(jobId, (cursor + 1) % farmland.size());
    }

    /** Uses the first bone meal stack found in the chests on the crop at
     *  {@code cropPos} via {@code BoneMealItem#growCrop}. Returns true if the
     *  crop grew. */
    private static boolean applyBonemealToCrop(ServerLevel level, List<Container> chests, BlockPos cropPos) {
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack slot = chest.getItem(s);
                if (!slot.isEmpty() && slot.is(Items.BONE_MEAL)) {
                    // The slot is passed as-is, so any use comes out of the chest's own stack, and
                    // setChanged marks the chest dirty.
                    boolean grew = BoneMealItem.growCrop(slot, level, cropPos);
                    if (grew) {
                        chest.setChanged();
                        BoneMealItem.addGrowthParticles(level, cropPos, 3);
                        return true;
                    }
                    // Only the first bone meal stack is tried. If it does not grow the crop, later
                    // stacks are not tried either.
                    return false; // not a valid bonemeal target
                }
            }
        }
        return false;
    }

    // ────────────────────────────────────────────────────────────────────────
    // Farmland flood-fill
    // ────────────────────────────────────────────────────────────────────────

    /**
     * BFS through farmland tiles, starting from the farmland nearest the
     * anchor. Neighbours include the same Y-level and one block up/down.
     */
    static List<BlockPos> buildFarmlandSet(ServerLevel level, BlockPos anchor) {
        // The search covers 8 blocks horizontally and 2 vertically around the anchor, which is 17
        // × 5 × 17 = 1445 reads. An empty set results if nothing is found.
        BlockPos seed = findNearestFarmland(level, anchor, 8);
        if (seed == null) return List.of();

        List<BlockPos> result = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        frontier.add(seed);
        visited.add(seed);

        // Breadth-first order means the cap keeps the tiles fewest steps from the seed; a plot
        // larger than 256 tiles loses its far edge.
        while (!frontier.isEmpty() && result.size() < FARMLAND_CAP) {
            BlockPos current = frontier.poll();
            if (!level.getBlockState(current).is(Blocks.FARMLAND)) continue;
            result.add(current);

            // Same Y + 1 above + 1 below for crossing layers.
            for (int dy = -1; dy <= 1; dy++) {
                for (BlockPos nb : horizontalNeighbours(current.offset(0, dy, 0))) {
                    if (!visited.contains(nb)) {
                        // Positions are marked visited when first seen, farmland or not, so each
                        // one is read at most once.
                        visited.add(nb);
                        if (level.getBlockState(nb).is(Blocks.FARMLAND)) {
                            frontier.add(nb);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static BlockPos findNearestFarmland(ServerLevel level, BlockPos anchor, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos candidate = anchor.offset(dx, dy, dz);
                    if (level.getBlockState(candidate).is(Blocks.FARMLAND)) {
                        // Squared distance is enough for comparing. Ties keep the first hit
                        // because of the strict less-than, so the lowest dx wins, then dy, then
                        // dz.
                        double d = dx * dx + dy * dy + dz * dz;
                        if (d < bestDist) { bestDist = d; best = candidate; }
                    }
                }
            }
        }
        return best;
    }

    /** Four horizontal neighbours — Y levels are crossed in the main BFS loop. */
    private static List<BlockPos> horizontalNeighbours(BlockPos pos) {
        return List.of(pos.north(), pos.south(), pos.east(), pos.west());
    }

    // ────────────────────────────────────────────────────────────────────────
    // Crop identification + replant + rotation
    // ────────────────────────────────────────────────────────────────────────

    /** True for a {@link CropBlock} at its max age. */
    private static boolean isFullyGrownCrop(BlockState state) {
        return state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
    }

    /** Pumpkin/melon stems, including the attached variants. They are not
     *  crops themselves; their fruit grows on an adjacent block. */
    private static boolean isStem(BlockState state) {
        Block b = state.getBlock();
        return b == Blocks.PUMPKIN_STEM || b == Blocks.MELON_STEM
                || b == Blocks.ATTACHED_PUMPKIN_STEM || b == Blocks.ATTACHED_MELON_STEM;
    }

    /** Returns the position of the first PUMPKIN/MELON block horizontally
     *  adjacent to a {@link #isStem stem}, or {@code null} if there is none. */
    private static BlockPos findAdjacentFruit(ServerLevel level, BlockPos stemPos) {
        BlockPos[] neighbours = {
                stemPos.north(), stemPos.south(), stemPos.east(), stemPos.west()
        };
        for (BlockPos nb : neighbours) {
            BlockState s = level.getBlockState(nb);
            if (s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)) return nb;
        }
        return null;
    }

    private static ItemStack seedFor(Block cropBlock) {
        if (cropBlock == Blocks.WHEAT) return new ItemStack(Items.WHEAT_SEEDS);
        if (cropBlock == Blocks.CARROTS) return new ItemStack(Items.CARROT);
        if (cropBlock == Blocks.POTATOES) return new ItemStack(Items.POTATO);
        if (cropBlock == Blocks.BEETROOTS) return new ItemStack(Items.BEETROOT_SEEDS);
        // Any other crop block gives EMPTY, so its harvest is not replanted.
        return ItemStack.EMPTY;
    }

    private static void tryReplant(ServerLevel level, List<Container> chests, BlockPos farmlandPos, Block cropBlock) {
        if (chests.isEmpty()) return;
        ItemStack seed = seedFor(cropBlock);
        if (seed.isEmpty()) return;
        ItemStack pulled = pullOne(chests, seed.getItem());
        if (pulled == null || pulled.isEmpty()) return;
        if (!(seed.getItem() instanceof BlockItem bi)) return;
        Block seedBlock = bi.getBlock();
        if (seedBlock == Blocks.AIR) return;
        BlockPos plantPos = farmlandPos.above();
        // Flag 3 both updates neighbours and sends the change to clients.
        if (level.getBlockState(plantPos).isAir()) {
            level.setBlock(plantPos, seedBlock.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static ItemStack pullOne(List<Container> chests, Item target) {
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack slot = chest.getItem(s);
                if (!slot.isEmpty() && slot.is(target)) {
                    // Only one item is taken, from the first matching slot in chest order. Null
                    // means no chest held the item.
                    ItemStack pulled = chest.removeItem(s, 1);
                    chest.setChanged();
                    return pulled;
                }
            }
        }
        return null;
    }

    private static void rotateTo(LivingEntity living, BlockPos target) {
        // Adding 0.5 aims at the centre of the block rather than its corner.
        double dx = target.getX() + 0.5 - living.getX();
        double dy = target.getY() + 0.5 - (living.getY() + living.getEyeHeight());
        double dz = target.getZ() + 0.5 - living.getZ();
        // atan2 measures from +X, and subtracting 90 moves zero to face +Z. A target straight
        // ahead along +Z (dx 0, dz 1) gives atan2 of 90° and a yaw of 0.
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // The sign is negated because negative pitch looks up. A target above the eyes (dy > 0)
        // gives a negative pitch.
        float pitch = (float) -(Math.atan2(dy, horiz) * (180.0 / Math.PI));
        living.setYRot(yaw);
        living.setYHeadRot(yaw);
        living.setXRot(pitch);
    }
}
