package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Lava farm strategy.
 *
 * Chest positions  = source of empty buckets / lava bucket deposit.
 * Marker positions = cauldrons polled at the configured interval.
 *
 * Poll/claim/harvest is local-per-job (Map<UUID, Long> LAST_POLL keyed by worker UUID).
 * Claim TTL reuses generalClaimTtlTicks; orphaned claims self-release.
 */
public final class LavaFarmStrategy implements TaskStrategy {

    public static final String ID = "lavafarm";

    /** Last game-tick at which each worker polled (per job, shared map keyed by worker UUID). */
    private static final Map<UUID, Long> LAST_POLL = new HashMap<>();

    /** Claims: cauldron BlockPos → worker UUID that claimed it (absent = unclaimed). */
    private static final Map<BlockPos, UUID> CAULDRON_CLAIMED_BY = new HashMap<>();

    /** Worker UUID → cauldron BlockPos they claimed. */
    private static final Map<UUID, BlockPos> WORKER_CLAIM = new HashMap<>();

    /** Claim timestamp per worker UUID (game-tick). Reuses generalClaimTtlTicks for sweep. */
    private static final Map<UUID, Long> CLAIM_TAKEN_AT = new HashMap<>();

    /** Per-job TTL sweep timer: last game-tick the TTL sweep ran. */
    private static final Map<UUID, Long> LAST_TTL_SWEEP = new HashMap<>();

    @Override
    public String taskTypeId() { return ID; }

    @Override
    public String displayLabel(GolemJob job) { return "Lava Farm"; }

