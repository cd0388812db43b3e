/*
 * Runs the mining job for each worker, one tick at a time: it handles pause, night rest on the
 * surface, deposit-walk cooldowns and the pause between blocks, then reserves a cursor block from
 * the shared queue, picks a tool, builds break progress over several ticks, and finally breaks the
 * block and routes the drops to hoppers, chests or the ground. Per-worker state lives in static
 * maps keyed by worker UUID and in the job's per-worker cursor and progress maps. Both break and
 * skip paths release the cursor with releaseAndAdvance and clear that state. simulateOffline mines
 * a capped batch in one call for elapsed time, and onJobCompleted clears the static maps.
 */
package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.advancement.GolemAdvancements;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.display.ChestDashboard;
import com.zalneto.mininggolem.job.BlockIterator;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.BreakMechanics;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.mining.OxidationMaintenance;
import com.zalneto.mininggolem.mining.SkipPredicate;
import com.zalneto.mininggolem.mining.StaircaseBuilder;
import com.zalneto.mininggolem.mining.ToolCategory;
import com.zalneto.mininggolem.mining.ToolRouter;
import com.zalneto.mininggolem.sealing.SealHandler;
import com.zalneto.mininggolem.sim.OfflineSimulator;
import com.zalneto.mininggolem.util.WorldTime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Mining task strategy, implemented behind the {@link TaskStrategy} interface.
 */
public final class MiningStrategy implements TaskStrategy {

    /**
     * Task type id returned by taskTypeId.
     */
    public static final String ID = "mining";

    // Per-worker mining state.
    private static final Map<UUID, Component> SLEEPING_WORKER_NAME = new HashMap<>();
    /** The name a sleeping worker had is also kept in a tag on it, which is saved with the worker. */
    static final String SLEEP_NAME_TAG = "mininggolem.sleep_name.";

    /** After a restart the map is empty and the worker is named "Zzz"; its tag still holds its name. */
    static void recallSleepName(Entity worker, UUID workerUuid, Map<UUID, Component> sleepingNames) {
        // A name already in the map wins over any tag, and among several tags only the first one
        // found is used.
        for (String tag : worker.entityTags()) {
            if (tag.startsWith(SLEEP_NAME_TAG) && !sleepingNames.containsKey(workerUuid)) {
                sleepingNames.put(workerUuid, Component.literal(tag.substring(SLEEP_NAME_TAG.length())));
            }
        }
    }
    /**
     * Number of drop stacks each worker has deposited since its last deposit-walk cooldown;
     * torches, ladders and stair items are not counted.
     */
    private static final Map<UUID, Integer> WORKER_CARRY = new HashMap<>();
    /**
     * Game tick at which each worker's deposit-walk cooldown ends; a worker is in cooldown while
     * it has an entry here.
     */
    private static final Map<UUID, Long> WORKER_CARRY_RESUME_TICK = new HashMap<>();

    @Override public String taskTypeId() { return ID; }

    @Override
    public String displayLabel(GolemJob job) {
        BoundingBox area = job.getArea();
        // The header type comes from the area's three spans; its enum name is shown with only its
        // first letter in upper case.
        ChestDashboard.HeaderType type = ChestDashboard.HeaderType.fromArea(
                area.getXSpan(), area.getYSpan(), area.getZSpan());
        return capitalize(type.name());
    }

