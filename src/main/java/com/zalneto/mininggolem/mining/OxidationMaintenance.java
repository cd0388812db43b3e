package com.zalneto.mininggolem.mining;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.job.GolemJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.WeatheringCopper;

/**
 * Per-worker copper-golem helpers: oxidation stage reading, speed multiplier,
 * scraping, maintenance-axe wear and chest license mirror.
 * <ul>
 *   <li>Pure state readers ({@link #readStage}, {@link #isWaxed},
 *       {@link #speedMultiplier}) — the speed multiplier is pure data;
 *       callers own any movement changes.</li>
 *   <li>Mutating tickers ({@link #tickAxeWear}, {@link #tickChestMirror},
 *       {@link #tryScrape}) — these mutate worker tool slots and chest
 *       license state, and take {@code GolemJob} as a parameter.</li>
 * </ul>
 * Per-worker tick counters (axe wear) and per-worker stage tracking
 * (chest mirror) live in static maps keyed by worker UUID.
 */
public final class OxidationMaintenance {

    /** Sentinel stored in {@code CopperGolem.nextWeatheringTick} meaning "waxed;
     *  do not auto-step the copper-oxidation stage". */
    private static final long WAXED_SENTINEL = -2L;

    /** Sentinel written to {@code CopperGolem.nextWeatheringTick} after a scrape,
     *  clearing the scheduled weathering tick. */
    private static final long UNSET_SENTINEL = -1L;

    /** Wear interval (ticks): every 1200 ticks (~1 min) the maintenance axe
     *  found in the chests takes one durability hit. */
    static final int AXE_WEAR_INTERVAL_TICKS = 1200;

    /**
     * Ticks counted since the worker's last axe-wear hit. Values stay between 1 and 1199 between
     * hits, and the hit tick resets them to 0. Entries persist until removeWearCounter is called.
     */
    private static final Map<UUID, Integer> AXE_WEAR_COUNTERS = new HashMap<>();
    /**
     * The highest stage tickChestMirror has recorded per worker. A missing entry means the next
     * mirror tick only records a baseline.
     */
    private static final Map<UUID, WeatheringCopper.WeatherState> LAST_STAGE = new HashMap<>();

    private OxidationMaintenance() {}

    // ─── State readers (pure) ──────────────────────────────────────────

    /**
     * Read the current oxidation stage from a worker entity. Returns
     * {@link WeatheringCopper.WeatherState#UNAFFECTED} for any non-copper-golem
     * entity.
     */
    public static WeatheringCopper.WeatherState readStage(Entity worker) {
        if (worker instanceof CopperGolem copperGolem) {
            return copperGolem.getWeatherState();
        }
        return WeatheringCopper.WeatherState.UNAFFECTED;
    }

    /**
     * True when the worker entity is a {@code CopperGolem} flagged with
     * {@code WAXED_SENTINEL}.
     */
    public static boolean isWaxed(Entity worker) {
        if (worker instanceof CopperGolem copperGolem) {
            return copperGolem.nextWeatheringTick == WAXED_SENTINEL;
        }
        return false;
    }

    // ─── Pure speed-multiplier helper ──────────────────────────────────

    /**
     * Pure tier-to-multiplier mapping; the caller owns any movement changes.
     * <p>
     * UNAFFECTED → 1.0 (baseline)<br>
     * EXPOSED    → 0.85<br>
     * WEATHERED  → 0.60<br>
     * OXIDIZED   → 0.0
     */
    public static float speedMultiplier(WeatheringCopper.WeatherState stage) {
        // The switch covers every enum constant, so a new WeatherState constant fails to compile
        // here. A mover with base speed 0.3 at WEATHERED gets 0.3 × 0.60 = 0.18. OXIDIZED yields
        // 0, which means no movement at all.
        return switch (stage) {
            case UNAFFECTED -> 1.0f;
            case EXPOSED -> 0.85f;
            case WEATHERED -> 0.60f;
            case OXIDIZED -> 0.0f;
        };
    }

    // ─── Per-worker lifecycle cleanup ──────────────────────────────────

