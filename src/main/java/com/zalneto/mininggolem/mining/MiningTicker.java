package com.zalneto.mininggolem.mining;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.display.ChestDashboard;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.sim.OfflineSimulator;
import com.zalneto.mininggolem.tasks.TaskRegistry;
import com.zalneto.mininggolem.tasks.TaskStrategy;
import com.zalneto.mininggolem.wand.SellAutoStarter;
import com.zalneto.mininggolem.wand.ToolReplenisher;
import com.zalneto.mininggolem.wand.TradeRollerAutoStarter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick job driver, job lifecycle and the /mininggolem commands.
 */
public final class MiningTicker {

    /**
     * Not instantiable; all state and behaviour are static.
     */
    private MiningTicker() {
    }

    /**
     * Prefix for the job-membership tag on worker entities.
     * Full tag value is "mininggolem.job.<jobUuid>".
     */
    public static final String JOB_TAG_PREFIX = "mininggolem.job.";

    /** Per-worker power value, cleared when the worker leaves the job. */
    public static final Map<UUID, Float> LAST_POWER = new HashMap<>();

    /** Per-worker next-break game tick. */
    public static final Map<UUID, Long> NEXT_BREAK_TICK = new HashMap<>();

    /** Per-worker last teleport cursor. */
    public static final Map<UUID, BlockPos> LAST_TELEPORT_CURSOR = new HashMap<>();

    /** Per-player block tally. */
    public static final Map<UUID, Long> PLAYER_BLOCK_TALLY = new HashMap<>();

    /** Per-worker consecutive ticks with last thought "No path" — reset otherwise. */
    public static final Map<UUID, Long> NO_PATH_TICKS = new HashMap<>();

    /** Rolling tick-duration buffer for /mininggolem debug profile (last 200 ticks). */
    private static final long[] TICK_DURATIONS = new long[200];
    /**
     * The next buffer slot to write, taken modulo the buffer length.
     */
    private static int tickDurationIdx = 0;

    /** Per-worker last-known action label. */
    public static final Map<UUID, String> LAST_THOUGHT = new HashMap<>();

    /**
     * Per-job CursorQueue, created lazily on the first tick of a job.
     * Maps jobUuid → CursorQueue.
     */
    private static final Map<UUID, CursorQueue> JOB_CURSOR_QUEUES = new HashMap<>();

    // ----------------------------------------------------------------
    //  Tick entry point — ServerTickEvents.END_LEVEL_TICK
    // ----------------------------------------------------------------

    public static void register() {
        ServerTickEvents.END_LEVEL_TICK.register(level -> {
            GolemJobManager mgr = GolemJobManager.forLevel(level);
            // Iterates over a copy because tickJob can call completeJob, which removes the job
            // from the manager while this loop is still running.
            for (GolemJob job : new ArrayList<>(mgr.all())) {
                tickJob(job, level);
            }
            // Sweep expired death tags every 20 ticks.
            if (level.getGameTime() % 20L == 0L) {
                // DEATH_TAG_EXPIRY is shared by every level, but each level's sweep looks entities
                // up only in its own level. A tagged entity is discarded only by the sweep of the
                // level that holds it.
                sweepDeathTags(level);
            }
        });
        registerDebugCommands();
        MiningGolemMod.LOGGER.info("[MiningGolem] MiningTicker registered");
    }