    @Override
    public int pendingActions(GolemJob job, ServerLevel level) {
        // A paused job reports no pending work.
        if (job.isPaused()) return 0;
        CursorQueue q = MiningTicker.getCursorQueueFor(job);
        // With no cursor queue yet, 1 is reported so the job still counts as having work; the long
        // count is clamped to int range.
        long rem = (q != null) ? q.remaining() : 1;
        return (int) Math.min(rem, Integer.MAX_VALUE);
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job, ServerLevel level,
                        List<Container> chests, CursorQueue queue) {
        if (job.isPaused()) {
            job.setStatusText("⏸ PAUSED — shift-right-click the linked chest to resume");
            return;
        }
        // Skip the tick while the worker's own chunk is not loaded.
        if (!level.hasChunkAt(worker.blockPosition())) return;

        // Night idle — surface mining pauses at night; underground continues.
        boolean isNight = WorldTime.isNight(level);
        boolean isSurface = level.canSeeSky(worker.blockPosition());
        // Runs before the night check so that a worker saved while asleep gets its real name back
        // into the map before it can be renamed or woken.
        recallSleepName(worker, workerUuid, SLEEPING_WORKER_NAME);
        // Only workers that can see the sky rest; underground workers go on mining at night.
        if (isNight && isSurface) {
            // containsKey rather than putIfAbsent: an unnamed worker stores null, which putIfAbsent would overwrite.
            if (!SLEEPING_WORKER_NAME.containsKey(workerUuid)) {
                SLEEPING_WORKER_NAME.put(workerUuid, worker.getCustomName());
                // The name is copied into a tag only when there is one, so an unnamed worker wakes
                // with its name set back to null.
                if (worker.hasCustomName()) worker.addTag(SLEEP_NAME_TAG + worker.getCustomName().getString());
            }
            worker.setCustomName(Component.literal("Zzz"));
            job.setStatusText("Resting (surface mining at night)");
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Sleeping until dawn...");
            return;
        } else if (SLEEPING_WORKER_NAME.containsKey(workerUuid)) {
            // Waking restores the stored name (possibly null) and drops every sleep-name tag, so a
            // later night stores the name afresh.
            worker.setCustomName(SLEEPING_WORKER_NAME.remove(workerUuid));
            worker.entityTags().removeIf(tag -> tag.startsWith(SLEEP_NAME_TAG));
        }

        // Deposit cooldown — if the worker has just unloaded, walk between home and chest.
        Long resumeAt = WORKER_CARRY_RESUME_TICK.get(workerUuid);
        if (resumeAt != null) {
            if (level.getGameTime() < resumeAt) {
                long remaining = resumeAt - level.getGameTime();
                // firstTick only matches when perTick runs on the tick right after the cooldown
                // was set; with a 40-tick cooldown, remaining is 39 on that tick and the midpoint
                // is 20.
                boolean firstTick = remaining == (Config.miningCarryCooldownTicks() - 1);
                long midpoint = Config.miningCarryCooldownTicks() / 2;
                // A mob with AI walks to the first chest at the start of the cooldown and back to
                // the first marker at its midpoint; any other worker just waits out the ticks.
                if (worker instanceof Mob mob && !mob.isNoAi()) {
                    if (firstTick && !job.getChestPositions().isEmpty()) {
                        BlockPos chestPos = job.getChestPositions().get(0);
                        mob.getNavigation().moveTo(chestPos.getX() + 0.5, chestPos.getY(),
                                chestPos.getZ() + 0.5, 0.55);
                    } else if (remaining == midpoint && !job.getMarkerPositions().isEmpty()) {
                        BlockPos spawnPos = job.getMarkerPositions().get(0);
                        mob.getNavigation().moveTo(spawnPos.getX() + 0.5, spawnPos.getY(),
                                spawnPos.getZ() + 0.5, 0.55);
                    }
                    job.setStatusText("Walking back…");
                    // Thought shows "To chest" while more than half the cooldown remains, "Back to
                    // work" after that.
                    MiningTicker.LAST_THOUGHT.put(workerUuid, remaining > midpoint ? "To chest" : "Back to work");
                } else {
                    job.setStatusText("Deposit cooldown…");
                    MiningTicker.LAST_THOUGHT.put(workerUuid, "Heading back to deposit");
                }
                return;
            } else {
                // Cooldown over: clear it and reset the carry count so the next load starts from
                // zero.
                WORKER_CARRY_RESUME_TICK.remove(workerUuid);
                WORKER_CARRY.put(workerUuid, 0);
            }
        }

        // Between-blocks cooldown.
        Long readyAt = MiningTicker.NEXT_BREAK_TICK.get(workerUuid);
        if (readyAt != null) {
            // NEXT_BREAK_TICK is set after each break, so a worker waits at least the configured
            // ticks between blocks.
            if (level.getGameTime() < readyAt) return;
            MiningTicker.NEXT_BREAK_TICK.remove(workerUuid);
        }

        // Oxidation speed multiplier; a fully oxidized worker tries to get scraped with an axe from the chest.
        WeatheringCopper.WeatherState oxStage = OxidationMaintenance.readStage(worker);
        // Oxidation slows the worker; a waxed worker ignores its stage and runs at the base
        // multiplier.
        float speedMul = (float) Config.baseSpeedMultiplier() * OxidationMaintenance.speedMultiplier(oxStage);
        if (OxidationMaintenance.isWaxed(worker)) {
            speedMul = (float) Config.baseSpeedMultiplier() * 1.00f;
        }
        // A multiplier of exactly zero means the worker cannot work until scraped; after a
        // successful scrape the speed is read again from the new stage.
        if (speedMul == 0.0f) {
            if (OxidationMaintenance.tryScrape(level, job, worker, chests)) {
                oxStage = OxidationMaintenance.readStage(worker);
                speedMul = (float) Config.baseSpeedMultiplier() * OxidationMaintenance.speedMultiplier(oxStage);
            } else {
                job.setStatusText("Statue — no axe in chest");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Getting rusty...");
                return;
            }
        }
        OxidationMaintenance.tickAxeWear(level, job, worker, chests);
        OxidationMaintenance.tickChestMirror(level, job, worker, chests);

        // Tool routing — ensure a tool for each category.
        if (!chests.isEmpty()) {
            // Each tool category is filled from the chests before any cursor is reserved, so a
            // worker with no usable tool releases its reservation instead of holding a block.
            for (ToolCategory cat : ToolCategory.values()) {
                ToolRouter.ensureToolFor(level, job, workerUuid, cat, chests);
            }
            if (ToolRouter.availableCategories(job, workerUuid).isEmpty()) {
                queue.release(workerUuid);
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Need a tool!");
                job.setStatusText("Worker idle — no tools in chest");
                return;
            }
        }

        // Reserve next cursor.
        Optional<BlockPos> reservedOpt = queue.reserveNext(workerUuid);
        if (reservedOpt.isEmpty()) {
            // An empty reservation means either the queue is exhausted or every remaining cursor
            // is held by another worker.
            MiningTicker.LAST_THOUGHT.put(workerUuid, queue.isExhausted() ? "Done" : "Waiting for slower workers...");
            return;
        }
        BlockPos cursor = reservedOpt.get();
        // The reserved cursor is also kept on the job, and the job store is marked dirty so the
        // change is saved.
        job.getPerWorkerCursor().put(workerUuid, cursor);
        GolemJobManager.forLevel(level).setDirty();

        // Rotate the worker to face the cursor block.
        if (worker instanceof LivingEntity living) {
            double dx = (cursor.getX() + 0.5) - worker.getX();
            double dy = (cursor.getY() + 0.5) - (worker.getY() + living.getEyeHeight());
            double dz = (cursor.getZ() + 0.5) - worker.getZ();
            // atan2 gives the angle from +X; subtracting 90 turns it into Minecraft yaw, where 0
            // faces +Z. For a target straight south (dx 0, dz 1) this gives 90 - 90 = 0.
            float yaw   = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Pitch is the negated elevation angle, so a block above the eyes gives a negative
            // pitch and the worker looks up.
            float pitch = (float) -(Math.atan2(dy, horiz) * (180.0 / Math.PI));
            living.setYRot(yaw);
            living.setYHeadRot(yaw);
            living.setXRot(pitch);
        }

        // Teleport to cursor is disabled; workers use navigation instead.

        // Walk-to-block: mob workers with AI walk to the block above the cursor.
        if (worker instanceof Mob mob && !mob.isNoAi()) {
            BlockPos standPos = cursor.above();
            // The worker stands on the block above the cursor and must be within 2.5 blocks of it,
            // compared as a squared distance of 6.25 to avoid a square root.
            double reachSq = 2.5 * 2.5;
            double ddx = (standPos.getX() + 0.5) - worker.getX();
            double ddy = (standPos.getY() + 0.0) - worker.getY();
            double ddz = (standPos.getZ() + 0.5) - worker.getZ();
            if (ddx * ddx + ddy * ddy + ddz * ddz > reachSq) {
                mob.getNavigation().moveTo(standPos.getX() + 0.5, standPos.getY(), standPos.getZ() + 0.5, 0.55);
                // If navigation has already finished, for example because the spot can't be
                // reached, mining goes on from where the worker stands instead of waiting forever.
                if (!mob.getNavigation().isDone()) {
                    MiningTicker.LAST_THOUGHT.put(workerUuid, "To block");
                    job.setStatusText("Walking to block…");
                    return;
                }
            }
        }

        // Auto-torch placement.
        final float LIGHT_FLOOR = 0.10f;
        // A torch is tried only when the light at the worker is under the configured threshold.
        if (TorchPlanner.lightAt(level, worker.blockPosition()) < Config.lightThresholdForTorch()) {
            TorchPlanner.tryPlaceTorch(level, cursor, job, chests);
        }
        // Light is read again so a torch just placed counts for this tick.
        int lightLevel = TorchPlanner.lightAt(level, worker.blockPosition());
        // Light scales speed linearly with a floor: level 6 gives 0.40, level 15 gives 1.0, level
        // 0 gives the 0.10 floor.
        float lightMul = Math.max(LIGHT_FLOOR, Math.min(1.0f, lightLevel / 15.0f));
        if (lightMul < 1.0f) {
            job.setStatusText(String.format("Light %d/15 — %.2f× speed",
                    lightLevel, lightMul));
        }
        TorchPlanner.reclaimSupportedTorches(level, cursor, job, chests);

        // Tool selection / routing for the target block.
        BlockState state = level.getBlockState(cursor);
        ToolCategory requiredCategory = ToolRouter.categoryFor(state);
        // Tools are tried again here because the chests may have refilled since the earlier check.
        if (!chests.isEmpty() && ToolRouter.availableCategories(job, workerUuid).isEmpty()) {
            for (ToolCategory cat : ToolCategory.values()) {
                ToolRouter.ensureToolFor(level, job, workerUuid, cat, chests);
            }
        }
        // Tools are re-evaluated once every 20 ticks per worker, offset by the low five bits of
        // the UUID hash (0 to 31) so workers don't all re-evaluate on the same tick; with offset
        // 7, game time 13 qualifies.
        if (!chests.isEmpty() && ((level.getGameTime() + (workerUuid.hashCode() & 0x1F)) % 20L == 0L)) {
            for (ToolCategory cat : ToolCategory.values()) {
                ToolRouter.reevaluateTool(level, job, workerUuid, cat, chests);
            }
        }
        Set<ToolCategory> availableCategories = ToolRouter.availableCategories(job, workerUuid);
        SkipPredicate.SkipResult skip = SkipPredicate.check(level, cursor, job, availableCategories);
        if (skip != SkipPredicate.SkipResult.NO_SKIP) {
            // A missing tool keeps the reservation and the cursor unchanged, so the same block is
            // tried again once a tool turns up.
            if (skip == SkipPredicate.SkipResult.TOOL_REQUIRED_BUT_MISSING) {
                job.setStatusText("Need a " + capitalize(requiredCategory.name())
                        + " in the chest to continue");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for tool");
                return;
            }
            // Any other skip result drops the block: the queue and the job's cursor index both
            // move on, and this worker's cursor and progress are cleared.
            queue.releaseAndAdvance(workerUuid);
            job.setNextCursorIndex(job.getNextCursorIndex() + 1);
            job.getPerWorkerCursor().remove(workerUuid);
            job.getPerWorkerProgress().remove(workerUuid);
            GolemJobManager.forLevel(level).setDirty();
            return;
        }

        // Tool for the target block; mine by hand if none and the block allows it.
        ItemStack tool = ToolRouter.ensureToolFor(level, job, workerUuid, requiredCategory, chests);

        boolean handMining = false;
        float handPenalty = 1.0f;
        if (tool.isEmpty()) {
            // Blocks that only drop with the right tool are never mined by hand.
            if (state.requiresCorrectToolForDrops()) {
                job.setStatusText("Need a " + capitalize(requiredCategory.name())
                        + " in the chest to continue");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for tool");
                return;
            }
            handMining = true;
            float rawHardness = state.getDestroySpeed(level, cursor);
            // Hand mining runs at half speed, except for blocks whose hardness is zero or below,
            // which keep full speed.
            handPenalty = (rawHardness <= 0.0f) ? 1.0f : 0.5f;
        }

        if (!handMining) {
            ToolRouter.syncMainhand(job, workerUuid, requiredCategory, worker);
        }

        // Break timing.
        float hardness = state.getDestroySpeed(level, cursor);
        float toolSpeed = handMining ? handPenalty : BreakMechanics.getMiningSpeed(tool, state);
        // Hand mining is only reached for blocks that don't need a correct tool, so it always
        // counts as able to harvest.
        boolean canHarvest = handMining || BreakMechanics.canHarvest(tool, state);
        if (!canHarvest && state.requiresCorrectToolForDrops()) {
            // The cursor is deferred for a later retry and this worker's reservation is released,
            // so it can take another block.
            queue.deferForRetry(cursor);
            queue.release(workerUuid);
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Tool weak");
            job.setStatusText("Need stronger tool for "
                    + state.getBlock().getName().getString());
            return;
        }

        // Guards the later division against a zero or negative multiplier.
        float baseSpeedMul = (speedMul > 0.0f) ? speedMul : 1.0f;
        int workerCount = Math.max(1, job.getWorkerUuids().size());
        // More workers slow each one by 1/sqrt(count): 4 workers give 0.5 each.
        float diminishingMul = 1.0f / (float) Math.sqrt(workerCount);
        float engagementMul = 1.0f;
        // Speed gets 1.2 times while any player is within 32 blocks and another 1.1 times when the
        // worker has a custom name.
        boolean watched = level.getNearestPlayer(worker.getX(), worker.getY(), worker.getZ(), 32.0D, false) != null;
        if (watched) engagementMul *= 1.2f;
        if (worker.hasCustomName()) engagementMul *= 1.1f;

        // Example: base 1.0, full light, 4 workers and both bonuses give 1.0 × 1.0 × 0.5 × 1.32 =
        // 0.66.
        float effectiveSpeed = baseSpeedMul * lightMul * diminishingMul * engagementMul;

        // Axe speed is capped at 1.0; pickaxes and shovels scale fully with tier.
        float effectiveToolSpeed = toolSpeed;
        // Axe speed is capped at 1.0 only when an axe is actually held.
        if (requiredCategory == ToolCategory.AXE && !handMining) {
            effectiveToolSpeed = Math.min(toolSpeed, 1.0f);
        }
        // The vanilla-style tick count is stretched by dividing by effective speed and is never
        // below 1; 30 ticks at speed 0.66 become ceil(45.45) = 46.
        int breakTicks = Math.max(1,
                (int) Math.ceil(BreakMechanics.ticksToBreak(hardness, effectiveToolSpeed, canHarvest) / effectiveSpeed));
        float baseline = BreakMechanics.baselineFor(requiredCategory);
        float normalizedPower;
        // Axe power ignores tool speed; other categories are tool speed over the category
        // baseline, scaled by light and base speed.
        if (requiredCategory == ToolCategory.AXE) {
            normalizedPower = lightMul * baseSpeedMul;
        } else {
            normalizedPower = (effectiveToolSpeed * lightMul * baseSpeedMul) / baseline;
        }
        MiningTicker.LAST_POWER.put(workerUuid, normalizedPower);

        // Animation + progress.
        int progress = job.getPerWorkerProgress().getOrDefault(workerUuid, 0) + 1;
        job.getPerWorkerProgress().put(workerUuid, progress);

        if (lightMul < 1.0f) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Too dark");
        } else {
            String blockName = state.getBlock().getName().getString();
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Mining " + blockName);
        }