    /**
     * Drop the per-worker wear counter. Call when the worker is gone,
     * otherwise the static map keeps one entry per worker.
     */
    public static void removeWearCounter(UUID workerUuid) {
        AXE_WEAR_COUNTERS.remove(workerUuid);
    }

    /**
     * Drop the per-worker stage tracker. The next chest-mirror tick for
     * that worker then only records a new baseline.
     */
    public static void removeLastStage(UUID workerUuid) {
        LAST_STAGE.remove(workerUuid);
    }

    // ─── Convenience: combined predicate + multiplier ──────────────────

    /**
     * Convenience: combines {@link #isWaxed} with {@link #speedMultiplier}
     * to return the right scalar in one call. Returns {@code 1.0f} for
     * waxed workers and the tier-mapped value otherwise.
     */
    public static float currentSpeedMultiplier(Entity worker) {
        // Waxing overrides the stage entirely, so a waxed OXIDIZED golem still gets 1.0.
        if (isWaxed(worker)) return 1.0f;
        return speedMultiplier(readStage(worker));
    }

    // ─── Scrape + axe wear ─────────────────────────────────────────────

    /**
     * When a copper golem is at {@link WeatheringCopper.WeatherState#OXIDIZED}
     * and a usable axe is in a chest, scrape one stage (one axe hit per call)
     * and record the axe in the worker's tool slots.
     *
     * @return true when a scrape was actually performed this call;
     *         false when the preconditions weren't met (not a copper golem,
     *         waxed, not oxidized, no axe available).
     */
    public static boolean tryScrape(ServerLevel level, GolemJob job, Entity worker, List<Container> chests) {
        if (!(worker instanceof CopperGolem theGolem)) {
            return false;
        }
        // Waxed golems never lose a stage here, even when oxidized.
        if (isWaxed(worker)) return false;
        if (readStage(worker) != WeatheringCopper.WeatherState.OXIDIZED) return false;

        // Nothing is changed before an axe is found, so without an axe the golem stays OXIDIZED.
        var axe = findAxeInChests(chests);
        if (axe.isEmpty()) return false;

        // Steps back exactly one stage, so OXIDIZED becomes WEATHERED. Reaching UNAFFECTED takes
        // further calls, and each one needs the golem to be OXIDIZED again.
        var newState = theGolem.getWeatherState().previous();
        theGolem.setWeatherState(newState);
        // After this write the golem has no scheduled weathering tick. Because -1 differs from
        // WAXED_SENTINEL, the golem does not count as waxed.
        theGolem.nextWeatheringTick = UNSET_SENTINEL;

        if (worker instanceof LivingEntity living) {
            BreakMechanics.damageTool(axe, living, level);
        }

        UUID workerUuid = worker.getUUID();
        // A worker without an entry starts from empty slots. Only the axe slot is replaced, and
        // the pickaxe and shovel are kept.
        GolemJob.ToolSlots current = job.getWorkerTools().getOrDefault(
                workerUuid, GolemJob.ToolSlots.empty());
        job.getWorkerTools().put(workerUuid, new GolemJob.ToolSlots(
                current.pickaxe(), current.shovel(), axe));

        MiningGolemMod.LOGGER.info("[MiningGolem] Scraped worker {} from OXIDIZED → {}", workerUuid, newState);
        return true;
    }

