package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.util.WorldTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.AABB;

/**
 * Sell to Villager.
 *
 * <p>Uses the villager's {@code MerchantOffers} directly — no merchant menu.
 *
 * <h3>Behavior</h3>
 * <ul>
 *   <li><b>Search</b> — finds villagers within
 *       {@link Config#sellWorkstationSearchRadius()} blocks of a marked
 *       workstation position whose job site is that workstation.</li>
 *   <li><b>Claiming</b> — a qualifying villager is claimed for this worker.
 *       Claims older than {@link Config#generalClaimTtlTicks()} whose worker
 *       is gone or dead are released.</li>
 *   <li><b>Walking</b> — if the worker is more than 3 blocks away, it calls
 *       {@link Mob#getNavigation()}{@code .moveTo(villager, 0.55)} and
 *       waits until in range.</li>
 *   <li><b>Trading</b> — iterates every {@link MerchantOffer} in the
 *       villager's offer list. The first one whose <em>result</em> is an
 *       emerald AND whose cost is available in a linked chest executes:
 *       <ol>
 *         <li>Items consumed via {@link ChestRouter#consume}</li>
 *         <li>Reward deposited, hoppers first, via
 *             {@link ChestRouter#depositWithHopperPriority}</li>
 *         <li>{@code Villager.notifyTrade} called for the offer</li>
 *         <li>Particles + sound: {@code HAPPY_VILLAGER} burst +
 *             {@code VILLAGER_YES}</li>
 *       </ol></li>
 *   <li><b>Locked state</b> — if all emerald offers are out of stock,
 *       the worker reports "waiting for restock".</li>
 * </ul>
 */
public final class SellStrategy implements TaskStrategy {

    public static final String ID = "sell";

    /** Per-worker claim locks keyed by worker UUID → villager UUID. */
    private static final Map<UUID, UUID> WORKER_CLAIM =
            new HashMap<>();
    /** Reverse map: villager UUID → worker UUID. */
    private static final Map<UUID, UUID> VILLAGER_CLAIMED_BY =
            new HashMap<>();
    /** Tick stamp of when a worker's claim was taken. */
    private static final Map<UUID, Long> CLAIM_TAKEN_AT =
            new HashMap<>();
    /** Cooldown tracker: worker UUID → game tick of last attempt. */
    private static final Map<UUID, Long> LAST_ATTEMPT =
            new HashMap<>();
    /** Last-run TTL sweep game-tick per job (throttle the sweep scan). */
    private static final Map<UUID, Long> LAST_TTL_SWEEP =
            new HashMap<>();

    @Override public String taskTypeId() { return ID; }

    @Override
    public String displayLabel(GolemJob job) { return "Sell"; }

