package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.util.WorldTime;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Trade Roller.
 *
 * <p><b>How it works:</b>
 * <ol>
 *   <li>Loads a {@link TradeManifest} — a per-enchantment wishlist built by
 *       reading the paper items in the linked chests.</li>
 *   <li>Finds villagers near the worker, or the villagers at the job's marked lecterns.</li>
 *   <li>Inspects each villager's in-stock enchanted-book offers. If one matches the manifest,
 *       executes the trade — consuming emeralds from the linked chest and pushing the book back in.</li>
 *   <li>If not a match, starts a reroll cycle for the villager via the lectern:
 *       <ol>
 *         <li>Walks near the lectern</li>
 *         <li>Breaks and replaces the lectern, clearing the villager's offers</li>
 *         <li>Waits a few ticks</li>
 *         <li>Checks the villager's new offers; matches or loops again.</li>
 *       </ol>
 *   </li>
 *   <li>Bought books are deposited into a linked hopper or chest; the job completes once
 *       the wishlist is fulfilled.</li>
 * </ol>
 */
public final class TradeRollerStrategy implements TaskStrategy {

    public static final String ID = "traderoller";

    // ── No-villager auto-complete tracking ──
    // Tracks since when each job has had no available lectern.
    // In-memory only: resets on server restart.
    private static final Map<UUID, Long> NO_VILLAGER_SINCE = new HashMap<>();

    // ── Chest-full tracking ──
    // Jobs that hit "chest full" on a trade purchase. Cleared as soon as any trade succeeds.
    private static final Set<UUID> CHEST_FULL_JOBS = new HashSet<>();

    // ── Cooldown tracking ──
    private static final Map<UUID, Long> LAST_ATTEMPT = new HashMap<>();

    private enum RerollPhase { BROKE_WAIT, REPLACED_WAIT }

    private static final class RerollState {
        RerollPhase phase;
        long nextPhaseTick;
        int rollCount;
        BlockPos lecternPos;
        UUID claimingWorker;
        RerollState(RerollPhase p, long t, int r, BlockPos lp, UUID cw) {
            this.phase = p; this.nextPhaseTick = t; this.rollCount = r; this.lecternPos = lp; this.claimingWorker = cw;
        }
    }

    /**
     * An entry means a reroll cycle is in progress at that lectern. It is removed on a match, on a
     * blocked placement, when the villager is gone, or after a purchase in multi-lectern mode.
     */
    private static final Map<BlockPos, RerollState> REROLL = new HashMap<>();

    /** Lectern positions currently claimed by a Trade Roller worker. */
    private static final Map<BlockPos, UUID> LECTERN_CLAIMS = new HashMap<>();

    @Override public String taskTypeId() { return ID; }
    @Override public String displayLabel(GolemJob job) { return "Trade Roller"; }

    @Override
    public int pendingActions(GolemJob job, ServerLevel level) {
        // 1 means there is wishlist work. Villager availability and work hours are not considered.
        if (job.isPaused()) return 0;
        List<Container> chests = ChestRouter.resolveChests(level, job);
        if (chests.isEmpty()) return 0;
        TradeManifest.PaperScanSummary scan = TradeManifest.loadWithPaperPriority(level, chests);
        TradeManifest manifest = scan.manifest();
        return manifest != null && !manifest.entries().isEmpty() ? 1 : 0;
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job, ServerLevel level,
                        List<Container> chests, CursorQueue queue) {
        if (chests.isEmpty()) { job.setStatusText("No linked chest"); return; }

        // ── Job-complete check: stop immediately when all wishlist books are bought ──
        if (TradeManifest.allWishlistFulfilled(chests)) {
            announceJobComplete(level, job, "\u2728 Trade Roller wishlist complete \u2014 all books bought!");
            MiningTicker.completeJob(level, job);
            return;
        }

        long now = level.getGameTime();

        // ── Cooldown: don't hop offers too fast ──
        Long last = LAST_ATTEMPT.get(workerUuid);
        if (last != null && now - last < Config.traderollerTradeCooldownTicks()) return;
        // The timestamp is recorded before the sleep, light and manifest checks, so a tick that
        // bails out on any of them still waits a full cooldown. The cooldown is keyed by worker,
        // not by job.
        LAST_ATTEMPT.put(workerUuid, now);

        // ── Sleep window: don't trade or roll outside villager work hours ──
        if (!WorldTime.isVillagerWorkHours(level)) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Asleep");
            job.setStatusText("Asleep");
            return;
        }

        // Light check: trading hall should be reasonably lit.
        int lightHere = TorchPlanner.lightAt(level, worker.blockPosition());
        // The light level ranges from 0 to 15, measured at the worker's own block.
        if (lightHere < 8) {
            job.setStatusText("Too dark — light up the trading hall (light " + lightHere + "/15, need ≥ 8)");
            return;
        }