    /**
     * Maintenance-axe wear, called every tick. Every 1200 ticks the best axe
     * found in the chests takes one hit via {@link BreakMechanics#damageTool}
     * (or a plain durability increment for non-living workers) and is
     * recorded in the worker's tool slots.
     * <p>
     * No-op for waxed workers.
     */
    public static void tickAxeWear(ServerLevel level, GolemJob job, Entity worker, List<Container> chests) {
        // Waxed workers do not advance the counter, so the count pauses rather than resetting.
        if (isWaxed(worker)) return;

        UUID workerUuid = worker.getUUID();
        int counter = AXE_WEAR_COUNTERS.getOrDefault(workerUuid, 0) + 1;
        // Counting starts at 0. The call that makes the counter 1200 applies wear, which gives one
        // hit per 1200 calls.
        if (counter < AXE_WEAR_INTERVAL_TICKS) {
            AXE_WEAR_COUNTERS.put(workerUuid, counter);
            return;
        }
        // The reset happens before the axe lookup, so an interval with no axe in the chests is
        // spent without any wear.
        AXE_WEAR_COUNTERS.put(workerUuid, 0);

        var axe = findAxeInChests(chests);
        if (axe.isEmpty()) return;
        if (worker instanceof LivingEntity living) {
            BreakMechanics.damageTool(axe, living, level);
        } else if (!axe.isEmpty() && axe.getMaxDamage() > 0) {
            axe.setDamageValue(axe.getDamageValue() + 1);
        }

        GolemJob.ToolSlots slots = job.getWorkerTools()
                .getOrDefault(workerUuid, GolemJob.ToolSlots.empty());
        job.getWorkerTools().put(workerUuid, new GolemJob.ToolSlots(
                slots.pickaxe(), slots.shovel(), axe));

        // The stack is empty here only when the wear just broke it. The empty stack has already
        // been written to the axe slot.
        if (axe.isEmpty()) {
            MiningGolemMod.LOGGER.info("[MiningGolem] Worker {} maintenance axe broke", workerUuid);
        }
    }

    /**
     * Inner-state ↔ chest mirror. Called every tick; tracks the worker's
     * current {@link WeatheringCopper.WeatherState} against the last
     * observed value, and for each stage transition forward (e.g.
     * UNAFFECTED → EXPOSED), advances one copper license in the chests.
     */
    public static void tickChestMirror(ServerLevel level, GolemJob job, Entity worker, List<Container> chests) {
        if (!(worker instanceof CopperGolem)) return;
        // With no chests, neither a baseline nor a transition is recorded. Once chests reappear,
        // every forward stage change since the stored stage is mirrored at once.
        if (chests.isEmpty()) return;

        UUID workerUuid = worker.getUUID();
        WeatheringCopper.WeatherState current = readStage(worker);
        WeatheringCopper.WeatherState last = LAST_STAGE.get(workerUuid);

        if (last == null) {
            LAST_STAGE.put(workerUuid, current);
            return;
        }

        // Equal or lower stages return without touching LAST_STAGE, so the stored value stays at
        // the highest stage seen. A golem scraped from OXIDIZED to WEATHERED causes no further
        // advance until it rises above OXIDIZED.
        if (current.ordinal() <= last.ordinal()) return;

        // One license advance is attempted per stage crossed. For example, going from UNAFFECTED
        // to WEATHERED attempts EXPOSED and then WEATHERED. The loop ends because current lies
        // strictly beyond last.
        WeatheringCopper.WeatherState target = last.next();
        while (true) {
            boolean advanced = ChestRouter.advanceCopperLicense(chests, target);
            if (advanced) {
                MiningGolemMod.LOGGER.info("[MiningGolem] Chest mirror: worker {} reached {} — advanced one copper license to {}",
                        workerUuid, current, target);
            }
            if (target == current) break;
            target = target.next();
        }
        // The baseline moves even when an advance call returned false, so failed advances are
        // never retried.
        LAST_STAGE.put(workerUuid, current);
    }

    /**
     * Best-durability axe across all chest inventories. Returns
     * {@link ItemStack#EMPTY} if no unbroken axe is in any chest.
     */
    private static ItemStack findAxeInChests(List<Container> chests) {
        ItemStack best = ItemStack.EMPTY;
        for (var chest : chests) {
            if (chest == null) continue;
            for (int si = 0; si < chest.getContainerSize(); si++) {
                var candidate = chest.getItem(si);
                if (candidate.isEmpty()) continue;
                if (ToolRouter.categoryOf(candidate) != ToolCategory.AXE) continue;
                // Broken axes are skipped. Items whose max damage is 0 are skipped too, because 0
                // >= 0.
                if (candidate.getDamageValue() >= candidate.getMaxDamage()) continue;
                int candDur = candidate.getMaxDamage() - candidate.getDamageValue();
                // Using -1 lets any candidate with at least 1 remaining durability beat the empty
                // start. The strict > keeps the first-found axe on ties. For example, remaining 60
                // beats 40.
                int bestDur = best.isEmpty() ? -1
                        : best.getMaxDamage() - best.getDamageValue();
                if (candDur > bestDur) best = candidate;
            }
        }
        return best;
    }
}