    /**
     * Runs one job for one server tick, in this order: loaded check, offline catch-up,
     * auto-cancel, adopt tagged golems, drop stale workers, size the workforce, tick each worker,
     * completion, no-path despawn, dashboard. It returns early when the job is unloaded,
     * cancelled, completed or has no workers. After completeJob has run, the job must not be
     * touched again.
     */
    private static void tickJob(GolemJob job, ServerLevel level) {
        // 1. Loaded check — any worker's chunk, else the first chest, else the first marker.
        boolean loadedNow = false;
        for (UUID uid : job.getWorkerUuids()) {
            Entity e = level.getEntity(uid);
            if (e != null && level.hasChunkAt(e.blockPosition())) { loadedNow = true; break; }
        }
        if (!loadedNow && !job.getChestPositions().isEmpty()) {
            loadedNow = level.hasChunkAt(job.getChestPositions().get(0));
        }
        if (!loadedNow && !job.getMarkerPositions().isEmpty()) {
            loadedNow = level.hasChunkAt(job.getMarkerPositions().get(0));
        }

        // 2. On the unloaded→loaded transition, run the offline catch-up simulation.
        if (loadedNow && !job.isWasChunkLoadedLastTick()) {
            int cursorIndexBefore = job.getNextCursorIndex();
            try {
                OfflineSimulator.runCatchUp(job, level);
            } catch (Throwable t) {
                MiningGolemMod.LOGGER.warn("[MiningGolem] Offline catch-up failed: {}", t.toString());
            }
            // A catch-up that moved the saved index on drops the live queue, so step 6 rebuilds it
            // from where the simulation stopped.
            if (job.getNextCursorIndex() != cursorIndexBefore) JOB_CURSOR_QUEUES.remove(job.getUuid());
            // Mark dirty so offline deltas are persisted to disk.
            GolemJobManager.forLevel(level).setDirty();
        }

        // 3. Update flag — must happen every tick.
        job.setWasChunkLoadedLastTick(loadedNow);

        // 4. Skip live tick if chunk unloaded.
        if (!loadedNow) {
            return;
        }

        // This is recorded only while loaded. After an unloaded stretch it still holds the last
        // tick on which the job was live.
        job.setLastOnlineTick(level.getGameTime());

        // 4.5 Auto-cancel: if the job has known chests but ALL of them have been destroyed,
        //     complete the job immediately (despawn workers, remove from manager).
        if (!job.getChestPositions().isEmpty()) {
            // Only jobs with at least one chest position can auto-cancel. A position counts as
            // surviving only while it holds a chest, trapped chest or barrel, so any other block
            // there counts as destroyed.
            boolean anyChestSurvives = false;
            for (BlockPos chestPos : job.getChestPositions()) {
                BlockState s = level.getBlockState(chestPos);
                if (s.is(Blocks.CHEST) || s.is(Blocks.TRAPPED_CHEST) || s.is(Blocks.BARREL)) {
                    anyChestSurvives = true;
                    break;
                }
            }
            if (!anyChestSurvives) {
                MiningGolemMod.LOGGER.info("[MiningGolem] Job {} auto-cancelled — all linked chests destroyed.", job.getUuid());
                completeJob(level, job);
                return;
            }
        }

        // 5. Adopt living Copper Golems tagged "mininggolem.job.<uuid>" into job.workerUuids,
        //    e.g. golems tagged by /mininggolem debug attach-worker.
        String jobTag = JOB_TAG_PREFIX + job.getUuid();
        // Only living Copper Golems carrying this job's tag are adopted. Golems already on the
        // roster are left alone.
        level.getEntities(
                EntityTypes.COPPER_GOLEM,
                e -> e.isAlive() && e.entityTags().contains(jobTag)
            )
            .forEach(copper -> {
                UUID uid = copper.getUUID();
                if (!job.getWorkerUuids().contains(uid)) {
                    job.getWorkerUuids().add(uid);
                    job.markDashboardDirty();
                    // Give the worker the lowest free index and a matching name.
                    if (!job.getWorkerIndexes().containsKey(uid)) {
                        // Picks the lowest index not in use, e.g. used {1, 3} gives 2. The loop
                        // stops once idx passes cap, so the result lies in 1..cap+1. With used {1,
                        // 2} and cap 2 it yields 3.
                        Set<Integer> used = new HashSet<>(job.getWorkerIndexes().values());
                        int cap = Config.maxWorkersPerJob();
                        int idx = 1;
                        while (used.contains(idx) && idx <= cap) idx++;
                        job.getWorkerIndexes().put(uid, idx);
                        copper.setCustomName(Component.literal("Miner " + idx));
                    }
                    // Adoption changes the persisted roster, so the manager is marked dirty.
                    GolemJobManager.forLevel(level).setDirty();
                    MiningGolemMod.LOGGER.info("[MiningGolem] Registered tagged worker {} for job {}", uid, job.getUuid());
                }
            });

        // 6. Obtain (or lazily build) the per-job CursorQueue.
        CursorQueue queue = getCursorQueue(job);

        // Update helpers each tick so the queue reads current state.
        queue.setHelperContext(LAST_THOUGHT, job.getWorkerIndexes());

        // 7a. Release reservations held by entities no longer in job.workerUuids.
        Set<UUID> activeWorkers = job.getWorkerUuids();
        // Iterates a snapshot of the keys, so releasing entries cannot disturb the iteration.
        for (UUID staleId : new HashSet<>(queue.getPerWorkerMap().keySet())) {
            if (!activeWorkers.contains(staleId)) {
                queue.release(staleId);
            }
        }

        // 7b. Drop worker UUIDs whose entity is dead or missing.
        Set<UUID> toRemove = new HashSet<>();
        // Dead or missing workers are collected first and removed after the loop, because removing
        // from workerUuids while iterating it would break the iteration.
        for (UUID uid : job.getWorkerUuids()) {
            Entity e = level.getEntity(uid);
            if (e == null || !e.isAlive()) {
                toRemove.add(uid);
                // Clean up per-worker state for dead entity.
                job.getPerWorkerProgress().remove(uid);
                job.getPerWorkerCursor().remove(uid);
                job.getWorkerTools().remove(uid);
                LAST_POWER.remove(uid);
                LAST_THOUGHT.remove(uid);
                LAST_TELEPORT_CURSOR.remove(uid);
                OxidationMaintenance.removeWearCounter(uid);
                OxidationMaintenance.removeLastStage(uid);
                NO_PATH_TICKS.remove(uid);
                job.releaseAllToolReservationsFor(uid);
                job.getWorkerIndexes().remove(uid);
                queue.release(uid);
            }
        }
        if (!toRemove.isEmpty()) {
            job.getWorkerUuids().removeAll(toRemove);
            job.markDashboardDirty();
            GolemJobManager.forLevel(level).setDirty();
        }

        // 8. Size the workforce from the copper + carved pumpkin pairs in the linked chests.
        List<Container> chests = ChestRouter.resolveChests(level, job);
        GolemJobManager manager = GolemJobManager.forLevel(level);
        int copperAvailable = CopperLicense.countWeathering(chests);
        int pumpkinAvailable = ChestRouter.countItem(chests, Items.CARVED_PUMPKIN);
        // Each worker costs one copper and one carved pumpkin, e.g. 3 copper and 1 pumpkin give 1
        // pair.
        int pairsAvailable = Math.min(copperAvailable, pumpkinAvailable);
        int currentWorkers = job.getWorkerUuids().size();
        int cap = Config.maxWorkersPerJob();

        // When no linked container resolves, the workforce is neither trimmed nor grown. Jobs
        // created without a chest only get workers through tag adoption in step 5.
        if (!chests.isEmpty()) {
            int desired = computeDesiredWorkers(job, level, pairsAvailable, cap);

            // 8a. Despawn excess workers in UUID order.
            if (currentWorkers > desired) {
                // Sorting by UUID makes the choice deterministic: the lowest UUIDs go first.
                // Example: 4 workers and desired 2 discard sorted[0] and sorted[1].
                List<UUID> sorted = new ArrayList<>(job.getWorkerUuids());
                sorted.sort(Comparator.naturalOrder());
                int excessCount = currentWorkers - desired;
                for (int i = 0; i < excessCount; i++) {
                    UUID uid = sorted.get(i);
                    Entity w = level.getEntity(uid);
                    if (w != null && w.isAlive()) w.discard();
                    job.getWorkerUuids().remove(uid);
                    job.markDashboardDirty();
                    job.getWorkerTools().remove(uid);
                    job.getPerWorkerProgress().remove(uid);
                    job.getPerWorkerCursor().remove(uid);
                    LAST_POWER.remove(uid);
                    LAST_THOUGHT.remove(uid);
                    LAST_TELEPORT_CURSOR.remove(uid);
                    OxidationMaintenance.removeWearCounter(uid);
                    OxidationMaintenance.removeLastStage(uid);
                    NO_PATH_TICKS.remove(uid);
                    job.releaseAllToolReservationsFor(uid);
                    job.getWorkerIndexes().remove(uid);
                    queue.release(uid);
                    manager.setDirty();
                }
            }

            // 8b. Spawn up to the desired count once the death cooldown is over,
            //     at most spawnThrottlePerTick per tick.
            if (level.getGameTime() >= job.getDeathCooldownUntilTick()) {
                int spawnsThisTick = 0;
                int spawnBudget = Config.spawnThrottlePerTick();
                // At most spawnThrottlePerTick workers are added per tick, e.g. desired 4 with a
                // budget of 1 takes 4 ticks.
                while (job.getWorkerUuids().size() < desired && spawnsThisTick < spawnBudget) {
                    BlockPos spawnPos = WorkerSpawner.pickSpawnLocation(level, job);
                    Entity worker = WorkerSpawner.spawnWorker(level, job, spawnPos);
                    // A failed spawn ends this tick's attempts, so the loop cannot spin on the
                    // same failure. The next tick tries again.
                    if (worker == null) break;
                    spawnsThisTick++;
                    UUID newWorkerUuid = worker.getUUID();
                    job.getWorkerUuids().add(newWorkerUuid);
                    job.markDashboardDirty();
                    Set<Integer> usedIndexes = new HashSet<>(job.getWorkerIndexes().values());
                    int assignedIndex = 1;
                    while (usedIndexes.contains(assignedIndex) && assignedIndex <= cap) assignedIndex++;
                    job.getWorkerIndexes().put(newWorkerUuid, assignedIndex);
                    // Only living entities get the "Miner n" name. The index is recorded either
                    // way.
                    if (worker instanceof LivingEntity le) {
                        le.setCustomName(Component.literal("Miner " + assignedIndex));
                    }
                    manager.setDirty();
                }
            }
        }

        // 8c. No workers: finish an exhausted mining job, otherwise show why nobody works.
        if (job.getWorkerUuids().isEmpty()) {
            // With no workers left, a finished mining job is completed here, because step 9b is
            // never reached.
            boolean isMining = "mining".equals(job.getTaskType());
            // A job that has never mined a block is not completed, even when its queue reports
            // exhausted.
            if (isMining && queue.isExhausted() && job.getTotalBlocksMined() > 0L) {
                completeJob(level, job);
                return;
            }
            // With no resolved chests the status text is left as it was.
            if (!chests.isEmpty() && pairsAvailable == 0) {
                job.setStatusText("Waiting for copper block + carved pumpkin in chest");
            } else if (!chests.isEmpty()) {
                long remainingTicks = job.getDeathCooldownUntilTick() - level.getGameTime();
                // Whole seconds, rounded down, e.g. 150 ticks remaining shows "7s". A cooldown
                // already past shows "0s".
                job.setStatusText("Respawn cooldown " + Math.max(0L, remainingTicks / 20L) + "s");
            }
            // The dashboard is refreshed here because the early return skips step 10.
            ChestDashboard.refresh(level, job);
            return;
        }

        // 8d. Rebalance the queue lanes when the worker count changed.
        if (queue.getLaneCount() != job.getWorkerUuids().size()) {
            queue.rebalanceLanes(job.getWorkerUuids());
            job.getWorkerBlockLanes().clear();
            List<UUID> sorted = new ArrayList<>(job.getWorkerUuids());
            sorted.sort(Comparator.naturalOrder());
            for (int i = 0; i < sorted.size(); i++) {
                // Lanes are 0-based in ascending UUID order, e.g. 3 workers get lanes 0, 1 and 2.
                job.getWorkerBlockLanes().put(sorted.get(i), i);
            }
        }

        // 9. Per-worker tick — single dispatch site delegates to TaskStrategy.perTick.
        // Recompute the tool slot index. Broken tools (damageValue >= maxDamage) are
        // filtered out; maxDamage==0 items are treated as non-durability.
        job.refreshToolSlotIndex(chests, ToolRouter::categoryOf,
            stack -> {
                if (stack.isEmpty()) return false;
                int maxDmg = stack.getMaxDamage();
                // A maxDamage of 0 means the item has no durability and is always usable.
                // Otherwise the tool counts while damage is below max, e.g. 1560 of 1561 counts
                // and 1561 of 1561 does not.
                return maxDmg == 0 || stack.getDamageValue() < maxDmg;
            });

        // Timed for /mininggolem debug profile.
        long start = System.nanoTime();
        // Iterates a snapshot, so roster changes made during a worker's tick do not affect this
        // loop.
        for (UUID uid : new ArrayList<>(job.getWorkerUuids())) {
            Entity entity = level.getEntity(uid);
            // Dead entities are skipped here and removed from the roster by step 7b on the next
            // tick.
            if (entity == null || !entity.isAlive()) continue;
            tickWorker(entity, uid, job, level, chests, queue);
        }
        TICK_DURATIONS[(tickDurationIdx++) % TICK_DURATIONS.length] = System.nanoTime() - start;
        // A worker's task may have completed the job (a finished tunnel): it is not touched again.
        if (manager.get(job.getUuid()) == null) return;

        // 9b. A mining job completes once its queue is exhausted and it has mined something.
        boolean isMiningTask = "mining".equals(job.getTaskType());
        // Completion is checked again after the workers have run, so the tick that mines the last
        // block can finish the job.
        if (isMiningTask && queue.isExhausted() && job.getTotalBlocksMined() > 0L) {
            completeJob(level, job);
            return;
        }

        // 9c. No-path worker despawn: workers whose last thought has been "No path"
        //     for generalNoPathTimeoutTicks consecutive ticks are discarded.
        int noPathLimit = Config.generalNoPathTimeoutTicks();
        Set<UUID> noPathTimedOut = new HashSet<>();
        for (UUID uid : job.getWorkerUuids()) {
            String thought = LAST_THOUGHT.get(uid);
            if ("No path".equals(thought)) {
                long count = NO_PATH_TICKS.getOrDefault(uid, 0L) + 1L;
                NO_PATH_TICKS.put(uid, count);
                if (count >= noPathLimit) noPathTimedOut.add(uid);
            } else {
                NO_PATH_TICKS.remove(uid);
            }
        }
        if (!noPathTimedOut.isEmpty()) {
            for (UUID uid : noPathTimedOut) {
                Entity strandedWorker = level.getEntity(uid);
                // Per-worker state is cleared even when the entity is already gone.
                if (strandedWorker != null && strandedWorker.isAlive()) {
                    // Particle puff before discard.
                    level.sendParticles(ParticleTypes.POOF,
                        strandedWorker.getX(), strandedWorker.getY() + 1.0, strandedWorker.getZ(),
                        5, 0.3, 0.3, 0.3, 0.05);
                    strandedWorker.discard();
                    MiningGolemMod.LOGGER.info("[MiningGolem] Worker {} despawned after no-path timeout ({} ticks) on job {}",
                        uid, noPathLimit, job.getUuid());
                }
                LAST_POWER.remove(uid);
                LAST_THOUGHT.remove(uid);
                LAST_TELEPORT_CURSOR.remove(uid);
                OxidationMaintenance.removeWearCounter(uid);
                OxidationMaintenance.removeLastStage(uid);
                NO_PATH_TICKS.remove(uid);
                job.getPerWorkerProgress().remove(uid);
                job.getPerWorkerCursor().remove(uid);
                job.getWorkerTools().remove(uid);
                job.releaseAllToolReservationsFor(uid);
                job.getWorkerIndexes().remove(uid);
                queue.release(uid);
            }
            // Removal from the roster is done after the loop so the set is not changed while it is
            // iterated.
            job.getWorkerUuids().removeAll(noPathTimedOut);
            job.markDashboardDirty();
            GolemJobManager.forLevel(level).setDirty();
        }

        // 10. Refresh the chest dashboard.
        ChestDashboard.refresh(level, job);
    }

