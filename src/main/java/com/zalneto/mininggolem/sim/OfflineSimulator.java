package com.zalneto.mininggolem.sim;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.OxidationMaintenance;
import com.zalneto.mininggolem.mining.ToolCategory;
import com.zalneto.mininggolem.mining.ToolRouter;
import com.zalneto.mininggolem.tasks.TaskRegistry;
import com.zalneto.mininggolem.tasks.TaskStrategy;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Two-gate offline simulation.
 *
 * <ol>
 *   <li><b>Tick gate.</b> Elapsed game ticks since {@link GolemJob#getLastOnlineTick}
 *       are multiplied by the rate for the current tier:
 *       <ul>
 *         <li>{@link Config#awayLoadedRate()} when the owner is online</li>
 *         <li>{@link Config#offlineUnloadedRate()} otherwise</li>
 *       </ul>
 *   </li>
 *   <li><b>Battery gate.</b> Effective Ticks = Σ per-tool
 *       {@code (maxDamage - damage) * (unbreakingLevel + 1) * TICKS_PER_DURABILITY_UNIT}.
 *       <p>If the job has <b>any waxed worker</b>, the gate covers ALL damageable
 *       items in linked chests. Otherwise the gate covers axes only.
 *       A job with zero linked chests has battery = 0 and makes no progress
 *       offline.</p>
 * </ol>
 *
 * <p>The final budget is {@code min(tickGateTicks, batteryTicks)}.</p>
 */
public final class OfflineSimulator {

    /**
     * Ticks of work one unit of durability pays for: one minute of game
     * time at 20 TPS.
     */
    public static final long TICKS_PER_DURABILITY_UNIT = 20L * 60L;

    private OfflineSimulator() { }

    /** Runs the offline catch-up for the job and records the current tick. */
    public static void runCatchUp(GolemJob job, ServerLevel level) {
        long now = level.getGameTime();
        long last = job.getLastOnlineTick();
        // When last is 0 or less, no tick has been recorded yet. When now is at or before last,
        // there is no gap. Either way the tick is only stamped.
        if (last <= 0 || now <= last) {
            job.setLastOnlineTick(now);
            return;
        }

        long elapsedTicks = now - last;
        double tierRate = computeTierRate(job, level);
        if (tierRate <= 0) {
            // Every early exit stamps now, so time that was skipped is never claimed later.
            job.setLastOnlineTick(now);
            return;
        }

        List<Container> chests = ChestRouter.resolveChests(level, job);
        long batteryTicks = computeBatteryTicks(job, level, chests);
        if (batteryTicks <= 0) {
            job.setLastOnlineTick(now);
            return;
        }

        // For example, 24000 elapsed ticks at a rate of 0.5 gives a budget of 12000.
        long simBudget = (long) (elapsedTicks * tierRate);
        // A double too large for a long is cast to Long.MAX_VALUE. The min with batteryTicks then
        // caps it.
        long budget = Math.max(0, Math.min(simBudget, batteryTicks));
        if (budget <= 0) {
            job.setLastOnlineTick(now);
            return;
        }

        TaskStrategy strategy = TaskRegistry.lookup(job.getTaskType());
        TaskStrategy.SimResult result;
        // Any Throwable is caught so the tick is still stamped below. Otherwise the same gap would
        // be simulated again on the next run.
        try {
            result = strategy.simulateOffline(job, level, budget);
        } catch (Throwable t) {
            MiningGolemMod.LOGGER.warn(
                    "[MiningGolem] Offline sim threw for job {} ({}): {}",
                    job.getUuid(), job.getTaskType(), t.toString()
            );
            result = TaskStrategy.SimResult.empty();
        }
        if (result == null) result = TaskStrategy.SimResult.empty();

        if (result.blocksProcessed() > 0 || result.itemsDeposited() > 0) {
            String note = result.notes();
            String suffix = (note == null || note.isEmpty()) ? "" : " (" + note + ")";
            job.setStatusText("Offline catch-up: " + result.blocksProcessed() + " blocks, " +
                    result.itemsDeposited() + " items" + suffix);
            MiningGolemMod.LOGGER.info(
                    "[MiningGolem] Offline catch-up for job {}: budget={}t, tier={}, blocks={}, items={}",
                    job.getUuid(), budget, tierRate, result.blocksProcessed(), result.itemsDeposited()
            );
        }

        job.setLastOnlineTick(now);
    }

    /**
     * @return per-tick rate applied to the elapsed gap: the away rate
     *         when the owner is online, the unloaded rate otherwise.
     */
    private static double computeTierRate(GolemJob job, ServerLevel level) {
        // The owner is matched by name anywhere on the server, not only in this level.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayerByName(job.getOwnerName());
        if (owner != null) {
            return Config.awayLoadedRate();
        }
        return Config.offlineUnloadedRate();
    }

    /**
     * Walks linked chests and totals up "effective ticks of work" represented by
     * the remaining durability of damageable items, scaled by Unbreaking.
     *
     * <ul>
     *   <li>Any waxed worker in the job → count all damageable items in chests.</li>
     *   <li>No waxed worker → count only {@link ToolCategory#AXE} items.</li>
     * </ul>
     */
    private static long computeBatteryTicks(GolemJob job, ServerLevel level, List<Container> chests) {
        if (chests.isEmpty()) return 0;

        boolean anyWaxed = false;
        // Workers that are not loaded give null and never count as waxed.
        for (UUID uid : job.getWorkerUuids()) {
            Entity e = level.getEntity(uid);
            if (e == null) continue;
            if (OxidationMaintenance.isWaxed(e)) { anyWaxed = true; break; }
        }

        long total = 0;
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty()) continue;
                int maxDmg = stack.getMaxDamage();
                if (maxDmg <= 0) continue;
                int remaining = maxDmg - stack.getDamageValue();
                if (remaining <= 0) continue;

                ToolCategory cat = ToolRouter.categoryOf(stack);
                // With no waxed worker, only axes feed the battery.
                boolean eligible = anyWaxed || cat == ToolCategory.AXE;
                if (!eligible) continue;

                int unbreaking = unbreakingLevel(stack);
                // Each durability point is worth (unbreaking + 1) * TICKS_PER_DURABILITY_UNIT ticks.
                long contribution = (long) remaining * (unbreaking + 1) * TICKS_PER_DURABILITY_UNIT;
                total += contribution;
                // Saturate at Long.MAX_VALUE on overflow.
                if (total < 0) return Long.MAX_VALUE;
            }
        }
        return total;
    }

    private static int unbreakingLevel(ItemStack stack) {
        // With no Unbreaking entry the level is 0, so the multiplier is 1.
        for (Object2IntMap.Entry<Holder<Enchantment>> e : stack.getEnchantments().entrySet()) {
            if (e.getKey().is(Enchantments.UNBREAKING)) return e.getIntValue();
        }
        return 0;
    }

    /**
     * Drains {@code ticksToDrain} worth of durability from linked chests.
     * Same eligibility rules as {@link #computeBatteryTicks}: waxed gate covers
     * all categories, unwaxed gate covers axes only.
     *
     * @return actual ticks drained (may be less than requested if chests run dry).
     */
    public static long drainBattery(GolemJob job, ServerLevel level, List<Container> chests, long ticksToDrain) {
        if (ticksToDrain <= 0 || chests.isEmpty()) return 0;

        // Eligibility must match computeBatteryTicks, or the drain could touch items the battery
        // never counted.
        boolean anyWaxed = false;
        for (UUID uid : job.getWorkerUuids()) {
            Entity e = level.getEntity(uid);
            if (e == null) continue;
            if (OxidationMaintenance.isWaxed(e)) { anyWaxed = true; break; }
        }

        long remaining = ticksToDrain;
        for (Container chest : chests) {
            boolean changed = false;
            for (int s = 0; s < chest.getContainerSize() && remaining > 0; s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty()) continue;
                int maxDmg = stack.getMaxDamage();
                if (maxDmg <= 0) continue;
                int remDur = maxDmg - stack.getDamageValue();
                if (remDur <= 0) continue;

                ToolCategory cat = ToolRouter.categoryOf(stack);
                boolean eligible = anyWaxed || cat == ToolCategory.AXE;
                if (!eligible) continue;

                int unbreaking = unbreakingLevel(stack);
                long ticksPerDamage = (unbreaking + 1) * TICKS_PER_DURABILITY_UNIT;
                if (ticksPerDamage <= 0) continue;

                // Ceiling division charges a partial durability point in full. For example, 1300
                // ticks remaining at 1200 ticks per point costs 2 points.
                long damagePoints = Math.min(remDur, (remaining + ticksPerDamage - 1) / ticksPerDamage);
                // Ticks consumed are capped at what remains, so the return value never exceeds
                // ticksToDrain. The unused part of the last point is lost.
                long ticksConsumed = Math.min(remaining, damagePoints * ticksPerDamage);

                // The int cast holds because damagePoints is at most remDur.
                stack.setDamageValue(stack.getDamageValue() + (int) damagePoints);
                // A stack worn to its max damage is removed from the slot.
                if (stack.getDamageValue() >= maxDmg) {
                    chest.setItem(s, ItemStack.EMPTY);
                } else {
                    chest.setItem(s, stack);
                }
                remaining -= ticksConsumed;
                changed = true;
            }
            // setChanged is called once per chest, and only when a slot there changed.
            if (changed) chest.setChanged();
            if (remaining <= 0) break;
        }
        return ticksToDrain - Math.max(0, remaining);
    }
}
