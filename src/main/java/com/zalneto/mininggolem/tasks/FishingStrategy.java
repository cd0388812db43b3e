package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MendingHelper;
import com.zalneto.mininggolem.mining.MiningTicker;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Water fishing strategy.
 *
 * Behaviour contract:
 *  - Requires a fishing rod in any linked chest. Without one, workers hold and
 *    display "Need fishing rod".
 *  - Searches a configurable radius around the first linked chest for water source
 *    blocks at job creation time and caches them in {@link #WATER_SPOTS_BY_JOB}.
 *  - Each worker casts individually. A per-worker game-time timer controls when
 *    each catch resolves (base delay 200–400 ticks, reduced by Lure enchant).
 *  - On catch: rolls {@link BuiltInLootTables#FISHING_FISH} (plus junk at 10 %),
 *    deposits loot, damages the rod, and applies Mending.
 *  - Rod enchantments respected: Lure (↓ catch time), Luck of the Sea (↑ loot).
 *  - No AI movement — workers cast in place.
 */
public final class FishingStrategy implements TaskStrategy {

    public static final String ID = "fishing";

    /** Next game-tick at which each worker resolves their current catch. Absent = needs to cast. */
    static final Map<UUID, Long> NEXT_CATCH_TICK = new HashMap<>();

    /** Per-worker cached fishing rod. */
    static final Map<UUID, ItemStack> WORKER_ROD = new HashMap<>();
    /** Public alias of {@link #WORKER_ROD}. */
    public static final Map<UUID, ItemStack> WORKER_ROD_MAP = WORKER_ROD;

    /** Cached water source positions per job UUID. Computed when the job is scanned. */
    static final Map<UUID, List<BlockPos>> WATER_SPOTS_BY_JOB = new HashMap<>();

    /**
     * Per-worker round-robin cast index. Incremented on every cast so
     * the worker rotates through the water spots.
     */
    private static final Map<UUID, Integer> WORKER_CAST_INDEX = new HashMap<>();

    /** Saved original custom name while a worker sleeps due to darkness. */
    private static final Map<UUID, Component> WORKER_SLEEPING_NAME = new HashMap<>();

    private static final double JUNK_CHANCE = 0.10;
    /**
     * Wall-clock start in milliseconds per job, used only for the caught-per-minute rate. It is
     * cleared when the job completes.
     */
    private static final Map<UUID, Long> JOB_START_MS  = new HashMap<>();
    /**
     * One Random is shared by all workers, for cast delays, junk rolls and XP.
     */
    private static final Random RAND = new Random();

    @Override
    public String taskTypeId() { return ID; }

    @Override
    public String displayLabel(GolemJob job) { return "Fishing Hole"; }

    @Override
    public int pendingActions(GolemJob job, ServerLevel level) {
        if (job.isPaused()) return 0;
        List<BlockPos> spots = WATER_SPOTS_BY_JOB.get(job.getUuid());
        if (spots == null) return 1; // not yet scanned — worker should tick once to trigger scan
        return spots.size();
    }

    // ── Job lifecycle ─────────────────────────────────────────────────────────

    @Override
    public void onJobCreated(GolemJob job, ServerLevel level) {
        List<BlockPos> linked = job.getChestPositions();
        if (linked.isEmpty()) return;
        BlockPos anchor = linked.get(0);
        List<BlockPos> spots = new ArrayList<>();
        int radius = Config.fishingWaterSearchRadius();
        outer:
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The scan stops entirely once 4 spots are found. Because it runs from the
                    // lowest layer (dy = -radius) upward, lower water is preferred over water
                    // nearer the chest.
                    if (spots.size() >= 4) break outer;
                    // This is a squared-distance sphere test with no sqrt. With radius 4, offset
                    // (3,2,2) gives 9+4+4 = 17 > 16 and is skipped.
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos candidate = anchor.offset(dx, dy, dz);
                    // Flowing water is excluded; only water source blocks count as spots.
                    if (level.getFluidState(candidate).is(Fluids.WATER)
                            && level.getFluidState(candidate).isSource()) {
                        // immutable() keeps the cached position fixed for as long as it sits in
                        // the job's spot list.
                        spots.add(candidate.immutable());
                    }
                }
            }
        }
        // An empty list is stored as well, so perTick reports "No water nearby" without rescanning
        // each tick. With no linked chest the method returns before this point, so perTick retries
        // the scan on every call.
        WATER_SPOTS_BY_JOB.put(job.getUuid(), spots);
        if (spots.isEmpty()) {
            job.setStatusText("No water nearby");
        }
    }

    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        WATER_SPOTS_BY_JOB.remove(job.getUuid());
        JOB_START_MS.remove(job.getUuid());
    }

    // ── Per-tick action ───────────────────────────────────────────────────────

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job,
                        ServerLevel level, List<Container> chests, CursorQueue queue) {

        // 0. Chunk guard
        if (!level.hasChunkAt(worker.blockPosition())) return;

        // 0b. Light level guard — renamed to "Zzz" and frozen if too dark.
        int lightHere = TorchPlanner.lightAt(level, worker.blockPosition());
        MiningStrategy.recallSleepName(worker, workerUuid, WORKER_SLEEPING_NAME);
        // Below light 8 the worker holds. Its pending cast is dropped, so a fresh delay is rolled
        // once light returns.
        if (lightHere < 8) {
            // The name is saved only on the first dark tick; later dark ticks would otherwise
            // overwrite the saved name with "Zzz".
            if (!WORKER_SLEEPING_NAME.containsKey(workerUuid)) {
                WORKER_SLEEPING_NAME.put(workerUuid, worker.getCustomName());
                if (worker.hasCustomName()) worker.addTag(MiningStrategy.SLEEP_NAME_TAG + worker.getCustomName().getString());
                worker.setCustomName(Component.literal("Zzz"));
                worker.setCustomNameVisible(true);
            }
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Zzz");
            job.setStatusText("Too dark — light up the area (light " + lightHere + "/15, need ≥ 8)");
            NEXT_CATCH_TICK.remove(workerUuid);
            return;
        }

        // Light is adequate — restore original name if worker was previously sleeping.
        if (WORKER_SLEEPING_NAME.containsKey(workerUuid)) {
            // containsKey is used rather than a null check because a worker with no custom name
            // stores null. That null is restored here and the name is hidden.
            Component original = WORKER_SLEEPING_NAME.remove(workerUuid);
            worker.setCustomName(original);
            worker.entityTags().removeIf(tag -> tag.startsWith(MiningStrategy.SLEEP_NAME_TAG));
            worker.setCustomNameVisible(original != null);
        }

        // 1. Find fishing rod (cached per worker; cleared when absent)
        ItemStack rod = resolveRod(workerUuid, chests);
        // A missing rod abandons any pending cast so it cannot resolve without a rod.
        if (rod.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Need fishing rod");
            job.setStatusText("Need fishing rod");
            NEXT_CATCH_TICK.remove(workerUuid);
            return;
        }

        // 2. Resolve water spots (ensure they're scanned)
        List<BlockPos> spots = WATER_SPOTS_BY_JOB.get(job.getUuid());
        // The scan runs lazily if it has not run for this job or its spots were cleared.
        if (spots == null) {
            onJobCreated(job, level);
            spots = WATER_SPOTS_BY_JOB.get(job.getUuid());
        }
        if (spots == null || spots.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No water nearby");
            job.setStatusText("No water nearby");
            NEXT_CATCH_TICK.remove(workerUuid);
            return;
        }

        // Pick a water spot from the worker's cast counter.
        int castIdx = WORKER_CAST_INDEX.getOrDefault(workerUuid, 0);
        // The modulo keeps the index in range: with 3 spots, a counter of 4 picks spot 1. The
        // counter moves on at cast time, so the catch resolves at the spot it points to then.
        BlockPos water = spots.get(castIdx % spots.size());

        // Record start time on first cast
        JOB_START_MS.computeIfAbsent(job.getUuid(), k -> System.currentTimeMillis());

        // Catch timers use game time, so they only advance while the level ticks.
        long gameTime = level.getGameTime();

        // 3. Per-worker cast timer
        Long nextCatch = NEXT_CATCH_TICK.get(workerUuid);
        if (nextCatch == null) {
            // No cast pending — schedule next catch and play cast sound.
            int lureLevel = getEnchantmentLevel(rod, Enchantments.LURE);
            // Base: 200–400 ticks. Each Lure level reduces by ~100 ticks (5 s).
            int baseTicks = 200 + RAND.nextInt(201); // 200..400
            int lureReduction = lureLevel * 100;
            // The delay is clamped to at least 1 tick. Lure 3 on a 250-tick roll gives 250 − 300 =
            // −50, which becomes 1.
            int castTicks = Math.max(1, baseTicks - lureReduction);
            NEXT_CATCH_TICK.put(workerUuid, gameTime + castTicks);
            // Advance cast counter so the next cast targets the next spot.
            WORKER_CAST_INDEX.put(workerUuid, castIdx + 1);
            // Cast sound.
            double wx = worker.getX(), wy = worker.getY(), wz = worker.getZ();
            // A null player means every nearby player hears the cast.
            level.playSound(null, wx, wy, wz, SoundEvents.FISHING_BOBBER_THROW,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Fishing...");
            job.setStatusText(buildStatusLine(job.getUuid(), job.getTotalBlocksMined()));
            return;
        }

        if (gameTime < nextCatch) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for catch");
            job.setStatusText(buildStatusLine(job.getUuid(), job.getTotalBlocksMined()));
            return;
        }

        // 4. Time to resolve the catch
        NEXT_CATCH_TICK.remove(workerUuid); // reset so next call re-schedules

        // 5. Roll loot
        int luckLevel = getEnchantmentLevel(rod, Enchantments.LUCK_OF_THE_SEA);
        Vec3 castOrigin = Vec3.atCenterOf(water);
        List<ItemStack> caught = rollFishingFish(level, luckLevel, castOrigin, rod);

        // Roll junk separately with JUNK_CHANCE probability
        if (RAND.nextDouble() < JUNK_CHANCE) {
            List<ItemStack> junk = rollFishingJunk(level, luckLevel, castOrigin, rod);
            // The list is copied before appending, since the fish roll may return an unmodifiable
            // List.of().
            caught = new ArrayList<>(caught);
            caught.addAll(junk);
        }

        // 6. Deposit caught items via shared deposit helper
        if (!caught.isEmpty()) {
            List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
            for (ItemStack drop : caught) {
                if (drop.isEmpty()) continue;
                List<ItemStack> single = List.of(drop);
                // Each drop is checked and deposited alone, so a drop with no room is skipped
                // without holding back the others.
                ChestRouter.DepositResult r = ChestRouter.checkDepositWithHopperPriority(single, hoppers, chests);
                if (r == ChestRouter.DepositResult.DEPOSITED) {
                    ChestRouter.depositWithHopperPriority(single, hoppers, chests);
                }
                // If full, item is silently discarded
            }
            // This counts stacks rolled, including any skipped or discarded above, and adds to the
            // job's shared blocks-mined counter.
            long totalCaught = job.getTotalBlocksMined() + caught.size();
            job.setTotalBlocksMined(totalCaught);
            job.setStatusText(buildStatusLine(job.getUuid(), totalCaught));

            // Bobber splash particles and sound
            level.playSound(null, water.getX(), water.getY(), water.getZ(),
                    SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 1.0f, 1.0f);
            // Particles are offset by 0.5 to sit at the block centre; the sound uses the block
            // corner.
            double wx = water.getX() + 0.5, wy = water.getY() + 0.5, wz = water.getZ() + 0.5;
            level.sendParticles(ParticleTypes.SPLASH, wx, wy, wz, 8, 0.3, 0.1, 0.3, 0.1);
            level.sendParticles(ParticleTypes.BUBBLE, wx, wy, wz, 4, 0.2, 0.1, 0.2, 0.05);
        }

        // 7. Mending repairs the rod with the catch's XP, then the rod takes one point of damage.
        int fishingXp = 1 + RAND.nextInt(6);
        // Mending runs before the damage point, so a rod on its last durability can be saved by
        // the repair.
        MendingHelper.applyMending(rod, fishingXp);
        // Only living workers wear the rod; other entity types fish without using durability.
        if (worker instanceof LivingEntity living) {
            rod.hurtAndBreak(1, living, EquipmentSlot.MAINHAND);
            // A broken rod leaves an empty stack. Dropping the cache makes the next tick search
            // the chests again.
            if (rod.isEmpty()) {
                WORKER_ROD.remove(workerUuid);
            }
        }

        MiningTicker.LAST_THOUGHT.put(workerUuid, "Fishing...");
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /** Returns "Fishing… N caught" with rate appended once 1s has elapsed. */
    private static String buildStatusLine(UUID jobUuid, long totalCaught) {
        Long startMs = JOB_START_MS.get(jobUuid);
        // There is no rate until a start time exists and something has been caught.
        if (startMs == null || totalCaught == 0) return "Fishing\u2026 " + totalCaught + " caught";
        long elapsedMs = System.currentTimeMillis() - startMs;
        // The rate is held back for the first second so a tiny elapsed time cannot print a huge
        // figure.
        if (elapsedMs < 1_000L) return "Fishing\u2026 " + totalCaught + " caught";
        double perMin = totalCaught / (elapsedMs / 60_000.0);
        // The rate is rounded to tenths by hand. 7 caught over 90 000 ms is 4.666…/min, giving 47
        // tenths and "4.7/min".
        long tenths = Math.round(perMin * 10);
        long whole = tenths / 10;
        long frac  = tenths % 10;
        return "Fishing\u2026 " + totalCaught + " caught (" + whole + "." + frac + "/min)";
    }

    private static ItemStack resolveRod(UUID workerUuid, List<Container> chests) {
        ItemStack cached = WORKER_ROD.get(workerUuid);
        // The cached rod is reused while it is still a non-empty fishing rod with durability left.
        // A max damage of 0 means it has no durability limit.
        if (cached != null && !cached.isEmpty() && cached.is(Items.FISHING_ROD)
                && (cached.getMaxDamage() == 0 || cached.getDamageValue() < cached.getMaxDamage())) {
            return cached;
        }
        WORKER_ROD.remove(workerUuid);
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack slot = chest.getItem(s);
                // The first usable rod is taken, in chest order and then slot order.
                if (!slot.isEmpty() && slot.is(Items.FISHING_ROD)
                        && (slot.getMaxDamage() <= 0 || slot.getDamageValue() < slot.getMaxDamage())) {
                    WORKER_ROD.put(workerUuid, slot);
                    return slot;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    private static List<ItemStack> rollFishingFish(ServerLevel level, int luckLevel,
                                                    Vec3 origin, ItemStack rod) {
        LootTable table =
                level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING_FISH);
        // A missing table yields no fish, but the caller still applies mending and damage.
        if (table == LootTable.EMPTY) return List.of();
        LootParams params = fishingParams(level, luckLevel, origin, rod);
        return table.getRandomItems(params);
    }

    private static LootParams fishingParams(
            ServerLevel level, int luckLevel, Vec3 origin, ItemStack rod) {
        // Luck is the Luck of the Sea level, which shifts the loot table's weights.
        return new LootParams.Builder(level)
                .withLuck(luckLevel)
                .withParameter(LootContextParams.ORIGIN, origin)
                .withParameter(LootContextParams.TOOL,
                        rod == null ? ItemStack.EMPTY : rod)
                .create(LootContextParamSets.FISHING);
    }

    private static List<ItemStack> rollFishingJunk(ServerLevel level, int luckLevel,
                                                    Vec3 origin, ItemStack rod) {
        LootTable table =
                level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING_JUNK);
        if (table == LootTable.EMPTY) return List.of();
        LootParams params = fishingParams(level, luckLevel, origin, rod);
        return table.getRandomItems(params);
    }

    private static int getEnchantmentLevel(ItemStack rod, ResourceKey<Enchantment> key) {
        // This matches the enchantment by registry key; a rod without it reports level 0.
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : rod.getEnchantments().entrySet()) {
            if (entry.getKey().is(key)) return entry.getIntValue();
        }
        return 0;
    }
}