    @Override
    public int pendingActions(GolemJob job, ServerLevel level) {
        // Reports the number of villagers able to buy, not the number of trades. Paused jobs and
        // out-of-hours time report 0.
        if (job.isPaused()) return 0;
        if (!WorldTime.isVillagerWorkHours(level)) return 0;
        // Count the villagers at marked workstations that have at least one
        // in-stock emerald offer (not total trades across all offers).
        int count = 0;
        // A marker with no matching villager adds nothing.
        for (BlockPos wsPos : job.getMarkerPositions()) {
            Villager v = findVillagerAtWorkstation(level, wsPos);
            if (v != null && !v.isBaby() && v.isAlive()) {
                MerchantOffers offers = v.getOffers();
                if (offers == null) continue;
                for (MerchantOffer o : offers) {
                    if (!o.isOutOfStock()
                            && o.getResult().is(Items.EMERALD)) {
                        count++;
                        break; // only count villager once
                    }
                }
            }
        }
        return count;
    }

    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        // Release all claims held by this job's workers.
        for (UUID workerUuid : new ArrayList<>(job.getWorkerUuids())) {
            releaseWorkerClaim(workerUuid);
        }
        LAST_TTL_SWEEP.remove(job.getUuid());
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job,
                        ServerLevel level, List<Container> chests,
                        CursorQueue queue) {
        // Returning here also skips the claim sweep, so jobs without chests never run it.
        if (chests.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No chest");
            job.setStatusText("No linked chest");
            return;
        }

        long now = level.getGameTime();

        // ── Claim TTL sweep — release timed-out claims of absent workers ──
        // Runs at most every 20 ticks per job to keep it cheap.
        Long lastSweep = LAST_TTL_SWEEP.get(job.getUuid());
        // Throttled per job, but CLAIM_TAKEN_AT is shared by all jobs, so one job's sweep can
        // release another job's stale claims. A sweep at tick 100 allows the next one at tick 120.
        if (lastSweep == null || now - lastSweep >= 20) {
            LAST_TTL_SWEEP.put(job.getUuid(), now);
            int ttl = Config.generalClaimTtlTicks();
            // Scan every held claim for stale ones.
            for (UUID claimOwner : new ArrayList<>(CLAIM_TAKEN_AT.keySet())) {
                // If the entry was removed earlier in this scan, the default gives age 0, which is
                // below any positive TTL.
                long claimAge = now - CLAIM_TAKEN_AT.getOrDefault(claimOwner, now);
                if (claimAge >= ttl) {
                    // Only this level is searched, so a worker in another dimension or an unloaded
                    // area counts as absent.
                    Entity ownerEntity = level.getEntity(claimOwner);
                    if (ownerEntity == null || !ownerEntity.isAlive()) {
                        // Worker is gone or dead — release its claim so the villager is re-acquirable.
                        releaseWorkerClaim(claimOwner);
                        MiningGolemMod.LOGGER.debug(
                                "[MiningGolem][Sell] Claim TTL expired for absent worker {} (age={} ticks)",
                                claimOwner, claimAge);
                    }
                    // If entity is alive, leave the claim.
                }
            }
        }

        // ── Day/night gate: pause trading when villagers are asleep ────────
        if (!WorldTime.isVillagerWorkHours(level)) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Asleep");
            job.setStatusText("Asleep");
            // Also release any held claim so other workers can trade
            // when villagers wake — avoids waiting for TTL expiration.
            releaseWorkerClaim(workerUuid);
            return;
        }

        // ── Cooldown guard — one attempt per trade cooldown window ─────────
        Long last = LAST_ATTEMPT.get(workerUuid);
        // The stamp is written before any outcome is known. Failed trades, walking and missing
        // workstations all wait a full cooldown window.
        if (last != null
                && now - last < Config.sellTradeCooldownTicks()) {
            return;
        }
        LAST_ATTEMPT.put(workerUuid, now);

        // ── Find or re-acquire a claimed villager ──────────────────────────
        List<BlockPos> workstationPositions = job.getMarkerPositions();
        if (workstationPositions.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No workstation");
            job.setStatusText("No workstation selected");
            return;
        }

        UUID claimedVillagerUuid = WORKER_CLAIM.get(workerUuid);
        if (claimedVillagerUuid != null) {
            // Searched at twice the normal radius, so a claimed villager can wander further than a
            // new one can be found.
            Villager v = findVillagerByUuid(level, claimedVillagerUuid, workstationPositions);
            if (v == null || !v.isAlive() || v.isBaby()) {
                // Villager vanished, died, or left the workstation area.
                releaseWorkerClaim(workerUuid);
                claimedVillagerUuid = null;
            } else {
                // Already claimed — try to trade.
                boolean traded = tryTradeWithVillager(worker, workerUuid, v,
                        job, level, chests, now);
                // Both outcomes return while the villager is valid. A trade refused for want of
                // room keeps the claim and is retried after the next cooldown; a villager with no
                // payable offer has had its claim released, so the next attempt searches again.
                if (traded) return;
                return;
            }
        }

        // ── No valid claim — search for an unclaimed villager ──────────────
        for (BlockPos wsPos : workstationPositions) {
            Villager v = findVillagerAtWorkstation(level, wsPos);
            if (v == null || v.isBaby() || !v.isAlive()) continue;
            UUID vid = v.getUUID();

            // Check if already claimed by another worker (not this one).
            if (VILLAGER_CLAIMED_BY.containsKey(vid)
                    && !workerUuid.equals(VILLAGER_CLAIMED_BY.get(vid))) {
                continue;
            }

            // Claim it.
            WORKER_CLAIM.put(workerUuid, vid);
            VILLAGER_CLAIMED_BY.put(vid, workerUuid);
            CLAIM_TAKEN_AT.put(workerUuid, now);
            boolean traded = tryTradeWithVillager(worker, workerUuid, v,
                    job, level, chests, now);
            if (traded) return;
            // Trade failed — release and keep looking.
            releaseWorkerClaim(workerUuid);
        }

        // No sellable villager found — report locked or no-match state.
        boolean allLocked = areAllTradesLocked(level, workstationPositions);
        if (allLocked) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Locked");
            job.setStatusText("Locked — waiting for restock");
        } else {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No match");
            job.setStatusText("No sellable items in chest");
        }
    }

    /**
     * Attempt a trade with the given villager. Walks to the villager if
     * out of range; performs the trade if in range and a matching offer
     * exists.
     *
     * @return true if a trade was executed OR the worker is walking
     *         toward the villager; false if no trade could be made.
     */
    private static boolean tryTradeWithVillager(Entity worker, UUID workerUuid,
                                                   Villager v, GolemJob job,
                                                   ServerLevel level,
                                                   List<Container> chests,
                                                   long now) {
        // ── Walk to villager if out of range ───────────────────────────
        if (worker instanceof Mob mob
                && !mob.isNoAi()) {
            // Compared against squared distance, so 9.0 means 3 blocks. Workers that are not Mobs,
            // or that have NoAI, skip this check and trade from any distance.
            double tradeRangeSq = 9.0; // 3 block radius
            if (worker.distanceToSqr(v) > tradeRangeSq) {
                mob.getNavigation().moveTo(v, 0.55);
                MiningTicker.LAST_THOUGHT.put(workerUuid, "To villager");
                job.setStatusText("Walking to villager…");
                // Walking counts as success, so the caller keeps the claim.
                return true; // claim is fine, just walking
            }
        }

        // ── In range — find a matching offer and execute ───────────────
        MerchantOffers offers = v.getOffers();
        if (offers == null || offers.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No offers");
            job.setStatusText("Villager has no offers");
            releaseWorkerClaim(workerUuid);
            return false;
        }

        for (int oi = 0; oi < offers.size(); oi++) {
            MerchantOffer offer = offers.get(oi);
            if (offer.isOutOfStock()) continue;

            ItemStack result = offer.getResult();
            if (!result.is(Items.EMERALD)) continue;

            // Try to satisfy the cost.
            ItemStack costA = offer.getCostA();
            // Only offers that sell items for emeralds are used. Offers that cost emeralds, or
            // have no first cost, are skipped.
            if (costA.isEmpty() || costA.is(Items.EMERALD)) continue;
            // Items are taken out of the chests before the offer is checked. Every later rejection
            // deposits them back.
            if (!ChestRouter.consume(chests, costA.getItem(),
                    costA.getCount())) {
                continue; // missing cost A
            }

            // Try cost B if present (vanilla trades can have a second cost).
            ItemStack costB = offer.getCostB();
            // An emerald second cost is treated as absent and is not taken from the chests.
            boolean hasCostB = !costB.isEmpty() && !costB.is(Items.EMERALD);
            if (hasCostB) {
                if (!ChestRouter.consume(chests, costB.getItem(),
                        costB.getCount())) {
                    // Cost B missing — refund cost A to not lose the item.
                    ChestRouter.deposit(List.of(costA.copy()), chests);
                    continue;
                }
            }

            // ── Execute the trade ──────────────────────────────────────
            // Let the offer validate and take copies of the consumed costs.
            ItemStack testA = costA.copy();
            ItemStack testB = costB.copy();
            if (!offer.take(testA, testB)) {
                // Offer rejected the items — return them.
                ChestRouter.deposit(List.of(costA.copy()), chests);
                if (hasCostB) ChestRouter.deposit(List.of(costB.copy()), chests);
                continue;
            }

            // ── Check emerald output space before depositing ──────────
            // If there is no room for the reward, refund the consumed
            // costs and refuse the trade.
            ItemStack reward = offer.assemble();
            // The space check uses a copy, so the real reward is still whole for the deposit
            // below.
            List<Container> hoppersForSell = ChestRouter.resolveHoppers(level, job);
            ChestRouter.DepositResult sellCheck = ChestRouter.checkDepositWithHopperPriority(
                    List.of(reward.copy()), hoppersForSell, chests);
            // Both full states refund the costs and return false. A fresh claim is then released,
            // while an existing claim is kept and retried.
            if (sellCheck == ChestRouter.DepositResult.HOPPERS_FULL) {
                // Refund both costs — no room for the emerald.
                ChestRouter.deposit(List.of(costA.copy()), chests);
                if (hasCostB) ChestRouter.deposit(List.of(costB.copy()), chests);
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
                job.setStatusText("⏸ Hoppers full — waiting for space");
                return false;
            }
            if (sellCheck == ChestRouter.DepositResult.CHESTS_FULL) {
                ChestRouter.deposit(List.of(costA.copy()), chests);
                if (hasCostB) ChestRouter.deposit(List.of(costB.copy()), chests);
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Chest full");
                job.setStatusText("⏸ Chest full — empty emeralds to resume");
                return false;
            }

            // Deposit the emerald reward — space is confirmed above.
            ChestRouter.depositWithHopperPriority(List.of(reward), hoppersForSell, chests);

            // Let the villager record the trade on the live offer.
            v.notifyTrade(offer);

            // Particles + sound.
            level.playSound(null, v.blockPosition(),
                    SoundEvents.VILLAGER_YES,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
            // Six particles at about head height (+1.6), spread 0.3 on each axis.
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    v.getX(), v.getY() + 1.6, v.getZ(),
                    6, 0.3, 0.3, 0.3, 0.02);

            // Keeps the text after the last dot of the description id, for example
            // "item.minecraft.wheat" becomes "wheat".
            String itemName = costA.getItem().getDescriptionId()
                    .replaceFirst(".*\\.", "");
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Sold " + itemName);
            // The status line names only the first cost, even when a second cost was also paid.
            job.setStatusText("Sold " + costA.getCount() + "×"
                    + itemName + " → " + reward.getCount() + "E");
            MiningGolemMod.LOGGER.info(
                    "[MiningGolem][Sell] Sold {}×{} for {}E from villager {}",
                    costA.getCount(), costA.getItem().getDescriptionId(),
                    reward.getCount(), v.getUUID());
            return true;
        }

        // Loop completed — no matching offer.
        // If every emerald offer is out of stock, report the locked state.
        boolean locked = allOffersOutOfStock(offers);
        // Only the locked state is written here. Otherwise the status set earlier this tick stays.
        if (locked) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Locked");
            job.setStatusText("Locked — waiting for restock");
        }
        // Nothing here can be paid, so the claim is released for the other marked villagers.
        releaseWorkerClaim(workerUuid);
        return false;
    }

    /**
     * Search for a villager within {@code sellWorkstationSearchRadius}
     * whose JOB_SITE memory matches the given workstation position.
     * Returns the first adult alive villager found, or null.
     */
    private static Villager findVillagerAtWorkstation(ServerLevel level,
                                                        BlockPos wsPos) {
        // The block's box is grown by the radius on every side. A radius of 5 gives an 11×11×11
        // search volume.
        AABB searchBox = new AABB(wsPos).inflate(
                Config.sellWorkstationSearchRadius());
        List<Villager> nearby = level.getEntitiesOfClass(
                Villager.class, searchBox,
                v -> !v.isBaby() && v.isAlive());
        for (Villager v : nearby) {
            Optional<GlobalPos> site = v.getBrain().getMemory(
                    MemoryModuleType.JOB_SITE);
            // The dimension is compared as well, so the same coordinates in another dimension
            // don't match.
            if (site.isPresent()
                    && site.get().dimension().equals(level.dimension())
                    && site.get().pos().equals(wsPos)) {
                // The first match wins, in the order getEntitiesOfClass returns them.
                return v;
            }
        }
        return null;
    }

    /**
     * Find a villager by UUID near any of the workstation positions.
     * Used when re-acquiring a claim.
     */
    private static Villager findVillagerByUuid(ServerLevel level,
                                                 UUID villagerUuid,
                                                 List<BlockPos> workstationPositions) {
        for (BlockPos wsPos : workstationPositions) {
            AABB searchBox = new AABB(wsPos).inflate(
                    Config.sellWorkstationSearchRadius() * 2);
            List<Villager> nearby = level.getEntitiesOfClass(
                    Villager.class, searchBox,
                    v -> v.getUUID().equals(villagerUuid));
            // Alive and baby are not filtered here; the caller checks both.
            if (!nearby.isEmpty()) return nearby.get(0);
        }
        return null;
    }

    /** Release a worker's claim and clear the reverse-map entry. */
    private static void releaseWorkerClaim(UUID workerUuid) {
        // Both maps and the timestamp are cleared together so the forward and reverse claims never
        // disagree.
        UUID villagerUuid = WORKER_CLAIM.remove(workerUuid);
        if (villagerUuid != null) {
            VILLAGER_CLAIMED_BY.remove(villagerUuid);
        }
        CLAIM_TAKEN_AT.remove(workerUuid);
    }

    private static boolean allOffersOutOfStock(MerchantOffers offers) {
        // A villager without offers counts as locked.
        if (offers == null) return true;
        for (int i = 0; i < offers.size(); i++) {
            if (!offers.get(i).isOutOfStock()
                    && offers.get(i).getResult().is(Items.EMERALD)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether all emerald trades of every villager at the marked
     * workstations are out of stock.
     */
    private static boolean areAllTradesLocked(ServerLevel level,
                                               List<BlockPos> workstationPositions) {
        for (BlockPos wsPos : workstationPositions) {
            Villager v = findVillagerAtWorkstation(level, wsPos);
            // Workstations with no villager don't prevent the locked state. An empty marker list
            // also yields true.
            if (v == null) continue; // no villager at this workstation
            MerchantOffers offers = v.getOffers();
            if (!allOffersOutOfStock(offers)) return false;
        }
        return true;
    }

    // ── Workstation block set ──────────────────────────────────────────────

    /** Block IDs that qualify as marked workstations. */
    public static final Set<String> WORKSTATION_BLOCK_IDS = new HashSet<>(Arrays.asList(
            "minecraft:smoker",
            "minecraft:blast_furnace",
            "minecraft:cartography_table",
            "minecraft:fletching_table",
            "minecraft:grindstone",
            "minecraft:loom",
            "minecraft:brewing_stand",
            "minecraft:smithing_table",
            "minecraft:stonecutter",
            "minecraft:cauldron"
    ));

    public static boolean isWorkstationBlock(ServerLevel level, BlockPos pos) {
        String id = BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(pos).getBlock()).toString();
        // Matches on the registry id string, for example "minecraft:loom". A block outside the set
        // is rejected even if villagers use it.
        return WORKSTATION_BLOCK_IDS.contains(id);
    }
}