        // Crack stage runs 0 to 9 in proportion to progress: 5 of 20 ticks gives stage 2.
        int stage = Math.min(9, (int) (9.0 * progress / breakTicks));
        level.destroyBlockProgress(worker.getId(), cursor, stage);

        if (worker instanceof LivingEntity swinger) {
            // Swing every 6/speed ticks, rounded: speed 1.0 swings every 6 ticks, 0.5 every 12,
            // and speeds under 0.1 are treated as 0.1, giving 60.
            int swingInterval = Math.max(1, (int) Math.round(6.0 / Math.max(0.1, effectiveSpeed)));
            // progress - 1 makes the first progress tick always swing.
            if ((progress - 1) % swingInterval == 0) {
                level.broadcastEntityEvent(swinger, (byte) 4);
            }
        }

        // Nothing more happens until progress reaches breakTicks.
        if (progress < breakTicks) return;

        // ---- Block broken ----
        level.destroyBlockProgress(worker.getId(), cursor, -1);

        // Drops are worked out from the state read before the break; destroyBlock is later called
        // with drops off, so only these items are produced.
        List<ItemStack> drops = BreakMechanics.getDrops(level, cursor, state,
                handMining ? ItemStack.EMPTY : tool, worker);

        // Sealing is checked before the block goes, so nothing breaks when the neighbours cannot
        // be sealed. Progress stays at or past breakTicks, so the break retries on the next tick
        // without repeating the timing.
        if (!SealHandler.canSealNeighbors(level, cursor, job, chests)) {
            job.setStatusText("Need building block to seal");
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Out of cobble");
            // The overlay cleared above is put back because the block stays and the break will be
            // retried.
            level.destroyBlockProgress(worker.getId(), cursor, stage);
            return;
        }