    // ----------------------------------------------------------------
    //  Job completion
    // ----------------------------------------------------------------

    /**
     * Completes a job:
     * 1. Despawns all worker Copper Golems (and their tracking maps).
     * 2. Removes the dashboard and the job from GolemJobManager.
     * 3. Plays beacon-deactivate sound + TOTEM_OF_UNDYING particle burst at the first linked chest.
     */
    public static void completeJob(ServerLevel level, GolemJob job) {
        // a. Discard all worker entities and clear per-worker tracking maps.
        List<UUID> survivors = new ArrayList<>(job.getWorkerUuids());
        // Iterates a copy because the roster is cleared further down.
        for (UUID uid : survivors) {
            Entity worker = level.getEntity(uid);
            if (worker != null && worker.isAlive()) {
                double wx = worker.getX();
                double wy = worker.getY() + 1.0;
                double wz = worker.getZ();
                level.sendParticles(ParticleTypes.POOF, wx, wy, wz, 5, 0.3, 0.3, 0.3, 0.05);
                worker.discard();
            }
            LAST_POWER.remove(uid);
            LAST_THOUGHT.remove(uid);
            LAST_TELEPORT_CURSOR.remove(uid);
            OxidationMaintenance.removeWearCounter(uid);
            OxidationMaintenance.removeLastStage(uid);
            NO_PATH_TICKS.remove(uid);
        }
        // The strategy clears its per-job state while the roster is still there.
        TaskRegistry.lookup(job.getTaskType()).onJobCompleted(job, level);
        // These clears come after the loop, which reads the roster. The job's chest positions are
        // kept for the completion effect below.
        job.getWorkerUuids().clear();
        job.getWorkerTools().clear();
        job.clearAllToolReservations();
        job.getWorkerIndexes().clear();
        job.getPerWorkerCursor().clear();
        job.getPerWorkerProgress().clear();
        // Drop the per-job CursorQueue.
        JOB_CURSOR_QUEUES.remove(job.getUuid());

        // b. Remove the dashboard display.
        ChestDashboard.despawn(level, job);

        // c. Remove from manager.
        GolemJobManager.forLevel(level).remove(job.getUuid());

        // d. Completion particle burst + sound at first linked chest.
        List<BlockPos> chestPositions = job.getChestPositions();
        // A job without chest positions completes silently, with no sound or particles.
        if (!chestPositions.isEmpty()) {
            BlockPos firstChest = chestPositions.get(0);
            level.playSound(
                null,
                firstChest.getX(), firstChest.getY(), firstChest.getZ(),
                SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS,
                1.0f,
                1.0f
            );
            // Places the particles at the block's horizontal centre, one block above its base
            // corner.
            double cx = firstChest.getX() + 0.5;
            double cy = firstChest.getY() + 1.0;
            double cz = firstChest.getZ() + 0.5;
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, cx, cy, cz, 20, 0.5, 0.5, 0.5, 0.1);
        }