        // Load manifest (prefer fresh paper if dropped in chest).
        TradeManifest.PaperScanSummary scan = TradeManifest.loadWithPaperPriority(level, chests);
        TradeManifest manifest = scan.manifest();
        // Bad papers block all work even when the manifest has usable entries.
        if (scan.hasBadPapers()) {
            job.setStatusText("Bad order");
            return;
        }
        // A book whose every entry is bought completes the job as all-green papers do.
        if (manifest.allBought()) {
            announceJobComplete(level, job, "\u2728 Trade Roller wishlist complete \u2014 all books bought!");
            MiningTicker.completeJob(level, job);
            return;
        }
        if (manifest.isEmpty()) {
            job.setStatusText("Manifest empty (default is empty too?)");
            return;
        }

        // ── Multi-lectern mode: use explicit lectern list ──
        List<BlockPos> lecternList = job.getMarkerPositions();
        // Marker positions switch the job to multi-lectern mode, and the radius search around the
        // worker is not used.
        if (!lecternList.isEmpty()) {
            tickMultiLectern(worker, workerUuid, job, level, chests, manifest, now, lecternList);
            return;
        }

        // ── Single-lectern / auto-detect mode ──
        BlockPos wp = worker.blockPosition();
        AABB searchBox = new AABB(wp).inflate(Config.traderollerVillagerSearchRadius());
        List<Villager> villagers = level.getEntitiesOfClass(Villager.class, searchBox,
                v -> !v.isBaby() && v.isAlive());
        if (villagers.isEmpty()) { job.setStatusText("No villager in range"); return; }

        // 1) Continue any reroll cycle this worker owns at a nearby villager's lectern.
        for (Villager v : villagers) {
            BlockPos lecternPos = findAdjacentLectern(level, v);
            if (lecternPos != null && REROLL.containsKey(lecternPos)) {
                RerollState rs = REROLL.get(lecternPos);
                // Only cycles this worker started are continued. Cycles owned by other workers are
                // left alone.
                if (workerUuid.equals(rs.claimingWorker)) {
                    if (tryRerollAtLectern(level, v, lecternPos, job, manifest, chests, now, worker, workerUuid)) {
                        return; // reroll handled this tick
                    }
                }
            }
        }

        // 2) Inspect in-stock offers for immediate buys.  ───────────────────────
        //    A villager with 🔒 in their name is protected and skipped.
        //    Villagers without a matching offer are rerolled via their lectern below.
        for (Villager v : villagers) {
            // Skip 🔒-locked villagers entirely (no buying, no rerolling).
            if (v.hasCustomName()) {
                String name = v.getCustomName().getString();
                if (name != null && name.contains("🔒")) continue;
            }
            MerchantOffers offers = v.getOffers();
            for (int oi = 0; oi < offers.size(); oi++) {
                MerchantOffer offer = offers.get(oi);
                if (offer.isOutOfStock()) continue;
                ItemStack result = offer.getResult();
                if (!result.is(Items.ENCHANTED_BOOK)) continue;

                TradeManifest.Entry matched = findMatch(manifest, result, offer);
                if (matched != null) {
                    if (tryExecuteTrade(v, offer, matched, chests, level, worker, job)) {
                        job.incTradeBooksBought();
                        job.setStatusText("Bought: " + enchantLabel(matched) + " (total " + job.getTradeBooksBought() + ")");
                        return; // one trade per action
                    }
                    // Stop immediately on full: either tryExecuteTrade just detected it, or
                    // CHEST_FULL_JOBS was set by a previous tick's attempt.
                    if (CHEST_FULL_JOBS.contains(job.getUuid())) {
                        job.setStatusText("⏸ Chests full — empty bought books to resume");
                        return;
                    }
                    // Trade didn't happen for another reason — try next offer.
                }
            }
            // ── Reroll this villager via their lectern ──
            BlockPos lecternPos = findAdjacentLectern(level, v);
            if (lecternPos != null) {
                UUID existingClaim = LECTERN_CLAIMS.get(lecternPos);
                // Another worker's claim blocks rerolling here, but offers at this villager can
                // still be bought above.
                if (existingClaim != null && !workerUuid.equals(existingClaim)) {
                    continue; // Lectern already claimed by a different worker
                }
                if (tryRerollAtLectern(level, v, lecternPos, job, manifest, chests, now, worker, workerUuid)) {
                    return;
                }
            }
        }