        List<Container> hoppers = ChestRouter.resolveHoppers(level, job);

        if (!chests.isEmpty() || !hoppers.isEmpty()) {
            // Capacity is checked before the block is removed, so full hoppers or chests leave the
            // block in place with its progress kept.
            ChestRouter.DepositResult preCheck = ChestRouter.checkDepositWithHopperPriority(drops, hoppers, chests);
            if (preCheck == ChestRouter.DepositResult.HOPPERS_FULL) {
                job.setStatusText("⏸ Hoppers full — waiting for space");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
                level.destroyBlockProgress(worker.getId(), cursor, stage);
                return;
            } else if (preCheck == ChestRouter.DepositResult.CHESTS_FULL) {
                job.setStatusText("⏸ Mining — chests full, empty to resume");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Chests full");
                level.destroyBlockProgress(worker.getId(), cursor, stage);
                return;
            }
        }

        level.destroyBlock(cursor, false, null);

        // With no chests or hoppers linked, drops fall into the world at the mined block.
        if (chests.isEmpty() && hoppers.isEmpty()) {
            for (ItemStack drop : drops) {
                if (!drop.isEmpty()) Block.popResource(level, cursor, drop);
            }
        } else {
            ChestRouter.depositWithHopperPriority(drops, hoppers, chests);
            // Only stacks that aren't torches, ladders or listed stair items add to the carry
            // count.
            int depositedStacks = 0;
            for (ItemStack drop : drops) {
                if (drop.isEmpty()) continue;
                var it = drop.getItem();
                if (it == net.minecraft.world.item.Items.TORCH) continue;
                if (it == net.minecraft.world.item.Items.LADDER) continue;
                if (it == net.minecraft.world.item.Items.COBBLESTONE_STAIRS
                        || it == net.minecraft.world.item.Items.STONE_STAIRS
                        || it == net.minecraft.world.item.Items.OAK_STAIRS
                        || it == net.minecraft.world.item.Items.SPRUCE_STAIRS
                        || it == net.minecraft.world.item.Items.BIRCH_STAIRS
                        || it == net.minecraft.world.item.Items.JUNGLE_STAIRS
                        || it == net.minecraft.world.item.Items.ACACIA_STAIRS
                        || it == net.minecraft.world.item.Items.DARK_OAK_STAIRS
                        || it == net.minecraft.world.item.Items.MANGROVE_STAIRS
                        || it == net.minecraft.world.item.Items.CHERRY_STAIRS
                        || it == net.minecraft.world.item.Items.BAMBOO_STAIRS
                        || it == net.minecraft.world.item.Items.CRIMSON_STAIRS
                        || it == net.minecraft.world.item.Items.WARPED_STAIRS) continue;
                depositedStacks++;
            }
            // Example: limit 8, carried 6, 3 new stacks gives 9, which starts the deposit-walk
            // cooldown and resets the count to 0.
            int carried = WORKER_CARRY.getOrDefault(workerUuid, 0) + depositedStacks;
            if (carried >= Config.miningCarryLimit()) {
                WORKER_CARRY_RESUME_TICK.put(workerUuid,
                        level.getGameTime() + Config.miningCarryCooldownTicks());
                WORKER_CARRY.put(workerUuid, 0);
            } else {
                WORKER_CARRY.put(workerUuid, carried);
            }
        }