    @Override
    public int pendingActions(GolemJob job, ServerLevel level) {
        if (job.isPaused()) return 0;
        int count = 0;
        for (BlockPos pos : job.getMarkerPositions()) {
            if (isCauldronFull(level, pos)) count++;
        }
        // At least 1 is reported whenever markers exist, so workers keep ticking to poll. Three
        // markers with none full still give 1; only a job with no markers gives 0.
        return Math.max(count, job.getMarkerPositions().isEmpty() ? 0 : 1);
    }

    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        // Releasing a claim does not change the worker list, but iterating over a copy keeps the
        // loop independent of it.
        for (UUID workerUuid : new ArrayList<>(job.getWorkerUuids())) {
            releaseWorkerClaim(workerUuid);
        }
        // Only this job's workers lose their poll timers.
        LAST_POLL.keySet().removeAll(job.getWorkerUuids());
        LAST_TTL_SWEEP.remove(job.getUuid());
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job,
                        ServerLevel level, List<Container> chests, CursorQueue queue) {
        if (chests.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No chest");
            job.setStatusText("No linked chest");
            return;
        }

        List<BlockPos> cauldrons = job.getMarkerPositions();
        if (cauldrons.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No cauldron");
            job.setStatusText("No cauldron selected");
            return;
        }

        long now = level.getGameTime();

        // Per-job stale-claim sweep — throttled to every 20 ticks.
        // Never release a claim whose worker entity is still alive.
        Long lastSweep = LAST_TTL_SWEEP.get(job.getUuid());
        // This is throttled per job, yet the sweep walks every claim in the shared map, including
        // other jobs' claims.
        if (lastSweep == null || now - lastSweep >= 20L) {
            LAST_TTL_SWEEP.put(job.getUuid(), now);
            int ttl = Config.generalClaimTtlTicks();
            for (UUID claimOwner : new ArrayList<>(CLAIM_TAKEN_AT.keySet())) {
                // A missing timestamp counts as age 0 and is never released here.
                long claimAge = now - CLAIM_TAKEN_AT.getOrDefault(claimOwner, now);
                if (claimAge >= ttl) {
                    Entity ownerEntity = level.getEntity(claimOwner);
                    // An old claim is kept while its owner is loaded in this level and alive. Only
                    // claims of absent or dead workers are freed.
                    if (ownerEntity != null && ownerEntity.isAlive()) continue;
                    releaseWorkerClaim(claimOwner);
                    MiningGolemMod.LOGGER.debug(
                        "[MiningGolem][LavaFarm] Claim TTL expired for absent worker {} (age={} ticks)",
                        claimOwner, claimAge);
                }
            }
        }

        // Per-worker poll interval
        Long lastPoll = LAST_POLL.get(workerUuid);
        // The first call polls at once. Later calls return early, so movement orders and harvest
        // attempts also happen only once per poll interval.
        if (lastPoll != null && now - lastPoll < Config.lavafarmPollIntervalTicks()) return;
        LAST_POLL.put(workerUuid, now);

        // Release stale claim if worker's cauldron is no longer full
        BlockPos claimedPos = WORKER_CLAIM.get(workerUuid);
        // The claim is dropped once the cauldron stops being a lava cauldron.
        if (claimedPos != null && !isCauldronFull(level, claimedPos)) {
            releaseWorkerClaim(workerUuid);
            claimedPos = null;
        }

        // Find next cauldron to claim, skipping cauldrons claimed by another worker.
        if (claimedPos == null) {
            // Markers are tried in list order. A worker takes the first full cauldron that is
            // unclaimed or already its own.
            for (BlockPos pos : cauldrons) {
                if (!isCauldronFull(level, pos)) continue;
                UUID holder = CAULDRON_CLAIMED_BY.get(pos);
                if (holder == null || holder.equals(workerUuid)) {
                    claimedPos = pos;
                    CAULDRON_CLAIMED_BY.put(pos, workerUuid);
                    WORKER_CLAIM.put(workerUuid, pos);
                    CLAIM_TAKEN_AT.put(workerUuid, now);
                    break;
                }
            }
        }

        if (claimedPos == null) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, ":)");
            job.setStatusText("Waiting for cauldron to fill");
            return;
        }

        harvestCauldron(worker, workerUuid, job, level, chests, claimedPos);
    }

    /**
     * Walks a Mob with AI to the cauldron first. Non-Mob workers and workers with no AI harvest
     * from any distance.
     */
    private void harvestCauldron(Entity worker, UUID workerUuid, GolemJob job,
                                  ServerLevel level, List<Container> chests, BlockPos cauldronPos) {
        // Physical movement: walk to cauldron if not close enough.
        if (worker instanceof Mob mob && !mob.isNoAi()) {
            // This is a squared distance measured to the block centre, so the range is 2 blocks.
            double scoopRangeSq = 4.0; // ~2 blocks
            double dx = cauldronPos.getX() + 0.5 - worker.getX();
            double dy = cauldronPos.getY() + 0.5 - worker.getY();
            double dz = cauldronPos.getZ() + 0.5 - worker.getZ();
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > scoopRangeSq) {
                // The target is the block's centre column at its base height, at speed 0.55.
                mob.getNavigation().moveTo(
                    cauldronPos.getX() + 0.5, cauldronPos.getY(), cauldronPos.getZ() + 0.5, 0.55);
                MiningTicker.LAST_THOUGHT.put(workerUuid, "To cauldron");
                job.setStatusText("Walking to cauldron…");
                return;
            }
        }

        // Hopper-priority check: before consuming the bucket, verify there's
        // downstream space *and* we can consume the bucket. Two-stage check so
        // we can distinguish "hopper backed up" from "no empty bucket".
        ItemStack lavaBucket = new ItemStack(Items.LAVA_BUCKET);
        List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
        ChestRouter.DepositResult spaceCheck = ChestRouter.checkDepositWithHopperPriority(
                List.of(lavaBucket), hoppers, chests);
        // The claim is released on every early exit so another worker can take the cauldron on its
        // next poll.
        if (spaceCheck == ChestRouter.DepositResult.HOPPERS_FULL) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
            job.setStatusText("⏸ Hoppers full — waiting for space");
            releaseWorkerClaim(workerUuid);
            return;
        }
        if (spaceCheck == ChestRouter.DepositResult.CHESTS_FULL) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Chest full");
            job.setStatusText("⏸ Chest full — empty lava buckets to resume");
            releaseWorkerClaim(workerUuid);
            return;
        }

        // The bucket is taken only after the space check passes, so a full destination never uses
        // up a bucket.
        if (!ChestRouter.consume(chests, Items.BUCKET, 1)) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No bucket");
            job.setStatusText("No empty bucket in chest");
            releaseWorkerClaim(workerUuid);
            return;
        }

        // If cauldron changed since poll, refund bucket and release
        if (!isCauldronFull(level, cauldronPos)) {
            // The cauldron can empty between the poll and the scoop; the used bucket is then put
            // back into the chests.
            ChestRouter.deposit(List.of(new ItemStack(Items.BUCKET)), chests);
            releaseWorkerClaim(workerUuid);
            MiningTicker.LAST_THOUGHT.put(workerUuid, ":)");
            job.setStatusText("Waiting for cauldron to fill");
            return;
        }

        // Set cauldron to empty
        level.setBlock(cauldronPos, Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);

        // Deposit lava bucket with hopper priority
        ChestRouter.depositWithHopperPriority(List.of(lavaBucket.copy()), hoppers, chests);
        releaseWorkerClaim(workerUuid);

        // The count is one per harvested bucket, stored in the job's blocks-mined counter.
        long total = job.getTotalBlocksMined() + 1;
        job.setTotalBlocksMined(total);
        job.setStatusText("Harvested " + total + " lava bucket(s)");
        MiningTicker.LAST_THOUGHT.put(workerUuid, "Harvested lava");

        // Particles — poof of lava drips above the harvested cauldron
        double bx = cauldronPos.getX() + 0.5;
        // Lava particles spawn one block up, on top of the cauldron.
        double by = cauldronPos.getY() + 1.0;
        double bz = cauldronPos.getZ() + 0.5;
        level.sendParticles(ParticleTypes.LAVA, bx, by, bz, 8, 0.3, 0.2, 0.3, 0.05);

        // Sound — bucket fill lava
        level.playSound(null, cauldronPos, SoundEvents.BUCKET_FILL_LAVA,
            SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    private static boolean isCauldronFull(ServerLevel level, BlockPos pos) {
        // Only a lava cauldron counts as full; any other block, including an empty cauldron, does
        // not.
        return level.getBlockState(pos).is(Blocks.LAVA_CAULDRON);
    }

    private static void releaseWorkerClaim(UUID workerUuid) {
        BlockPos claimed = WORKER_CLAIM.remove(workerUuid);
        // Both directions of the claim are cleared together so neither map keeps a stale entry.
        if (claimed != null) CAULDRON_CLAIMED_BY.remove(claimed);
        CLAIM_TAKEN_AT.remove(workerUuid);
    }

    /**
     * Returns true if the block at {@code pos} is any vanilla cauldron variant.
     */
    public static boolean isCauldronBlock(ServerLevel level, BlockPos pos) {
        // Only the four vanilla cauldron blocks match; any other block returns false.
        Block block = level.getBlockState(pos).getBlock();
        return block == Blocks.CAULDRON
            || block == Blocks.LAVA_CAULDRON
            || block == Blocks.WATER_CAULDRON
            || block == Blocks.POWDER_SNOW_CAULDRON;
    }
}