        job.setStatusText("No matching offer / not enough emeralds");
    }

    /**
     * Multi-lectern loop. Iterates the user's explicit marker positions;
     * for each lectern it walks to the villager, inspects offers, and rolls or buys
     * as needed. Completes the job only after no marker lectern has been available
     * for the configured auto-complete time.
     */
    private static void tickMultiLectern(Entity worker, UUID workerUuid, GolemJob job,
                                          ServerLevel level, List<Container> chests,
                                          TradeManifest manifest, long now,
                                          List<BlockPos> lecternList) {
        Set<BlockPos> exhausted = job.getExhaustedLecterns();

        // 1) Priority: continue any active reroll this worker owns first.
        for (Map.Entry<BlockPos, RerollState> e : new ArrayList<>(REROLL.entrySet())) {
            if (!workerUuid.equals(e.getValue().claimingWorker)) continue;
            BlockPos lecternPos = e.getKey();
            if (!lecternList.contains(lecternPos)) continue;

            Villager v = findVillagerAtLectern(level, lecternPos);
            // A vanished villager ends its cycle and retires the lectern for this job.
            if (v == null) {
                REROLL.remove(lecternPos);
                LECTERN_CLAIMS.remove(lecternPos);
                exhausted.add(lecternPos);
                job.setStatusText("No villager at lectern");
                return;
            }
            if (tryRerollAtLectern(level, v, lecternPos, job, manifest, chests, now, worker, workerUuid)) {
                return;
            }
            // Reroll didn't take this tick — fall through to offer inspection.
            if (worker instanceof Mob mob && !mob.isNoAi()
                    && !withinTradeRange(worker, v)) {
                mob.getNavigation().moveTo(v, 0.55);
                job.setStatusText("Walking to villager…");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "To villager");
                return;
            }
            // Inspect & trade at this lectern.
            MerchantOffers offers = v.getOffers();
            for (int oi = 0; oi < offers.size(); oi++) {
                MerchantOffer offer = offers.get(oi);
                if (offer.isOutOfStock()) continue;
                if (!offer.getResult().is(Items.ENCHANTED_BOOK)) continue;
                TradeManifest.Entry matched = findMatch(manifest, offer.getResult(), offer);
                if (matched != null) {
                    if (tryExecuteTrade(v, offer, matched, chests, level, worker, job)) {
                        REROLL.remove(lecternPos);
                        LECTERN_CLAIMS.remove(lecternPos);
                        job.incTradeBooksBought();
                        job.setStatusText("Bought: " + enchantLabel(matched) + " (total " + job.getTradeBooksBought() + ")");
                        return;
                    }
                    if (CHEST_FULL_JOBS.contains(job.getUuid())) {
                        job.setStatusText("⏸ Chests full — empty bought books to resume");
                        return;
                    }
                }
            }
            return;
        }

        // 2) No active reroll — walk the unexhausted lecterns and start rolling/buying.
        //    Every unexhausted lectern counts as available, whether unclaimed, claimed by
        //    this worker, or claimed by another worker.
        int available = 0;
        for (BlockPos lecternPos : lecternList) {
            if (exhausted.contains(lecternPos)) continue;
            UUID claimant = LECTERN_CLAIMS.get(lecternPos);
            if (claimant != null && !workerUuid.equals(claimant)) {
                // Lecterns claimed by another worker keep the job alive, so this worker does not
                // auto-complete while others are still rolling.
                available++; // claimed by another worker — they'll handle it
                continue;
            }
            // Unclaimed OR claimed-by-this-worker → this lectern is still available.
            available++;

            Villager v = findVillagerAtLectern(level, lecternPos);
            if (v == null) {
                continue; // no villager right now — might appear after they acquire the job-site
            }
            // Locked villager with nothing left to buy: mark the lectern exhausted.
            if (isVillagerProfessionLocked(v) && !hasMatchingInStockOffer(v, manifest)) {
                exhausted.add(lecternPos);
                MiningGolemMod.LOGGER.debug("[MiningGolem] TR job {}: lectern {} exhausted (locked + no matching offer)",
                        job.getUuid(), lecternPos);
                continue;
            }
            // Claim and inspect/roll at this lectern.
            LECTERN_CLAIMS.put(lecternPos, workerUuid);
            // Walk to the villager before buying a matching offer.
            MerchantOffers offers = v.getOffers();
            boolean hasMatch = false;
            for (int oi = 0; oi < offers.size(); oi++) {
                MerchantOffer offer = offers.get(oi);
                if (offer.isOutOfStock()) continue;
                if (!offer.getResult().is(Items.ENCHANTED_BOOK)) continue;
                TradeManifest.Entry matched = findMatch(manifest, offer.getResult(), offer);
                if (matched != null) { hasMatch = true; break; }
            }
            if (hasMatch) {
                // The worker walks to the villager only when there is something to buy. Otherwise
                // tryRerollAtLectern does its own walking to the lectern.
                if (worker instanceof Mob mob && !mob.isNoAi() && !withinTradeRange(worker, v)) {
                    mob.getNavigation().moveTo(v, 0.55);
                    job.setStatusText("Walking to villager…");
                    MiningTicker.LAST_THOUGHT.put(workerUuid, "To villager");
                    return;
                }
                // In range — buy now.
                for (int oi = 0; oi < offers.size(); oi++) {
                    MerchantOffer offer = offers.get(oi);
                    if (offer.isOutOfStock()) continue;
                    if (!offer.getResult().is(Items.ENCHANTED_BOOK)) continue;
                    TradeManifest.Entry matched = findMatch(manifest, offer.getResult(), offer);
                    if (matched != null) {
                        if (tryExecuteTrade(v, offer, matched, chests, level, worker, job)) {
                            LECTERN_CLAIMS.remove(lecternPos);
                            job.incTradeBooksBought();
                            job.setStatusText("Bought: " + enchantLabel(matched) + " (total " + job.getTradeBooksBought() + ")");
                            return;
                        }
                        if (CHEST_FULL_JOBS.contains(job.getUuid())) {
                            LECTERN_CLAIMS.remove(lecternPos);
                            job.setStatusText("⏸ Chests full — empty bought books to resume");
                            return;
                        }
                    }
                }
            }
            // No purchase → reroll (walks to the lectern internally).
            if (tryRerollAtLectern(level, v, lecternPos, job, manifest, chests, now, worker, workerUuid)) {
                return;
            }
            // Rolling can't start here — move on to the next lectern.
        }
        // Zero means every marker lectern is in the job's exhausted set.
        if (available == 0) {
            // All lecterns are exhausted.  Start the auto-complete countdown.
            long firstSeen = NO_VILLAGER_SINCE.getOrDefault(job.getUuid(), 0L);
            if (firstSeen == 0L) {
                NO_VILLAGER_SINCE.put(job.getUuid(), now);
                job.setStatusText("No villager — all lecterns exhausted (will auto-complete in 30 s)");
            } else if (now - firstSeen >= Config.traderollerNoVillagerAutoCompleteTicks()) {
                NO_VILLAGER_SINCE.remove(job.getUuid());
                announceJobComplete(level, job, "Trade Roller stopped — all linked lecterns are profession-locked");
                MiningTicker.completeJob(level, job);
            } else {
                // 20 ticks make one second. For example, with a limit of 600 ticks and 200
                // elapsed, (600 − 200) / 20 = 20 s remain.
                long secsLeft = (Config.traderollerNoVillagerAutoCompleteTicks() - (now - firstSeen)) / 20L;
                job.setStatusText("No villager — auto-completing in " + secsLeft + "s");
            }
        } else {
            // Some lecterns are not exhausted — work may still be found, reset timer.
            NO_VILLAGER_SINCE.remove(job.getUuid());
            job.setStatusText("No matching offer / waiting for reroll");
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Sends a green system message to the job's owner. */
    private static void announceJobComplete(ServerLevel level, GolemJob job, String message) {
        // Without a server, neither the owner message nor the log line is produced.
        if (level.getServer() == null) return;
        ServerPlayer owner = level.getServer()
                .getPlayerList()
                .getPlayerByName(job.getOwnerName());
        if (owner != null) {
            owner.sendSystemMessage(
                    Component.literal(message)
                            .withStyle(ChatFormatting.GREEN));
        }
        MiningGolemMod.LOGGER.info("[MiningGolem] TR job {} auto-complete: {}", job.getUuid(), message);
    }

    /**
     * Returns {@code true} if a villager is found at this lectern and is profession-locked.
     * Returns {@code false} when no villager is near the lectern.
     */
    public static boolean isLecternProfessionLocked(ServerLevel level, BlockPos lecternPos) {
        // Also false when the villager exists but has no used offers.
        Villager v = findVillagerAtLectern(level, lecternPos);
        return v != null && isVillagerProfessionLocked(v);
    }

    /**
     * Find the villager assigned to the given lectern via their JOB_SITE memory,
     * or by proximity (within 2 blocks) as a fallback.
     */
    public static Villager findVillagerAtLectern(ServerLevel level, BlockPos lecternPos) {
        // The search radius is centred on the lectern. The JOB_SITE match is tried before
        // proximity, so a nearer villager tied to another site loses to the assigned one.
        AABB searchBox = new AABB(lecternPos).inflate(Config.traderollerVillagerSearchRadius());
        List<Villager> candidates = level.getEntitiesOfClass(Villager.class, searchBox,
                v -> !v.isBaby() && v.isAlive());
        // First pass: match by JOB_SITE memory.
        for (Villager v : candidates) {
            Optional<GlobalPos> site = v.getBrain().getMemory(MemoryModuleType.JOB_SITE);
            if (site.isPresent()
                    && site.get().dimension().equals(level.dimension())
                    && site.get().pos().equals(lecternPos)) {
                return v;
            }
        }
        // Fallback: villager standing right at the lectern.
        for (Villager v : candidates) {
            BlockPos vp = v.blockPosition();
            // Accepts any villager within 2 blocks on every axis of the lectern. The first one in
            // entity-query order wins.
            if (Math.abs(vp.getX() - lecternPos.getX()) <= 2
                    && Math.abs(vp.getY() - lecternPos.getY()) <= 2
                    && Math.abs(vp.getZ() - lecternPos.getZ()) <= 2) {
                return v;
            }
        }
        return null;
    }

    /** True if the villager has at least one in-stock offer that matches the manifest. */
    private static boolean hasMatchingInStockOffer(Villager v, TradeManifest manifest) {
        MerchantOffers offers = v.getOffers();
        if (offers == null || offers.isEmpty()) return false;
        for (int oi = 0; oi < offers.size(); oi++) {
            MerchantOffer offer = offers.get(oi);
            if (offer.isOutOfStock()) continue;
            if (!offer.getResult().is(Items.ENCHANTED_BOOK)) continue;
            if (findMatch(manifest, offer.getResult(), offer) != null) return true;
        }
        return false;
    }

    /**
     * True if any member of {@code v}'s current offer list has a non-zero use count —
     * the tell-tale sign that villager has been profession-locked.
     */
    public static boolean isVillagerProfessionLocked(Villager v) {
        MerchantOffers offers = v.getOffers();
        if (offers == null || offers.isEmpty()) return false;
        for (int i = 0; i < offers.size(); i++) {
            // A single used offer is enough to count the villager as locked.
            if (offers.get(i).getUses() > 0) return true;
        }
        return false;
    }

    /**
     * Find a manifest entry matched by this offer's book: the stored enchantment must be at
     * least the entry's level, and the emerald cost must not exceed the entry's maxPrice.
     *
     * <p>When multiple entries match, the highest maxPrice entry is chosen.
     */
    private static TradeManifest.Entry findMatch(TradeManifest manifest,
                                                  ItemStack result, MerchantOffer offer) {
        // Extract the stored enchantment from the book.
        var stored = result.get(DataComponents.STORED_ENCHANTMENTS);
        if (stored == null || stored.isEmpty()) return null;

        int cost = emeraldCost(offer);
        // Offers paid only in other items are never bought, even if the book itself matches.
        if (cost <= 0) return null; // only buy for emeralds

        // Among all matching entries, pick the one with the highest budget.
        TradeManifest.Entry best = null;
        for (TradeManifest.Entry e : manifest.entries()) {
            // Find the exact stored level for this enchantment.
            Integer storedLevel = null;
            // A book with several stored enchantments is checked against each entry independently,
            // so any one of its enchantments can satisfy a match.
            for (Object2IntMap.Entry<Holder<Enchantment>> se : stored.entrySet()) {
                Holder<Enchantment> h = se.getKey();
                if (h.is(e.enchant())) { storedLevel = se.getIntValue(); break; }
            }
            if (storedLevel == null) continue;
            // Entry level 0 accepts any stored level. Otherwise the book must reach the entry's
            // level: entry 3 matches a level 4 book but not a level 2 book.
            if (storedLevel < e.level()) continue;
            if (cost > e.maxPrice()) continue;
            // Prefer the entry with the highest budget.
            if (best == null || e.maxPrice() > best.maxPrice()) {
                best = e;
            }
        }
        return best;
    }

    private static int emeraldCost(MerchantOffer offer) {
        ItemStack costA = offer.getCostA();
        // costA wins whenever it is emeralds, and costB is then ignored. For example, 12 emeralds
        // plus a book costs 12. An offer with emeralds in neither slot costs 0, which findMatch
        // rejects.
        if (costA.is(Items.EMERALD)) return costA.getCount();
        ItemStack costB = offer.getCostB();
        if (costB.is(Items.EMERALD)) return costB.getCount();
        return 0;
    }

    // ── Buy execution ────────────────────────────────────────────────────────

    /**
     * Execute the buy: consume the costs from the chest, advance the offer, and push the book
     * back into a linked hopper or chest. Returns true on success.
     */
    private static boolean tryExecuteTrade(Villager v, MerchantOffer offer, TradeManifest.Entry matched,
                                              List<Container> chests, ServerLevel level, Entity worker, GolemJob job) {
        // Both costs are copied up front because offer.take below is given separate test copies;
        // these copies keep the original counts for consuming from the chests and for any refund.
        ItemStack costA = offer.getCostA().copy();
        ItemStack costB = offer.getCostB().copy();

        // 0) Pre-check: make sure the reward fits either a linked hopper or a linked chest.
        //    If not, flag the job as chest-full and buy nothing.
        List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
        ItemStack previewReward = offer.getResult().copy();
        ChestRouter.DepositResult preview =
                ChestRouter.checkDepositWithHopperPriority(List.of(previewReward), hoppers, chests);
        // Any result other than DEPOSITED, including a partial fit, counts as full. The job is
        // flagged and no emeralds are touched.
        if (preview != ChestRouter.DepositResult.DEPOSITED) {
            CHEST_FULL_JOBS.add(job.getUuid());
            return false;
        }

        // 1) Consume costs from linked chests. Fail fast if the chest doesn't have them; don't
        //    apply the server-side state (MerchantOffer.take) before we know payment will clear.
        if (!ChestRouter.consume(chests, costA.getItem(), costA.getCount())) return false;
        if (!costB.isEmpty() && !ChestRouter.consume(chests, costB.getItem(), costB.getCount())) {
            ChestRouter.deposit(List.of(costA.copy()), chests); // refund first cost
            return false;
        }

        // 2) Advance the offer's server state.
        ItemStack testA = costA.copy();
        ItemStack testB = costB.copy();
        // take is applied only after payment has cleared, and works on throwaway copies so costA
        // and costB still hold the full counts if the refund path below needs them.
        if (!offer.take(testA, testB)) {
            // Offer no longer valid. Refund the costs we consumed.
            ChestRouter.deposit(List.of(costA.copy()), chests);
            if (!costB.isEmpty()) ChestRouter.deposit(List.of(costB.copy()), chests);
            return false;
        }

        // 3) Assemble the reward book.
        ItemStack reward = offer.assemble();

        // 4) Notify the villager of the trade.
        v.notifyTrade(offer);

        // 5) Deposit the reward (with hopper priority).
        ChestRouter.depositWithHopperPriority(List.of(reward), hoppers, chests);

        // 5b) Chest had room — clear the full-chest alert flag.
        CHEST_FULL_JOBS.remove(job.getUuid());

        // 6) Mark the paper fulfilled with the level actually bought, or else count the copy on the book.
        int actualLevel = matched.level() == 0 ? 1 : matched.level();
        var stored = reward.get(DataComponents.STORED_ENCHANTMENTS);
        if (stored != null) {
            for (var se : stored.entrySet()) {
                // orElseThrow requires the entry's enchantment holder to carry a registry key.
                if (se.getKey().is(matched.enchant().unwrapKey().orElseThrow())) {
                    actualLevel = se.getIntValue();
                    break;
                }
            }
        }
        int spentEmeralds = emeraldCost(offer);
        if (!TradeManifest.markPaperFulfilled(level, chests, matched, actualLevel, spentEmeralds)) {
            TradeManifest.markBookBought(level, chests, matched);
        }

        // 7) Juice.
        level.sendParticles(ParticleTypes.ENCHANT, v.getX(), v.getY() + 2.2, v.getZ(),
                40, 0.5, 0.6, 0.5, 1.0);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getY() + 1.6, v.getZ(),
                12, 0.4, 0.4, 0.4, 0.02);
        level.playSound(null, v.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.NEUTRAL, 0.8f, 1.2f);
        level.playSound(null, v.blockPosition(), SoundEvents.ALLAY_ITEM_GIVEN,
                SoundSource.NEUTRAL, 1.0f, 1.0f);

        // 8) Owner chat message.
        String enchantPath = matched.enchant().unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("?");
        // Level 1 is left off the chat label, so "mending" rather than "mending 1". enchantLabel
        // always appends the entry level.
        String enchantLabel = enchantPath + (actualLevel > 1 ? " " + actualLevel : "");
        int price = emeraldCost(offer);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayerByName(job.getOwnerName());
        if (owner != null) {
            var msg = Component.empty()
                    .append(Component.literal("✨ ")
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.LIGHT_PURPLE)))
                    .append(Component.literal("Bought ")
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.GREEN)))
                    .append(Component.literal(enchantLabel)
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.AQUA)
                                    .withBold(true)))
                    .append(Component.literal(" for " + price + "E at ")
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.GREEN)))
                    .append(Component.literal("("
                            + v.blockPosition().getX() + ", " + v.blockPosition().getY() + ", " + v.blockPosition().getZ() + ")")
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.GRAY)));
            owner.sendSystemMessage(msg);
        }

        MiningGolemMod.LOGGER.info("[MiningGolem] Trade executed: {} @ {}E from villager {}",
                enchantLabel, price, v.getUUID());
        return true;
    }

    /** True if the worker is within trading reach of the villager (~3 block). */
    private static boolean withinTradeRange(Entity worker, Villager v) {
        // Compares squared distance, so 9.0 is a 3-block radius between the two entity positions.
        return worker.distanceToSqr(v) < 9.0; // 3 blocks
    }

    // ── Reroll state machine ─────────────────────────────────────────────────

    /**
     * Start or advance a reroll cycle at this lectern; if the villager's offers fit
     * the manifest, end the cycle.
     *
     * @return true if this tick was spent on the reroll (walking, waiting or rolling).
     */
    private static boolean tryRerollAtLectern(ServerLevel level, Villager v, BlockPos lecternPos,
                                              GolemJob job, TradeManifest manifest,
                                              List<Container> chests, long now,
                                              Entity worker, UUID workerUuid) {
        // ── Villager protection: never reroll villagers with 🔒 in their name ──
        if (v.hasCustomName() && v.getCustomName().getString().contains("🔒")) {
            return false;
        }
        // ── Proximity: a mob worker must be within 3 blocks of the lectern. ──
        if (worker instanceof Mob mob && !mob.isNoAi()) {
            double reachSq = 9.0; // 3 blocks
            double dx = lecternPos.getX() + 0.5 - worker.getX();
            double dy = lecternPos.getY() + 0.5 - worker.getY();
            double dz = lecternPos.getZ() + 0.5 - worker.getZ();
            // Distance is measured from the worker's feet to the lectern's block centre. For
            // example, a worker at (10.5, 64, 12.5) and a lectern at (13, 64, 12) gives 9 + 0.25 +
            // 0 = 9.25, which is above 9, so the worker walks.
            if (dx*dx + dy*dy + dz*dz > reachSq) {
                // Walk to the lectern first.
                mob.getNavigation().moveTo(lecternPos.getX() + 0.5, lecternPos.getY(), lecternPos.getZ() + 0.5, 0.55);
                MiningGolemMod.LOGGER.debug("[MiningGolem] TR job {}: walking to lectern {}", job.getUuid(), lecternPos);
                job.setStatusText("Walking to lectern…");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "To lectern");
                return true; // working on it, caller returns
            }
        }
        // ── Profession skip: never reroll villagers of a skipped profession ──
        Set<String> skipProfs = manifest.skipProfessions();
        if (!skipProfs.isEmpty()) {
            // A profession without a registry key maps to an empty path.
            String profPath = v.getVillagerData().profession().unwrapKey()
                    .map(k -> k.identifier().getPath()).orElse("");
            if (skipProfs.contains(profPath)) {
                return false;
            }
        }
        RerollState state = REROLL.get(lecternPos);
        if (state == null) {
            // Current offers already match — no reroll needed.
            if (offerMatchesManifest(v.getOffers(), manifest)) return false;

            // Only reroll villagers whose offers have never been used.
            for (int i = 0; i < v.getOffers().size(); i++) {
                // Any used offer marks the villager as locked. A lectern swap is not attempted for
                // it and the caller moves on.
                if (v.getOffers().get(i).getUses() > 0) return false; // locked — dead-end
            }

            // Break and place a fresh lectern to reset offers.
            faceBlock(worker, lecternPos);
            if (!breakAndReplaceLectern(level, lecternPos, v)) return false;

            // The break and the replace happen in a single call, so the state starts directly in
            // REPLACED_WAIT with roll count 1. The wait lets the villager take the fresh lectern
            // before its offers are judged.
            REROLL.put(lecternPos, new RerollState(RerollPhase.REPLACED_WAIT,
                    now + Config.traderollerRerollReplaceWaitTicks(), 1, lecternPos, workerUuid));
            LECTERN_CLAIMS.put(lecternPos, workerUuid);
            job.incTradeRolls();
            job.setStatusText("Rerolling librarian (roll 1 this session, job total: " + job.getTradeRolls() + ")");
            return true;
        }
        // Rolling in-progress — wait then advance.
        if (now < state.nextPhaseTick) {
            return true; // still waiting
        }
        switch (state.phase) {
            case BROKE_WAIT -> {
                // Not entered in practice — the break is handled together with the replace.
                state.phase = RerollPhase.REPLACED_WAIT;
                state.nextPhaseTick = now + Config.traderollerRerollReplaceWaitTicks();
                return true;
            }
            case REPLACED_WAIT -> {
                // Check if this roll matched the manifest.
                if (offerMatchesManifest(v.getOffers(), manifest)) {
                    // Only the cycle is dropped here. The lectern claim is left in place, so other
                    // workers keep skipping this lectern.
                    REROLL.remove(lecternPos);
                    job.setStatusText("Rerolled match after " + state.rollCount + " tries — locked in");
                    level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, v.getX(), v.getY() + 1.5, v.getZ(),
                            12, 0.4, 0.4, 0.4, 0.1);
                    level.playSound(null, v.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                            SoundSource.NEUTRAL, 1.0f, 1.5f);
                    // Returning false lets the caller fall through to offer inspection and buy the
                    // matching book in the same tick.
                    return false; // done
                }
                // No match — break/place again. Guard against placement failure so we don't
                // re-roll the same lectern every tick forever.
                faceBlock(worker, lecternPos);
                if (!breakAndReplaceLectern(level, lecternPos, v)) {
                    REROLL.remove(lecternPos);
                    LECTERN_CLAIMS.remove(lecternPos);
                    job.setStatusText("Lectern position blocked — reroll aborted");
                    // Returns true even though the cycle was aborted, so the caller still ends
                    // this tick instead of trying another villager.
                    return true;
                }
                state.nextPhaseTick = now + Config.traderollerRerollReplaceWaitTicks();
                state.rollCount++;
                job.incTradeRolls();
                job.setStatusText("Rerolling librarian (roll " + state.rollCount
                        + " this session, job total: " + job.getTradeRolls() + ")");
                return true;
            }
        }
        return false;
    }
    /** Rotate the worker entity to face a block position (yaw only). */
    private static void faceBlock(Entity worker, BlockPos target) {
        if (worker == null) return;
        double dx = target.getX() + 0.5 - worker.getX();
        double dz = target.getZ() + 0.5 - worker.getZ();
        // atan2 gives the angle from +X, and subtracting 90 converts it to Minecraft yaw, where 0
        // faces +Z. A target straight at +Z gives 90 − 90 = 0, and one at +X gives −90.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        worker.setYRot(yaw);
        if (worker instanceof net.minecraft.world.entity.LivingEntity le) {
            le.setYHeadRot(yaw);
            le.setYBodyRot(yaw);
        }
    }
    /**
     * True if any offer in the set matches a manifest entry AND is still in stock.
     */
    private static boolean offerMatchesManifest(MerchantOffers offers, TradeManifest manifest) {
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer o = offers.get(i);
            if (o.isOutOfStock()) continue;
            if (!o.getResult().is(Items.ENCHANTED_BOOK)) continue;
            if (findMatch(manifest, o.getResult(), o) != null) return true;
        }
        return false;
    }
    /**
     * Find the villager's job-site lectern, or any lectern near the villager. Returns null if
     * none is found.
     */
    private static BlockPos findAdjacentLectern(ServerLevel level, Villager v) {
        // Prefer the brain's JOB_SITE memory — stable identity.
        Optional<GlobalPos> site = v.getBrain().getMemory(MemoryModuleType.JOB_SITE);
        // JOB_SITE is used only if it is in this dimension and the block there is still a lectern.
        // Otherwise the nearby scan decides.
        if (site.isPresent() && site.get().dimension().equals(level.dimension())) {
            BlockState s = level.getBlockState(site.get().pos());
            if (s.is(Blocks.LECTERN)) return site.get().pos();
        }
        // Fallback: scan a tight cube around the villager.
        BlockPos base = v.blockPosition();
        // Scans 5 × 4 × 5 = 100 positions, from one below to two above the villager's feet. The
        // first lectern in loop order is returned, which is not necessarily the nearest.
        for (int dx = -2; dx <= 2; dx++) for (int dy = -1; dy <= 2; dy++) for (int dz = -2; dz <= 2; dz++) {
            BlockPos p = base.offset(dx, dy, dz);
            if (level.getBlockState(p).is(Blocks.LECTERN)) return p;
        }
        return null;
    }

    /**
     * Break the villager's existing lectern (without drops), then immediately place a fresh one
     * at the same position. Clears the villager's offers so they get a fresh offer set.
     *
     * @return true if the lectern was successfully placed; false if placement was blocked.
     */
    private static boolean breakAndReplaceLectern(ServerLevel level, BlockPos pos, Villager v) {
        BlockState cur = level.getBlockState(pos);
        // Air is accepted so a missing lectern is simply placed. Any other block in the spot
        // aborts with false.
        if (!cur.is(Blocks.LECTERN) && !cur.isAir()) return false;
        // An unloaded chunk aborts before anything is broken.
        if (!level.hasChunkAt(pos)) return false;
        // Break existing lectern — no item drop.
        if (cur.is(Blocks.LECTERN)) {
            level.destroyBlock(pos, false, null);
            level.playSound(null, pos, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.8f, 1.0f);
        }
        // Place a fresh lectern at the same position.
        level.setBlockAndUpdate(pos, Blocks.LECTERN.defaultBlockState());
        level.playSound(null, pos, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 0.6f, 1.0f);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                6, 0.2, 0.1, 0.2, 0.0);
        // Drop the villager's trades (null, not an empty list) so a fresh offer set is generated
        // the next time they are read.
        v.setOffers(null);
        return true;
    }

    /** Breaks a lectern without replacing it; currently unused. */
    private static boolean breakLectern(ServerLevel level, BlockPos pos, List<Container> chests) {
        BlockState cur = level.getBlockState(pos);
        if (!cur.is(Blocks.LECTERN)) return false;
        level.destroyBlock(pos, false, null);
        level.playSound(null, pos, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.8f, 1.0f);
        return true;
    }

    /** Short label like "mending 1". */
    private static String enchantLabel(TradeManifest.Entry e) {
        String name = e.enchant().unwrapKey().map(k -> k.identifier().getPath()).orElse("?");
        return name + " " + e.level();
    }
}