        if (!handMining && !tool.isEmpty()) {
            // The block's experience is fed into mending on the tool that broke it.
            int xpDrop = com.zalneto.mininggolem.mining.MendingHelper
                    .blockXpDrop(state.getBlock(), tool, level.getRandom());
            if (xpDrop > 0) {
                com.zalneto.mininggolem.mining.MendingHelper.applyMending(tool, xpDrop);
            }
        }
        if (!handMining && worker instanceof LivingEntity living) {
            BreakMechanics.damageTool(tool, living, level);
        }

        // A stack that is empty after damage has broken, so that category's slot is cleared in the
        // worker's tool record.
        if (!handMining && tool.isEmpty()) {
            GolemJob.ToolSlots slots = job.getWorkerTools().get(workerUuid);
            if (slots != null) {
                job.getWorkerTools().put(workerUuid, clearSlot(slots, requiredCategory));
                MiningGolemMod.LOGGER.info("[MiningGolem] Worker {} {} broke",
                        workerUuid, requiredCategory.name().toLowerCase(java.util.Locale.ROOT));
            }
        }

        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, cursor, Block.getId(state));
        level.gameEvent(worker, GameEvent.BLOCK_DESTROY, cursor);

        // Sealing, ladder and staircase placement come after the block is gone, since they build
        // around the now-open space.
        SealHandler.sealExposedNeighbors(level, cursor, job, chests);
        placeLadderIfNeeded(level, cursor, job, chests);
        StaircaseBuilder.placeIfNeeded(level, job, chests, cursor.getY());

        job.setTotalBlocksMined(job.getTotalBlocksMined() + 1);
        job.setStatusText("Mining… " + job.getTotalBlocksMined() + " blocks done");

        String ownerName = job.getOwnerName();
        // The owner is looked up by name among online players; when offline, nothing is tallied.
        ServerPlayer ownerPlayer = level.getServer().getPlayerList().getPlayerByName(ownerName);
        if (ownerPlayer != null) {
            UUID ownerUuid = ownerPlayer.getUUID();
            long newTally = MiningTicker.PLAYER_BLOCK_TALLY.merge(ownerUuid, 1L, Long::sum);
            // At 1000 the tally is removed, so counting starts again from zero after the
            // advancement call.
            if (newTally >= 1000L) {
                MiningTicker.PLAYER_BLOCK_TALLY.remove(ownerUuid);
                GolemAdvancements.mineFirstThousand(ownerPlayer);
            }
        }

        // Same release and cleanup as the skip path, plus the between-blocks cooldown read at the
        // start of later ticks.
        queue.releaseAndAdvance(workerUuid);
        job.setNextCursorIndex(job.getNextCursorIndex() + 1);
        job.getPerWorkerCursor().remove(workerUuid);
        job.getPerWorkerProgress().remove(workerUuid);
        MiningTicker.NEXT_BREAK_TICK.put(workerUuid, level.getGameTime() + Config.minBreakCooldownTicks());
        GolemJobManager.forLevel(level).setDirty();
    }

    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        // Removes the static per-worker entries for this job's workers; the job's own maps are
        // left to the job.
        for (UUID uuid : job.getWorkerUuids()) {
            SLEEPING_WORKER_NAME.remove(uuid);
            WORKER_CARRY.remove(uuid);
            WORKER_CARRY_RESUME_TICK.remove(uuid);
        }
    }

    /**
     * Keeps the first character as it is and lowercases the rest: "PICKAXE" becomes "Pickaxe";
     * null or empty input comes back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.charAt(0) + s.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Places a ladder at a just-mined cursor on the perimeter of a tall quarry-shaped area,
     * attached to the solid wall block outside it, and records it so the same spot is not laddered
     * twice.
     */
    private static void placeLadderIfNeeded(ServerLevel level, BlockPos cursor,
                                            GolemJob job, List<Container> chests) {
        BoundingBox box = job.getArea();
        if (!isQuarry(box)) return;
        // Areas 5 or fewer blocks tall get no ladders.
        if (box.getYSpan() <= 5) return;
        boolean onXWall = (cursor.getX() == box.minX() || cursor.getX() == box.maxX());
        boolean onZWall = (cursor.getZ() == box.minZ() || cursor.getZ() == box.maxZ());
        if (!onXWall && !onZWall) return;
        if (job.getPlacedLadders().contains(cursor)) return;
        var existing = level.getBlockState(cursor);
        if (existing.getBlock() == net.minecraft.world.level.block.Blocks.LADDER) return;
        Direction wallDir;
        // On a corner both walls match; the X wall is chosen.
        if (onXWall) wallDir = (cursor.getX() == box.minX()) ? Direction.WEST : Direction.EAST;
        else         wallDir = (cursor.getZ() == box.minZ()) ? Direction.NORTH : Direction.SOUTH;
        BlockPos wallBlockPos = cursor.relative(wallDir);
        var wallState = level.getBlockState(wallBlockPos);
        // The ladder needs a solid wall block behind it to attach to.
        if (!wallState.isSolid()) return;
        boolean consumed = ChestRouter.consume(chests, net.minecraft.world.item.Items.LADDER, 1);
        // With no ladder in stock and a crafter nearby, 7 sticks become 3 ladders: 3 are refunded
        // and 1 taken, leaving 2 in the chests.
        if (!consumed && StaircaseBuilder.hasNearbyCrafter(level, job)
                && ChestRouter.consume(chests, net.minecraft.world.item.Items.STICK, 7)) {
            ChestRouter.refund(chests, net.minecraft.world.item.Items.LADDER, 3);
            consumed = ChestRouter.consume(chests, net.minecraft.world.item.Items.LADDER, 1);
        }
        if (!consumed) return;
        // The ladder faces away from its wall, into the mined area.
        Direction ladderFacing = wallDir.getOpposite();
        var ladderState = net.minecraft.world.level.block.Blocks.LADDER
                .defaultBlockState()
                .setValue(net.minecraft.world.level.block.LadderBlock.FACING, ladderFacing);
        level.setBlock(cursor, ladderState, Block.UPDATE_ALL);
        job.getPlacedLadders().add(cursor);
    }

    private static boolean isQuarry(BoundingBox box) {
        int xSpan = box.getXSpan();
        int ySpan = box.getYSpan();
        int zSpan = box.getZSpan();
        // True when the height exceeds 1.5 times both horizontal spans: 4×10×4 qualifies (10 > 6),
        // 8×10×8 does not (10 < 12).
        return ySpan > xSpan * 1.5 && ySpan > zSpan * 1.5;
    }

    @Override
    public SimResult simulateOffline(GolemJob job, ServerLevel level, long budgetTicks) {
        // Each block is charged a fixed 12 ticks, so a budget of 1200 ticks allows 100 positions;
        // the count is capped at 4096 per call.
        if (budgetTicks <= 0) return SimResult.empty();
        int avgBreakTicks = 12;
        long maxPositions = budgetTicks / avgBreakTicks;
        if (maxPositions <= 0) return SimResult.empty();
        if (maxPositions > 4096) maxPositions = 4096;

        List<Container> chests = ChestRouter.resolveChests(level, job);
        if (chests.isEmpty()) return SimResult.empty();

        BlockIterator iter = new BlockIterator(job.getArea());
        // The iterator is fast-forwarded to the job's saved cursor index, so it resumes where live
        // mining stopped.
        for (int i = 0; i < job.getNextCursorIndex() && !iter.isExhausted(); i++) iter.advance();

        ItemStack representativeTool = pickRepresentativeTool(chests);
        // Tool categories come from every chest slot at once, not from per-worker slots as in live
        // mining.
        Set<ToolCategory> available = new HashSet<>();
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (!stack.isEmpty()) {
                    ToolCategory cat = ToolRouter.categoryOf(stack);
                    if (cat != null) available.add(cat);
                }
            }
        }

        int processed = 0;
        int totalItems = 0;
        long ticksConsumed = 0L;
        for (long n = 0; n < maxPositions && !iter.isExhausted(); n++) {
            BlockPos pos = iter.peek().orElse(null);
            if (pos == null) break;
            // Positions in unloaded chunks are passed over without being mined.
            if (!level.hasChunkAt(pos)) { iter.advance(); continue; }

            BlockState state = level.getBlockState(pos);
            SkipPredicate.SkipResult skip = SkipPredicate.check(level, pos, job, available);
            if (skip != SkipPredicate.SkipResult.NO_SKIP) {
                iter.advance();
                job.setNextCursorIndex(job.getNextCursorIndex() + 1);
                continue;
            }

            List<ItemStack> drops;
            try {
                // No worker entity is passed, and any throwable is logged and that position
                // skipped so one bad block can't end the batch.
                drops = BreakMechanics.getDrops(level, pos, state, representativeTool, null);
            } catch (Throwable t) {
                MiningGolemMod.LOGGER.warn(
                        "[MiningGolem] OfflineSim Block.getDrops threw at {}: {}", pos, t.toString());
                iter.advance();
                job.setNextCursorIndex(job.getNextCursorIndex() + 1);
                continue;
            }

            // The batch stops at the first block whose drops don't fit; the iterator is not
            // advanced, so that block stays next in line.
            if (!ChestRouter.canFit(drops, chests)) {
                MiningGolemMod.LOGGER.info(
                        "[MiningGolem] OfflineSim halted at {}: chests full after {} blocks", pos, processed);
                break;
            }

            level.destroyBlock(pos, false, null);
            ChestRouter.deposit(drops, chests);
            for (ItemStack d : drops) totalItems += d.getCount();
            processed++;
            // Only mined blocks use up time; skipped positions cost nothing.
            ticksConsumed += avgBreakTicks;
            iter.advance();
            job.setNextCursorIndex(job.getNextCursorIndex() + 1);
            job.setTotalBlocksMined(job.getTotalBlocksMined() + 1);
        }
        // Batch-drain the fuel once for all simulated break-cycles.
        if (ticksConsumed > 0) {
            // Fuel is drained once for the total simulated ticks instead of per block.
            OfflineSimulator.drainBattery(job, level, chests, ticksConsumed);
        }
        // Reports mined blocks, total item count and a label that tells whether anything happened.
        return new SimResult(processed, totalItems, processed == 0 ? "no-op" : "mining sim");
    }

    /**
     * Picks the pickaxe in the chests that digs stone fastest; stacks with no durability pass the
     * damage check, and among equal speeds the first found is kept.
     */
    private static ItemStack pickRepresentativeTool(List<Container> chests) {
        ItemStack best = ItemStack.EMPTY;
        float bestSpeed = 0f;
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || ToolRouter.categoryOf(stack) != ToolCategory.PICKAXE) continue;
                int maxDmg = stack.getMaxDamage();
                // A pickaxe whose damage has reached its maximum is ignored.
                if (maxDmg > 0 && stack.getDamageValue() >= maxDmg) continue;
                float speed = BreakMechanics.getMiningSpeed(stack,
                        net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                if (speed > bestSpeed) { bestSpeed = speed; best = stack; }
            }
        }
        // Empty when no pickaxe with speed above zero was found.
        return best;
    }

    /**
     * Builds a new slot record with only the given category emptied; the other two stacks are
     * carried over.
     */
    private static GolemJob.ToolSlots clearSlot(GolemJob.ToolSlots slots, ToolCategory cat) {
        return switch (cat) {
            case PICKAXE -> new GolemJob.ToolSlots(
                    ItemStack.EMPTY, slots.shovel(), slots.axe());
            case SHOVEL -> new GolemJob.ToolSlots(
                    slots.pickaxe(), ItemStack.EMPTY, slots.axe());
            case AXE -> new GolemJob.ToolSlots(
                    slots.pickaxe(), slots.shovel(), ItemStack.EMPTY);
        };
    }
}