        // The job object still holds its area after removal from the manager.
        MiningGolemMod.LOGGER.info("[MiningGolem] Job {} complete at {}", job.getUuid(), job.getArea().getCenter());
    }

    // ----------------------------------------------------------------
    //  Death-tag despawn
    // ----------------------------------------------------------------

    /**
     * Table of "death-tagged" entity UUIDs → expiry gameTime.
     * Swept every 20 ticks by sweepDeathTags().
     */
    static final ConcurrentHashMap<UUID, Long> DEATH_TAG_EXPIRY = new ConcurrentHashMap<>();

    /** Ticks past expiry after which a tag whose entity was never found is forgotten. */
    private static final long DEATH_TAG_FORGET_TICKS = 12_000L; // 600 seconds

    /** Registers an entity to be discarded once expiryTick is reached. */
    static void registerDeathTag(UUID entityUuid, long expiryTick) {
        // Re-registering an entity replaces its previous expiry.
        DEATH_TAG_EXPIRY.put(entityUuid, expiryTick);
    }

    /**
     * Sweep death tags every 20 ticks (driven from the END_LEVEL_TICK loop).
     * Once expired, a loaded entity is discarded and its tag removed.
     * If the forget window elapses without the entity being found, the tag is removed.
     */
    private static void sweepDeathTags(ServerLevel level) {
        // Example: expiry 1000. From tick 1000 a loaded entity is discarded and its tag dropped.
        // An entity never found keeps its tag until tick 13000. With sweeps every 20 ticks,
        // discards can land up to 19 ticks late.
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, Long>> it = DEATH_TAG_EXPIRY.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            if (now < entry.getValue()) continue;

            Entity e = level.getEntity(entry.getKey());
            if (e != null) {
                e.discard();
                it.remove();
            } else if (now >= entry.getValue() + DEATH_TAG_FORGET_TICKS) {
                it.remove();
            }
        }
    }

    /** Discards the level's death tags on stop: the world keeps them, but not their expiry. */
    public static void despawnDeathTags(ServerLevel level) {
        for (UUID id : DEATH_TAG_EXPIRY.keySet()) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.discard();
                DEATH_TAG_EXPIRY.remove(id);
            }
        }
    }

    // ----------------------------------------------------------------
    //  Worker tick — task-type dispatch
    // ----------------------------------------------------------------

    /**
     * Per-worker tick: delegates to the TaskStrategy registered for the job's task type.
     */
    private static void tickWorker(Entity entity, UUID workerUuid, GolemJob job,
                                    ServerLevel level, List<Container> chests, CursorQueue queue) {
        // The strategy is looked up on every call, so a set-task change takes effect on the
        // worker's next tick.
        TaskStrategy strategy = TaskRegistry.lookup(job.getTaskType());
        strategy.perTick(entity, workerUuid, job, level, chests, queue);
    }

    // ----------------------------------------------------------------
    //  CursorQueue factory
    // ----------------------------------------------------------------

    /**
     * Returns the CursorQueue for a job, or null if none has been created yet.
     */
    public static CursorQueue getCursorQueueFor(GolemJob job) {
        // Returns null before the job's first loaded tick and after completeJob has dropped the
        // queue.
        return JOB_CURSOR_QUEUES.get(job.getUuid());
    }

    private static CursorQueue getCursorQueue(GolemJob job) {
        // The queue is built once per job from the area at that moment. Later area changes do not
        // rebuild it.
        return JOB_CURSOR_QUEUES.computeIfAbsent(job.getUuid(), id -> {
            CursorQueue q = new CursorQueue(job.getArea());
            // Restore previous position: skip queue entries up to job.getNextCursorIndex()
            // so we don't re-mine already-cleared slots after a server restart.
            // Use a sentinel worker UUID that we immediately release — this lets
            // the queue cursor advance without persisting any per-worker assignment.
            UUID sentinel = new UUID(0L, 0L);
            int toSkip = job.getNextCursorIndex();
            // A block a worker still held when the job was saved was not counted in the index: it
            // is deferred for retry and does not use up a skip.
            List<BlockPos> held = new ArrayList<>();
            // Skipping stops early if the queue runs out. Example: nextCursorIndex 50 over 30
            // positions leaves the queue exhausted.
            for (int i = 0; i < toSkip; i++) {
                Optional<BlockPos> pos = q.reserveNext(sentinel);
                if (pos.isEmpty()) break;
                if (job.getPerWorkerCursor().containsValue(pos.get())) { held.add(pos.get()); i--; }
                q.releaseAndAdvance(sentinel);
            }
            held.forEach(q::deferForRetry);
            return q;
        });
    }

    // ----------------------------------------------------------------
    //  Desired-worker helper (shared-chest split)
    // ----------------------------------------------------------------

    /**
     * Computes how many workers this job should have, respecting jobs that share chests.
     *
     * <p>If this job has no chests, returns {@code cap}. If it is the only job on its
     * chest(s), returns {@code min(cap, pairsAvailable)}.
     *
     * <p>If N jobs share ≥1 chest, divides the license budget {@code pairsAvailable}
     * proportionally to each job's {@code pendingActions(level)}, then applies the per-job
     * cap. At least one worker per active job is guaranteed when
     * {@code pairsAvailable >= number of active jobs}.
     *
     * @param job            the job being evaluated
     * @param level          server level
     * @param pairsAvailable min(copperAvailable, pumpkinAvailable) for this job's chests
     * @param cap            maxWorkersPerJob from Config
     * @return desired worker count for this job
     */
    static int computeDesiredWorkers(GolemJob job, ServerLevel level, int pairsAvailable, int cap) {
        // Collect all sibling jobs that share ≥1 chest.
        Set<BlockPos> myChests = new HashSet<>(job.getChestPositions());
        // A job with no chest positions is not limited by pairs and gets the full cap.
        if (myChests.isEmpty()) return cap; // no chests known

        GolemJobManager mgr = GolemJobManager.forLevel(level);
        // jobsLinkedToChest(cp) gives every job linked to that chest.
        Set<UUID> siblingUuids = new HashSet<>();
        for (BlockPos cp : myChests) {
            // Siblings come only from the manager's chest-to-job index. A chest must be registered
            // there, as execAddChest does with linkChest, to count toward contention.
            siblingUuids.addAll(mgr.jobsLinkedToChest(cp));
        }
        List<GolemJob> siblings = new ArrayList<>(siblingUuids.size());
        for (UUID u : siblingUuids) {
            GolemJob s = mgr.get(u);
            if (s != null) siblings.add(s);
        }

        // Single job on the chest(s).
        if (siblings.size() <= 1) return Math.min(cap, pairsAvailable);

        // Multi-job contention: proportional split by pendingActions(level).
        int[] pending = new int[siblings.size()];
        int totalPending = 0;
        int activeCount = 0;
        int myIdx = -1;
        for (int i = 0; i < siblings.size(); i++) {
            GolemJob sib = siblings.get(i);
            TaskStrategy strat = TaskRegistry.lookup(sib.getTaskType());
            pending[i] = strat.pendingActions(sib, level);
            totalPending += pending[i];
            if (pending[i] > 0) activeCount++;
            if (sib.getUuid().equals(job.getUuid())) myIdx = i;
        }
        // No pending work for this job — no workers.
        if (totalPending == 0 || myIdx < 0 || pending[myIdx] == 0) return 0;

        // Proportional share for this job.
        double fraction = (double) pending[myIdx] / totalPending;
        // The cast truncates toward zero. Example: pairsAvailable 5 and pending [6, 3, 1] give
        // this job (pending 3) a fraction of 0.3, and 5 × 0.3 = 1.5 becomes 1. A job with pending
        // 1 would get 0.5, which becomes 0 here.
        int proportionalShare = (int) (pairsAvailable * fraction);
        // Guarantee at least 1 if this job has pending work and the global pool ≥ active jobs.
        if (pairsAvailable >= activeCount) proportionalShare = Math.max(proportionalShare, 1);
        // The share never exceeds this job's own pair count, which comes from its own chests.
        proportionalShare = Math.min(proportionalShare, pairsAvailable); // never over-commit
        return Math.min(proportionalShare, cap);
    }

    // ----------------------------------------------------------------
    //  Commands
    // ----------------------------------------------------------------

    private static void registerDebugCommands() {
        // /mininggolem is the user-facing root namespace (help, version, reload).
        // The debug subtree lives at /mininggolem debug.
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> {
            // help and version are open to everyone. reload and the whole debug subtree require
            // gamemaster permission.
            dispatcher.register(
                Commands.literal("mininggolem")
                    .executes(MiningTicker::execHelp)
                    .then(Commands.literal("help")
                        .executes(MiningTicker::execHelp))
                    .then(Commands.literal("version")
                        .executes(MiningTicker::execVersion))
                    .then(Commands
                        .literal("reload")
                        .requires(src -> src.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS)))
                        .executes(MiningTicker::execReload))
                    .then(Commands
                        .literal("debug")
                        .requires(src -> src.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS)))
                        .then(Commands.literal("list-jobs")
                            .executes(MiningTicker::execListJobs))
                        .then(Commands.literal("create-job")
                            .then(Commands.argument("x1", IntegerArgumentType.integer())
                                .then(Commands.argument("y1", IntegerArgumentType.integer())
                                    .then(Commands.argument("z1", IntegerArgumentType.integer())
                                        .then(Commands.argument("x2", IntegerArgumentType.integer())
                                            .then(Commands.argument("y2", IntegerArgumentType.integer())
                                                .then(Commands.argument("z2", IntegerArgumentType.integer())
                                                    .executes(MiningTicker::execCreateJob)
                                                    // Sugar: optional chest coords to attach in one shot.
                                                    .then(Commands.argument("chestX", IntegerArgumentType.integer())
                                                        .then(Commands.argument("chestY", IntegerArgumentType.integer())
                                                            .then(Commands.argument("chestZ", IntegerArgumentType.integer())
                                                                .executes(MiningTicker::execCreateJobWithChest)))))))))))
                        .then(Commands.literal("attach-worker")
                            .then(Commands.argument("jobUuid", StringArgumentType.string())
                                .executes(MiningTicker::execAttachWorker)))
                        .then(Commands.literal("add-chest")
                            .then(Commands.argument("jobUuid", StringArgumentType.string())
                                .then(Commands.argument("chestX", IntegerArgumentType.integer())
                                    .then(Commands.argument("chestY", IntegerArgumentType.integer())
                                        .then(Commands.argument("chestZ", IntegerArgumentType.integer())
                                            .executes(MiningTicker::execAddChest))))))
                        .then(Commands.literal("add-lectern")
                            .then(Commands.argument("jobUuid", StringArgumentType.string())
                                .then(Commands.argument("lx", IntegerArgumentType.integer())
                                    .then(Commands.argument("ly", IntegerArgumentType.integer())
                                        .then(Commands.argument("lz", IntegerArgumentType.integer())
                                            .executes(MiningTicker::execAddLectern))))))
                        .then(Commands.literal("try-auto-start")
                            .then(Commands.argument("cx", IntegerArgumentType.integer())
                                .then(Commands.argument("cy", IntegerArgumentType.integer())
                                    .then(Commands.argument("cz", IntegerArgumentType.integer())
                                        .executes(MiningTicker::execTryAutoStart)))))
                        .then(Commands.literal("try-auto-start-sell")
                            .then(Commands.argument("cx", IntegerArgumentType.integer())
                                .then(Commands.argument("cy", IntegerArgumentType.integer())
                                    .then(Commands.argument("cz", IntegerArgumentType.integer())
                                        .executes(MiningTicker::execTryAutoStartSell)))))
                        .then(Commands.literal("try-replenish")
                            .then(Commands.argument("jobUuid", StringArgumentType.string())
                                .executes(MiningTicker::execTryReplenish)))
                        // Debug tool seeding.
                        .then(Commands.literal("give-tools")
                            .then(Commands.argument("jobUuid", StringArgumentType.string())
                                .then(Commands.argument("category", StringArgumentType.string())
                                    .executes(MiningTicker::execGiveTools))))
                        // Per-tick timing.
                        .then(Commands.literal("profile")
                            .executes(MiningTicker::execProfile))
                        // Runtime task-type switching.
                        .then(Commands.literal("set-task")
                            .then(Commands.argument("jobUuid", StringArgumentType.string())
                                .then(Commands.argument("taskTypeId", StringArgumentType.string())
                                    .executes(MiningTicker::execSetTask))))
                        // Give an example program book.
                        .then(Commands.literal("give-program")
                            .then(Commands.argument("example", StringArgumentType.string())
                                .executes(MiningTicker::execGiveProgram)))
                    )
            );
        });
    }

    /** /mininggolem — short help banner. */
    private static int execHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("=== Mining Golem — quickstart ===")
            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        src.sendSuccess(() -> Component.literal("Craft a Golem Wand: stick + lightning rod + redstone.")
            .withStyle(ChatFormatting.GRAY), false);
        src.sendSuccess(() -> Component.literal("Right-click anchor blocks, then shift-right-click to start.")
            .withStyle(ChatFormatting.GRAY), false);
        src.sendSuccess(() -> Component.literal("Task types (auto-detected from the anchor):")
            .withStyle(ChatFormatting.YELLOW), false);
        src.sendSuccess(() -> Component.literal("  • Mining — 2+ copper-block markers + chest (cuboid quarry/tunnel)")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("  • AFK cobble-gen — 1 marker + chest on a 1×1×1 area")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("  • Wood-cutting — 1 marker + chest (16-block tree BFS)")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("  • Fishing — barrel anchor (8-block water radius)")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("  • Farming — composter + chest (floodfill farmland)")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("  • Trade Roller — lectern + chest with \"Want to Buy\" book (enchanted-book cycler)")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("  • Programmable — lectern + chest with \"Program\" book (DSL; browser IDE via shift-RC)")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("  • Cave expedition — chest + /mininggolem debug set-task <uuid> expedition")
            .withStyle(ChatFormatting.WHITE), false);
        src.sendSuccess(() -> Component.literal("Drop 1 copper block + 1 carved pumpkin per worker (cap 2 by default).")
            .withStyle(ChatFormatting.GRAY), false);
        src.sendSuccess(() -> Component.literal("Add pickaxe/shovel/axe/hoe/rod as needed; durability ticks in-chest.")
            .withStyle(ChatFormatting.GRAY), false);
        src.sendSuccess(() -> Component.literal("Full README: https://git.example/golemworks/mining-golem")
            .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.UNDERLINE), false);
        return 1;
    }

    /** /mininggolem version — human-readable mod + game version. */
    private static int execVersion(CommandContext<CommandSourceStack> ctx) {
        String modVer = FabricLoader.getInstance().getModContainer("mininggolem")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        String mcVer = FabricLoader.getInstance().getModContainer("minecraft")
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        ctx.getSource().sendSuccess(
            () -> Component.literal("Mining Golem v" + modVer + " on Minecraft " + mcVer)
                .withStyle(ChatFormatting.AQUA),
            false);
        return 1;
    }

    /** /mininggolem reload — re-read the config from the server directory. */
    private static int execReload(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        Config.load(server.getServerDirectory().toAbsolutePath());
        ctx.getSource().sendSuccess(
            () -> Component.literal("[MiningGolem] Config reloaded."),
            true);
        MiningGolemMod.LOGGER.info("[MiningGolem] Config reloaded via /mininggolem reload");
        return 1;
    }

    private static int execCreateJob(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int x1 = IntegerArgumentType.getInteger(ctx, "x1");
        int y1 = IntegerArgumentType.getInteger(ctx, "y1");
        int z1 = IntegerArgumentType.getInteger(ctx, "z1");
        int x2 = IntegerArgumentType.getInteger(ctx, "x2");
        int y2 = IntegerArgumentType.getInteger(ctx, "y2");
        int z2 = IntegerArgumentType.getInteger(ctx, "z2");

        BlockPos corner1 = new BlockPos(x1, y1, z1);
        BlockPos corner2 = new BlockPos(x2, y2, z2);
        // fromCorners orders each axis into min and max, so the two corners may be given in either
        // order.
        BoundingBox area = BoundingBox.fromCorners(corner1, corner2);

        UUID jobUuid = UUID.randomUUID();
        String ownerName = src.getTextName();
        // The two corners double as the job's markers. The job starts with no chests, so it never
        // auto-cancels or self-spawns until a chest is added.
        List<BlockPos> markerPositions = List.of(corner1, corner2);
        List<BlockPos> chestPositions = List.of();

        GolemJob job = new GolemJob(jobUuid, ownerName, area, markerPositions, chestPositions);
        ServerLevel level = src.getLevel();
        GolemJobManager.forLevel(level).add(job);

        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Created job " + jobUuid
            + " | area " + area.getXSpan() + "x" + area.getYSpan() + "x" + area.getZSpan()
            + " | corners (" + x1 + "," + y1 + "," + z1 + ") → (" + x2 + "," + y2 + "," + z2 + ")"
        ), false);

        MiningGolemMod.LOGGER.info("[MiningGolem] debug create-job: uuid={} area={}", jobUuid, area);
        return 1;
    }

    /** Same as execCreateJob but immediately links a chest at (chestX, chestY, chestZ). */
    private static int execCreateJobWithChest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int x1 = IntegerArgumentType.getInteger(ctx, "x1");
        int y1 = IntegerArgumentType.getInteger(ctx, "y1");
        int z1 = IntegerArgumentType.getInteger(ctx, "z1");
        int x2 = IntegerArgumentType.getInteger(ctx, "x2");
        int y2 = IntegerArgumentType.getInteger(ctx, "y2");
        int z2 = IntegerArgumentType.getInteger(ctx, "z2");
        int cx = IntegerArgumentType.getInteger(ctx, "chestX");
        int cy = IntegerArgumentType.getInteger(ctx, "chestY");
        int cz = IntegerArgumentType.getInteger(ctx, "chestZ");

        BlockPos corner1 = new BlockPos(x1, y1, z1);
        BlockPos corner2 = new BlockPos(x2, y2, z2);
        BoundingBox area = BoundingBox.fromCorners(corner1, corner2);
        BlockPos chestPos = new BlockPos(cx, cy, cz);

        UUID jobUuid = UUID.randomUUID();
        String ownerName = src.getTextName();
        List<BlockPos> markerPositions = List.of(corner1, corner2);
        List<BlockPos> chestPositions = List.of(chestPos);

        GolemJob job = new GolemJob(jobUuid, ownerName, area, markerPositions, chestPositions);
        ServerLevel level = src.getLevel();
        GolemJobManager.forLevel(level).add(job);

        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Created job " + jobUuid
            + " | area " + area.getXSpan() + "x" + area.getYSpan() + "x" + area.getZSpan()
            + " | corners (" + x1 + "," + y1 + "," + z1 + ") → (" + x2 + "," + y2 + "," + z2 + ")"
            + " | chest (" + cx + "," + cy + "," + cz + ")"
        ), false);

        MiningGolemMod.LOGGER.info("[MiningGolem] debug create-job+chest: uuid={} area={} chest=({},{},{})",
            jobUuid, area, cx, cy, cz);
        return 1;
    }

    /** /mininggolem debug list-jobs — dumps all jobs in the current level. */
    private static int execListJobs(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.getLevel();
        GolemJobManager mgr = GolemJobManager.forLevel(level);
        Collection<GolemJob> jobs = mgr.all();

        if (jobs.isEmpty()) {
            src.sendSuccess(() -> Component.literal("[MiningGolem] No active jobs in this world."), false);
            return 1;
        }

        src.sendSuccess(() -> Component.literal("[MiningGolem] Active jobs (" + jobs.size() + "):"), false);
        for (GolemJob job : jobs) {
            BoundingBox area = job.getArea();
            String line = "  • " + job.getUuid()
                + " | box " + area.getXSpan() + "×" + area.getYSpan() + "×" + area.getZSpan()
                + " | workers=" + job.getWorkerUuids().size()
                + " | mined=" + job.getTotalBlocksMined()
                + " | status=\"" + job.getStatusText() + "\"";
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * /mininggolem debug attach-worker <jobUuid>
     *
     * Picks the Copper Golem the player looks at within 5 blocks (or, for a non-player
     * source, the nearest one within 256 blocks), tags it with the job tag, strips its
     * goals and seeds its tool slots. The ticker registers it as a worker on the next tick.
     */
    private static int execAttachWorker(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String jobUuidArg = StringArgumentType.getString(ctx, "jobUuid");
        UUID jobUuid;
        try {
            jobUuid = UUID.fromString(jobUuidArg);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Invalid UUID: " + jobUuidArg));
            return 0;
        }

        ServerLevel level = src.getLevel();
        GolemJobManager mgr = GolemJobManager.forLevel(level);
        GolemJob job = mgr.get(jobUuid);
        if (job == null) {
            src.sendFailure(Component.literal("No job with UUID " + jobUuid + " in this world."));
            return 0;
        }

        // Player sources must look at the golem; other sources get the nearest one.
        Player player = src.getPlayer();
        CopperGolem target;
        if (player != null) {
            target = findLookedAtCopperGolem(player, level, 5.0);
            if (target == null) {
                src.sendFailure(Component.literal("Look at a copper_golem within 5 blocks and try again."));
                return 0;
            }
        } else {
            // Non-player source: find nearest copper_golem within 256 blocks.
            Vec3 pos = src.getPosition();
            target = findNearestCopperGolem(level, pos, 256.0);
            if (target == null) {
                src.sendFailure(Component.literal("No copper_golem found within 256 blocks of " + pos + "."));
                return 0;
            }
        }

        // Tag the golem with this job so the ticker adopts it.
        String tag = JOB_TAG_PREFIX + jobUuid;
        // Only the tag is added here. Step 5 of the next tick puts the golem into workerUuids.
        target.addTag(tag);

        // Strip native goal AI.
        target.goalSelector.removeAllGoals(g -> true);
        target.targetSelector.removeAllGoals(g -> true);

        UUID workerUuid = target.getUUID();
        // Keep any tools already stored for this worker; fill empty slots from
        // what the golem is holding.
        GolemJob.ToolSlots existing = job.getWorkerTools()
            .getOrDefault(workerUuid, GolemJob.ToolSlots.empty());
        ItemStack seedPickaxe = existing.pickaxe().copy();
        ItemStack seedShovel  = existing.shovel().copy();
        ItemStack seedAxe     = existing.axe().copy();
        List<ItemStack> candidates = new ArrayList<>();
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack s = target.getItemInHand(h);
            if (!s.isEmpty()) candidates.add(s);
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack s = target.getItemBySlot(slot);
            // contains compares by identity, since ItemStack does not override equals. The same
            // stack read through both accessors is therefore added only once.
            if (!s.isEmpty() && !candidates.contains(s)) candidates.add(s);
        }
        int seeded = 0;
        for (ItemStack s : candidates) {
            ToolCategory cat = ToolRouter.categoryOf(s);
            if (cat == null) continue;
            switch (cat) {
                // The first matching stack per category wins, and slots that already hold a tool
                // are never overwritten. The stored stacks are copies, not the golem's own stacks.
                case PICKAXE -> { if (seedPickaxe.isEmpty()) { seedPickaxe = s.copy(); seeded++; } }
                case SHOVEL  -> { if (seedShovel.isEmpty())  { seedShovel  = s.copy(); seeded++; } }
                case AXE     -> { if (seedAxe.isEmpty())     { seedAxe     = s.copy(); seeded++; } }
            }
        }
        job.getWorkerTools().put(workerUuid, new GolemJob.ToolSlots(seedPickaxe, seedShovel, seedAxe));

        // Assign the lowest free worker index and a matching name if none is set yet.
        if (!job.getWorkerIndexes().containsKey(workerUuid)) {
            Set<Integer> used = new HashSet<>(job.getWorkerIndexes().values());
            int cap = Config.maxWorkersPerJob();
            int idx = 1;
            while (used.contains(idx) && idx <= cap) idx++;
            job.getWorkerIndexes().put(workerUuid, idx);
            target.setCustomName(Component.literal("Miner " + idx));
        }

        mgr.setDirty();

        final int finalSeeded = seeded;
        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Attached golem " + workerUuid + " to job " + jobUuid
            + " (tag=" + tag
            + ", NoAI=true). Seeded " + finalSeeded + " tool(s) from golem inventory."
            + " Worker will be registered on the next tick."
        ), false);
        MiningGolemMod.LOGGER.info("[MiningGolem] debug attach-worker: golem {} → job {}, {} tool(s) seeded",
            workerUuid, jobUuid, seeded);
        return 1;
    }

    /**
     * /mininggolem debug give-tools <jobUuid> <category>
     *
     * Seeds a diamond tool of the given category directly into the first worker's
     * ToolSlots, replacing that slot unconditionally. The category argument is
     * case-insensitive.
     */
    private static int execGiveTools(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String jobUuidArg = StringArgumentType.getString(ctx, "jobUuid");
        String categoryArg = StringArgumentType.getString(ctx, "category");

        UUID jobUuid;
        try {
            jobUuid = UUID.fromString(jobUuidArg);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Invalid UUID: " + jobUuidArg));
            return 0;
        }

        ToolCategory category;
        try {
            // Upper-casing with Locale.ROOT keeps names such as "pickaxe" from mapping to a
            // locale-specific form like a dotted capital I.
            category = ToolCategory.valueOf(categoryArg.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Unknown category '" + categoryArg
                + "'. Use PICKAXE, SHOVEL, or AXE."));
            return 0;
        }

        ServerLevel level = src.getLevel();
        GolemJobManager mgr = GolemJobManager.forLevel(level);
        GolemJob job = mgr.get(jobUuid);
        if (job == null) {
            src.sendFailure(Component.literal("No job with UUID " + jobUuid + " in this world."));
            return 0;
        }

        if (job.getWorkerUuids().isEmpty()) {
            src.sendFailure(Component.literal("Job " + jobUuid + " has no attached workers yet"
                + " (use attach-worker first)."));
            return 0;
        }

        // Apply to the first worker in the job's roster.
        UUID workerUuid = job.getWorkerUuids().iterator().next();

        // The switch expression must be exhaustive, so PICKAXE, SHOVEL and AXE are the only
        // ToolCategory constants.
        ItemStack diamondTool = switch (category) {
            case PICKAXE -> new ItemStack(Items.DIAMOND_PICKAXE);
            case SHOVEL  -> new ItemStack(Items.DIAMOND_SHOVEL);
            case AXE     -> new ItemStack(Items.DIAMOND_AXE);
        };

        // Force-reseed the slot unconditionally.
        GolemJob.ToolSlots existing = job.getWorkerTools()
            .getOrDefault(workerUuid, GolemJob.ToolSlots.empty());
        // Only the chosen slot is replaced. The other two keep what was stored, or empty stacks
        // when the worker had no entry.
        GolemJob.ToolSlots updated = switch (category) {
            case PICKAXE -> new GolemJob.ToolSlots(diamondTool, existing.shovel(), existing.axe());
            case SHOVEL  -> new GolemJob.ToolSlots(existing.pickaxe(), diamondTool, existing.axe());
            case AXE     -> new GolemJob.ToolSlots(existing.pickaxe(), existing.shovel(), diamondTool);
        };

        job.getWorkerTools().put(workerUuid, updated);
        mgr.setDirty();

        final String toolName = diamondTool.getDisplayName().getString();
        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Gave " + toolName + " to worker " + workerUuid
            + " of job " + jobUuid + "."
        ), false);
        MiningGolemMod.LOGGER.info("[MiningGolem] debug give-tools: {} → worker {} in job {}",
            category.name(), workerUuid, jobUuid);
        return 1;
    }

    /** /mininggolem debug try-auto-start <cx> <cy> <cz> — headless Trade Roller auto-start test. */
    private static int execTryAutoStart(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int cx = IntegerArgumentType.getInteger(ctx, "cx");
        int cy = IntegerArgumentType.getInteger(ctx, "cy");
        int cz = IntegerArgumentType.getInteger(ctx, "cz");
        BlockPos chestPos = new BlockPos(cx, cy, cz);
        ServerLevel level = src.getLevel();
        boolean ok = TradeRollerAutoStarter.tryAutoStartHeadless(
            level, chestPos, src.getTextName());
        // Returns 1 on success and 0 when auto-start was declined.
        if (ok) {
            src.sendSuccess(() -> Component.literal(
                "[MiningGolem] Auto-started TR job from chest (" + cx + "," + cy + "," + cz + ")"), false);
        } else {
            src.sendFailure(Component.literal(
                "[MiningGolem] Auto-start declined for chest (" + cx + "," + cy + "," + cz
                + ") — no wishlist papers, no unlocked lecterns nearby, or chest already linked"));
        }
        return ok ? 1 : 0;
    }

    /** /mininggolem debug try-replenish <jobUuid> — headless tool replenish test. */
    private static int execTryReplenish(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String jobUuidArg = StringArgumentType.getString(ctx, "jobUuid");
        UUID jobUuid;
        try {
            jobUuid = UUID.fromString(jobUuidArg);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Invalid UUID: " + jobUuidArg));
            return 0;
        }
        ServerLevel level = src.getLevel();
        // The reported delta is whatever the replenisher returns. The command itself always
        // succeeds.
        int delta = ToolReplenisher.tryReplenishHeadless(level, jobUuid);
        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Replenish pass complete — tool stock delta: " + delta), false);
        return 1;
    }

    /** /mininggolem debug try-auto-start-sell <cx> <cy> <cz> — Sell auto-start headless test. */
    private static int execTryAutoStartSell(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int cx = IntegerArgumentType.getInteger(ctx, "cx");
        int cy = IntegerArgumentType.getInteger(ctx, "cy");
        int cz = IntegerArgumentType.getInteger(ctx, "cz");
        BlockPos chestPos = new BlockPos(cx, cy, cz);
        ServerLevel level = src.getLevel();
        boolean ok = SellAutoStarter.tryAutoStartHeadless(level, chestPos, src.getTextName());
        if (ok) {
            src.sendSuccess(() -> Component.literal(
                "[MiningGolem] Auto-started Sell job from chest (" + cx + "," + cy + "," + cz + ")"), false);
        } else {
            src.sendFailure(Component.literal(
                "[MiningGolem] Sell auto-start declined for chest (" + cx + "," + cy + "," + cz
                + ") — no workstation with matching buy offer in range, or chest already linked"));
        }
        return ok ? 1 : 0;
    }

    /** /mininggolem debug add-lectern <jobUuid> <lx> <ly> <lz> — links a lectern to a job. */
    private static int execAddLectern(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String jobUuidArg = StringArgumentType.getString(ctx, "jobUuid");
        int lx = IntegerArgumentType.getInteger(ctx, "lx");
        int ly = IntegerArgumentType.getInteger(ctx, "ly");
        int lz = IntegerArgumentType.getInteger(ctx, "lz");

        UUID jobUuid;
        try {
            jobUuid = UUID.fromString(jobUuidArg);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Invalid UUID: " + jobUuidArg));
            return 0;
        }

        ServerLevel level = src.getLevel();
        GolemJobManager mgr = GolemJobManager.forLevel(level);
        GolemJob job = mgr.get(jobUuid);
        if (job == null) {
            src.sendFailure(Component.literal("No job with UUID " + jobUuid + " in this world."));
            return 0;
        }

        BlockPos lecternPos = new BlockPos(lx, ly, lz);
        // A lectern that is already linked is rejected, so the marker list holds no duplicates.
        if (job.getMarkerPositions().contains(lecternPos)) {
            src.sendFailure(Component.literal(
                "Lectern (" + lx + "," + ly + "," + lz + ") already in job " + jobUuid));
            return 0;
        }

        job.getMarkerPositions().add(lecternPos);
        // Re-adding a lectern clears its exhausted mark so it can be used again.
        job.getExhaustedLecterns().remove(lecternPos); // clear the exhausted mark on re-add
        mgr.setDirty();

        int total = job.getMarkerPositions().size();
        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Linked lectern (" + lx + "," + ly + "," + lz + ") to job " + jobUuid
            + " (now " + total + " lectern(s))"), false);
        MiningGolemMod.LOGGER.info("[MiningGolem] debug add-lectern: lectern=({},{},{}) → job {} (total {})",
            lx, ly, lz, jobUuid, total);
        return 1;
    }

    /**
     * /mininggolem debug add-chest <jobUuid> <chestX> <chestY> <chestZ>
     *
     * Appends the specified coords to job.getChestPositions(). Multiple chests are supported.
     */
    private static int execAddChest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String jobUuidArg = StringArgumentType.getString(ctx, "jobUuid");
        int cx = IntegerArgumentType.getInteger(ctx, "chestX");
        int cy = IntegerArgumentType.getInteger(ctx, "chestY");
        int cz = IntegerArgumentType.getInteger(ctx, "chestZ");

        UUID jobUuid;
        try {
            jobUuid = UUID.fromString(jobUuidArg);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Invalid UUID: " + jobUuidArg));
            return 0;
        }

        ServerLevel level = src.getLevel();
        GolemJobManager mgr = GolemJobManager.forLevel(level);
        GolemJob job = mgr.get(jobUuid);
        if (job == null) {
            src.sendFailure(Component.literal("No job with UUID " + jobUuid + " in this world."));
            return 0;
        }

        BlockPos chestPos = new BlockPos(cx, cy, cz);
        // A chest that is already linked is rejected, so the same position is never counted twice.
        if (job.getChestPositions().contains(chestPos)) {
            src.sendFailure(Component.literal(
                "Chest (" + cx + "," + cy + "," + cz + ") already linked to job " + jobUuid));
            return 0;
        }

        job.getChestPositions().add(chestPos);
        // keep the manager's chest → job index in sync.
        mgr.linkChest(jobUuid, chestPos);
        mgr.setDirty();

        int total = job.getChestPositions().size();
        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Linked chest (" + cx + "," + cy + "," + cz + ") to job " + jobUuid
            + " (now " + total + " chest(s))"), false);
        MiningGolemMod.LOGGER.info("[MiningGolem] debug add-chest: chest=({},{},{}) → job {} (total {})",
            cx, cy, cz, jobUuid, total);
        return 1;
    }

    // ----------------------------------------------------------------
    //  Utility helpers
    // ----------------------------------------------------------------

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        // Example: "iRON" becomes "Iron". Null and empty input are returned unchanged.
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Returns a new ToolSlots with the given slot emptied. */
    private static GolemJob.ToolSlots clearSlot(GolemJob.ToolSlots slots, ToolCategory cat) {
        // Empties only the given slot and returns a new ToolSlots, leaving the passed one
        // unchanged.
        return switch (cat) {
            case PICKAXE -> new GolemJob.ToolSlots(ItemStack.EMPTY, slots.shovel(), slots.axe());
            case SHOVEL  -> new GolemJob.ToolSlots(slots.pickaxe(), ItemStack.EMPTY, slots.axe());
            case AXE     -> new GolemJob.ToolSlots(slots.pickaxe(), slots.shovel(), ItemStack.EMPTY);
        };
    }

    /** Finds the nearest CopperGolem within maxDistance of pos in the level. */
    private static CopperGolem findNearestCopperGolem(ServerLevel level, Vec3 pos, double maxDistance) {
        // The box query is a cube, so its corners reach about 1.73 × maxDistance. The distance
        // test below trims the result to a sphere.
        List<CopperGolem> nearby = level.getEntitiesOfClass(
            CopperGolem.class,
            new AABB(pos.x - maxDistance, pos.y - maxDistance, pos.z - maxDistance,
                     pos.x + maxDistance, pos.y + maxDistance, pos.z + maxDistance),
            Entity::isAlive
        );
        CopperGolem best = null;
        double bestDist = Double.MAX_VALUE;
        for (CopperGolem golem : nearby) {
            double dist = golem.position().distanceTo(pos);
            if (dist <= maxDistance && dist < bestDist) {
                bestDist = dist;
                best = golem;
            }
        }
        return best;
    }

    /**
     * Returns the Copper Golem the player is looking at within maxRange blocks.
     * Finds copper golems near the player, then checks which one the
     * player's eye-ray intersects with.
     */
    private static CopperGolem findLookedAtCopperGolem(Player player,
                                                        ServerLevel level, double maxRange) {
        Vec3 eyePos = player.getEyePosition(1.0f);
        Vec3 viewVec = player.getViewVector(1.0f);
        List<CopperGolem> nearby = level.getEntitiesOfClass(
            CopperGolem.class,
            player.getBoundingBox().inflate(maxRange + 1.0),
            Entity::isAlive
        );
        CopperGolem best = null;
        double bestDist = Double.MAX_VALUE;
        for (CopperGolem golem : nearby) {
            // Check if the golem's AABB intersects the player's view ray within maxRange.
            Vec3 toGolem = golem.position()
                .add(0, golem.getBbHeight() / 2.0, 0).subtract(eyePos);
            double dot = toGolem.dot(viewVec);
            // Golems behind the player, with a negative dot product against the view vector, are
            // skipped.
            if (dot < 0) continue;
            double dist = toGolem.length();
            if (dist > maxRange) continue;
            // Simple: golem is "looked at" if its bounding box intersects the aim line.
            AABB inflated = golem.getBoundingBox().inflate(0.3);
            if (inflated.clip(eyePos, eyePos.add(viewVec.scale(maxRange))).isPresent()) {
                if (dist < bestDist) {
                    bestDist = dist;
                    best = golem;
                }
            }
        }
        return best;
    }

    /**
     * /mininggolem debug profile — shows avg and max of the rolling 200-tick
     * tick-duration buffer.
     */
    private static int execProfile(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        long sum = 0, max = 0;
        int valid = 0;
        for (long d : TICK_DURATIONS) {
            // Zero entries are slots not yet written. Until 200 job-ticks have run, the average
            // covers only the filled ones.
            if (d == 0) continue;
            sum += d;
            if (d > max) max = d;
            valid++;
        }
        // Example: 100 filled slots summing to 50,000,000 ns give an average of 0.5 ms.
        double avgMs = valid > 0 ? (sum / 1e6) / valid : 0;
        double maxMs = max / 1e6;
        final int validFinal = valid;
        src.sendSuccess(() -> Component.literal(
            String.format("Last %d ticks: avg %.2f ms, max %.2f ms", validFinal, avgMs, maxMs)), false);
        return 1;
    }

    /**
     * /mininggolem debug give-program <example>
     *
     * Gives the issuing player a written book (title "Program") containing one of 4 example programs.
     * The program text is stored as a single page.
     *
     * Usage: /mininggolem debug give-program tunnel
     *        /mininggolem debug give-program stripminer
     *        /mininggolem debug give-program lighthouse
     *        /mininggolem debug give-program sentinel
     */
    private static int execGiveProgram(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String example = StringArgumentType.getString(ctx, "example").toLowerCase();

        String body = switch (example) {
            case "tunnel" -> """
                # Simple 8-block tunnel + return loop
                label start
                say "tunnel start"
                mine forward 8
                turn around
                go forward 8
                turn around
                deposit
                wait 1s
                goto start
                """;
            // Several spellings map to the same strip-miner program.
            case "stripminer", "strip", "strip-miner" -> """
                # 16-branch strip miner (256 blocks per pass)
                label start
                say "strip mine start"
                repeat 16:
                  mine forward 32
                  turn right
                  mine forward 2
                  turn right
                  mine forward 32
                  turn left
                  mine forward 2
                  turn left
                end
                light
                deposit
                wait 5s
                goto start
                """;
            case "lighthouse" -> """
                # Place a 16-block stone tower with torches on top
                repeat 16:
                  place stone up
                end
                light
                say "lighthouse done"
                """;
            case "sentinel" -> """
                # Reactive sentinel — mines stone forward, grabs ore veins,
                # deposits when full, sleeps when dark, loops forever.
                label start
                mine forward 1
                when sees_ore:
                  mine forward 4
                  say "ore!"
                end
                when inventory_full:
                  deposit
                  wait 5s
                end
                when dark:
                  rest
                end
                goto start
                """;
            default -> null;
        };

        if (body == null) {
            src.sendFailure(Component.literal(
                "Unknown example. Try: tunnel, stripminer, lighthouse, sentinel"));
            return 0;
        }

        // Build a written book with the program as its single page; drop it if the inventory is full.
        if (src.getEntity() instanceof ServerPlayer sp) {
            ItemStack book =
                new ItemStack(Items.WRITTEN_BOOK);
            WrittenBookContent content =
                new WrittenBookContent(
                    Filterable.passThrough("Program"),
                    "Mining Golem",
                    0,
                    List.of(Filterable.passThrough(
                        Component.literal(body))),
                    true
                );
            book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
            // A full inventory makes add return false. The book is then dropped at the player
            // instead.
            if (!sp.getInventory().add(book)) {
                sp.drop(book, false);
            }
            src.sendSuccess(() -> Component.literal(
                "Gave example program: " + example + " (drop in a chest next to a lectern to run)"),
                false);
            return 1;
        } else {
            src.sendFailure(Component.literal("Run as a player."));
            return 0;
        }
    }

    /**
     * /mininggolem debug set-task <jobUuid> <taskTypeId>
     *
     * Changes job.taskType; workers dispatch to the new TaskStrategy on their next tick.
     * equipHeadForTask() is called inline so workers wear the matching headgear immediately.
     *
     * Usage: /mininggolem debug set-task <jobUuid> <taskTypeId>
     */
    private static int execSetTask(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String jobUuidArg = StringArgumentType.getString(ctx, "jobUuid");
        String taskTypeId = StringArgumentType.getString(ctx, "taskTypeId");

        UUID jobUuid;
        try {
            jobUuid = UUID.fromString(jobUuidArg);
        } catch (IllegalArgumentException e) {
            src.sendFailure(Component.literal("Invalid UUID: " + jobUuidArg));
            return 0;
        }

        ServerLevel level = src.getLevel();
        GolemJob job = GolemJobManager.forLevel(level).get(jobUuid);
        if (job == null) {
            src.sendFailure(Component.literal("No job with UUID " + jobUuid + " in this world."));
            return 0;
        }

        String previousType = job.getTaskType();
        // The id is stored as given. The new strategy is used from each worker's next tick.
        job.setTaskType(taskTypeId);
        GolemJobManager.forLevel(level).setDirty();

        // Re-equip worker heads for the new task type.
        for (UUID workerUuid : job.getWorkerUuids()) {
            Entity e = level.getEntity(workerUuid);
            // Only loaded workers that are Mobs get new headgear now. Others keep their old head
            // item.
            if (e instanceof Mob mob) {
                WorkerSpawner.equipHeadForTask(mob, taskTypeId);
            }
        }

        src.sendSuccess(() -> Component.literal(
            "[MiningGolem] Job " + jobUuid + " task type changed: " + previousType + " → " + taskTypeId), false);
        MiningGolemMod.LOGGER.info("[MiningGolem] debug set-task: job={} {} → {}", jobUuid, previousType, taskTypeId);
        return 1;
    }

}
