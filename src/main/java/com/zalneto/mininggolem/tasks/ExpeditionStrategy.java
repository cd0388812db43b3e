/*
 * Runs a cave expedition one tick at a time for each worker on a job. It keeps a per-job queue of
 * ore positions, filled by a breadth-first flood through air connected to the job area's center.
 * Each tick the worker takes the front ore and adds one tick of progress. Once progress reaches
 * the computed break time, it checks that the drops have room, breaks the block and deposits the
 * drops, then wears the tool and charges the worker health. State survives between ticks in static
 * maps keyed by job or worker UUID, and onJobCompleted drops the queue, depth and ore-count
 * entries for the job.
 */
package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.ModTags;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.mining.BreakMechanics;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.mining.SkipPredicate;
import com.zalneto.mininggolem.mining.ToolCategory;
import com.zalneto.mininggolem.mining.ToolRouter;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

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
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;

public final class ExpeditionStrategy implements TaskStrategy {
    public static final String ID = "expedition";

    /**
     * Read from Config on every call, so a changed value takes effect at the next scan.
     */
    private static int queueCap() { return Config.expeditionQueueCap(); }
    private static int bfsMaxDepth() { return Config.expeditionBfsMaxDepth(); }

    /**
     * Game tick of the last scan per job; a scan runs only when the job's queue is empty and the
     * cooldown has passed.
     */
    private static final Map<UUID, Long> LAST_RESCAN_TICK = new HashMap<>();
    /**
     * One queue per job, shared by every worker on it, ordered nearest-first to the area center
     * when filled.
     */
    public static final Map<UUID, Deque<BlockPos>> ORE_QUEUES = new HashMap<>();

    /**
     * Health per worker; a missing entry counts as HEALTH_START.
     */
    public static final Map<UUID, Integer> WORKER_HEALTH = new HashMap<>();
    /**
     * Largest air depth the last scan reached, shown in status text as depth/max.
     */
    public static final Map<UUID, Integer> JOB_LAST_DEPTH = new HashMap<>();
    public static final Map<UUID, Integer> JOB_LAST_ORE_COUNT = new HashMap<>();
    /**
     * Workers that already had one armor pass; the pass is not repeated even if it found nothing.
     */
    public static final Set<UUID> WORKER_ARMOR_EQUIPPED = new HashSet<>();


    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST,
        EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    /**
     * Parallel to ARMOR_SLOTS: index i is the flat reduction for slot i, so a full set gives 7.
     */
    private static final int[] ARMOR_SLOT_BASE_REDUCTION = {1, 3, 2, 1};
    private static final int HEALTH_START = 100;
    /**
     * Dropping below this with a copper ingot in a chest restores health to HEALTH_START.
     */
    private static final int HEALTH_HEAL_THRESHOLD = 50;

    /**
     * isOre also accepts three nether blocks that these tags don't cover.
     */
    private static final List<TagKey<Block>> ORE_TAGS = List.of(
        ModTags.COAL_ORES,   BlockTags.IRON_ORES,   BlockTags.GOLD_ORES,
        ModTags.DIAMOND_ORES, ModTags.REDSTONE_ORES, ModTags.LAPIS_ORES,
        ModTags.EMERALD_ORES, BlockTags.COPPER_ORES
    );

    @Override public String taskTypeId() { return ID; }
    @Override public String displayLabel(GolemJob job) { return "Cave Expedition"; }

    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        ORE_QUEUES.remove(job.getUuid());
        JOB_LAST_DEPTH.remove(job.getUuid());
        JOB_LAST_ORE_COUNT.remove(job.getUuid());
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job, ServerLevel level,
                        List<Container> chests, CursorQueue queue) {

        // Do nothing while the worker's own chunk is unloaded.
        if (!level.hasChunkAt(worker.blockPosition())) return;

        // Set after each finished break; the entry is cleared once the cooldown has passed so
        // later ticks skip this lookup.
        Long readyAt = MiningTicker.NEXT_BREAK_TICK.get(workerUuid);
        if (readyAt != null) {
            if (level.getGameTime() < readyAt) return;
            MiningTicker.NEXT_BREAK_TICK.remove(workerUuid);
        }

        Set<ToolCategory> categories = ToolRouter.availableCategories(job, workerUuid);
        boolean hasPickaxe = categories.contains(ToolCategory.PICKAXE);
        // Only one attempt per tick to fetch a pickaxe from the chests; the categories are
        // recomputed so the skip check below sees the new tool.
        if (!hasPickaxe && !chests.isEmpty()) {
            ToolRouter.ensureToolFor(level, job, workerUuid, ToolCategory.PICKAXE, chests);
            categories = ToolRouter.availableCategories(job, workerUuid);
            hasPickaxe = categories.contains(ToolCategory.PICKAXE);
        }
        if (!hasPickaxe) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Returning to base");
            job.setStatusText("Returning to base — no pickaxe");
            return;
        }

        UUID jobUuid = job.getUuid();
        Deque<BlockPos> oreQueue = ORE_QUEUES.computeIfAbsent(jobUuid, k -> new ArrayDeque<>());

        // The queue is refilled only once it is empty, never topped up while ores remain.
        if (oreQueue.isEmpty()) {
            long now = level.getGameTime();
            long lastRescan = LAST_RESCAN_TICK.getOrDefault(jobUuid, Long.MIN_VALUE);
            int cooldown = Config.expeditionRescanCooldownTicks();
            // Never scanned yet: scan right away (now - MIN_VALUE would overflow)
            if (lastRescan == Long.MIN_VALUE || now - lastRescan >= cooldown) {
                scanForOresViaBfs(job, level, oreQueue);
                LAST_RESCAN_TICK.put(jobUuid, now);
            }
        }

        // Still empty after a scan, or the cooldown blocked the scan.
        if (oreQueue.isEmpty()) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "No ores in range");
            int d = JOB_LAST_DEPTH.getOrDefault(jobUuid, 0);
            job.setStatusText("Idle — no ores (depth " + d + "/" + bfsMaxDepth() + ")");
            return;
        }

        // The ore is taken off the front and pushed back at the front when unfinished, so it stays
        // current across ticks until broken.
        BlockPos cursor = oreQueue.poll();
        // Progress belongs to one ore: a worker whose ore was broken by another worker, or
        // dropped, starts the next ore from nothing.
        if (!cursor.equals(job.getPerWorkerCursor().put(workerUuid, cursor))) job.getPerWorkerProgress().remove(workerUuid);

        BlockState state = level.getBlockState(cursor);
        // A block that is no longer an ore is dropped from the queue, not pushed back.
        if (!isOre(state)) {
            job.getPerWorkerProgress().remove(workerUuid);
            return;
        }

        SkipPredicate.SkipResult skip = SkipPredicate.check(level, cursor, job, categories);
        // Only NO_SKIP and BOUNDARY go on; any other result drops this ore for good.
        if (skip != SkipPredicate.SkipResult.NO_SKIP && skip != SkipPredicate.SkipResult.BOUNDARY) {
            job.getPerWorkerProgress().remove(workerUuid);
            return;
        }

        ItemStack tool = ToolRouter.ensureToolFor(level, job, workerUuid, ToolCategory.PICKAXE, chests);
        boolean handMining = false;
        float handPenalty = 1.0f;
        // Bare hands are allowed only on blocks that drop without the correct tool, at half speed
        // unless destroy speed is zero or below.
        if (tool.isEmpty()) {
            if (state.requiresCorrectToolForDrops()) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Returning to base");
                job.setStatusText("Returning to base — no pickaxe");
                return;
            }
            handMining = true;
            float raw = state.getDestroySpeed(level, cursor);
            handPenalty = raw <= 0 ? 1.0f : 0.5f;
        }

        if (!handMining) {
            ToolRouter.syncMainhand(job, workerUuid, ToolCategory.PICKAXE, worker);
        }

        float hardness = state.getDestroySpeed(level, cursor);
        float speed = handMining ? handPenalty : BreakMechanics.getMiningSpeed(tool, state);
        boolean harvest = handMining || BreakMechanics.canHarvest(tool, state);
        float speedBonus = (float) Config.baseSpeedMultiplier();
        // Break time is divided by the speed multiplier and rounded up, at least 1: a base of 30
        // ticks with multiplier 2.0 gives 15, with 0.5 gives 60.
        int ticks = Math.max(1, (int) Math.ceil(
            BreakMechanics.ticksToBreak(hardness, speed, harvest) / speedBonus));

        int prog = job.getPerWorkerProgress().getOrDefault(workerUuid, 0) + 1;
        job.getPerWorkerProgress().put(workerUuid, prog);

        MiningTicker.LAST_THOUGHT.put(workerUuid, "Mining " + state.getBlock().getName().getString());

        // Crack stage scales progress onto 0 to 9: prog 5 of 15 ticks gives 3.
        int stage = (int) (9.0 * prog / ticks);
        level.destroyBlockProgress(worker.getId(), cursor, stage);

        if (worker instanceof LivingEntity swingEntity) {
            // Swing every 6/multiplier ticks, at least 1; multiplier 2.0 gives 3, so swings land
            // on prog 1, 4, 7 and so on.
            int swingIvl = Math.max(1, (int) Math.round(6.0 / Math.max(0.1, speedBonus)));
            if ((prog - 1) % swingIvl == 0) level.broadcastEntityEvent(swingEntity, (byte) 4);
        }

        if (prog >= ticks) {
            level.destroyBlockProgress(worker.getId(), cursor, -1);

            List<ItemStack> drops = BreakMechanics.getDrops(
                level, cursor, state, handMining ? ItemStack.EMPTY : tool, worker);
            List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
            // Room is checked before the block is broken, so when it is full the ore stays in the
            // world.
            ChestRouter.DepositResult pre = ChestRouter.checkDepositWithHopperPriority(drops, hoppers, chests);
            if (pre == ChestRouter.DepositResult.HOPPERS_FULL) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
                job.setStatusText("⏸ Hoppers full — waiting for space");
                level.destroyBlockProgress(worker.getId(), cursor, stage);
                oreQueue.addFirst(cursor);
                // Progress is rolled back by one so the next tick reaches the break time again and
                // retries the deposit.
                job.getPerWorkerProgress().put(workerUuid, prog - 1);
                return;
            }
            if (pre == ChestRouter.DepositResult.CHESTS_FULL) {
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Chests full");
                job.setStatusText("⏸ Expedition — chests full, empty to resume");
                level.destroyBlockProgress(worker.getId(), cursor, stage);
                oreQueue.addFirst(cursor);
                job.getPerWorkerProgress().put(workerUuid, prog - 1);
                return;
            }

            // Drops were already computed with the tool, so the block is broken without spawning
            // its own.
            level.destroyBlock(cursor, false, null);
            if (!chests.isEmpty() || !hoppers.isEmpty()) {
                ChestRouter.depositWithHopperPriority(drops, hoppers, chests);
            } else {
                // Fallback: no chest or hopper to collect into — drop items in world
                for (ItemStack s : drops) {
                    if (!s.isEmpty()) Block.popResource(level, cursor, s);
                }
            }

            if (!handMining && worker instanceof LivingEntity livingEntity) {
                BreakMechanics.damageTool(tool, livingEntity, level);
            }
             // A stack emptied by damageTool means the pickaxe broke; only the pickaxe slot is
             // cleared, shovel and axe are kept.
             if (tool.isEmpty()) {
                 GolemJob.ToolSlots cur = job.getWorkerTools().get(workerUuid);
                 if (cur != null)
                 job.getWorkerTools().put(workerUuid,
                 new GolemJob.ToolSlots(ItemStack.EMPTY, cur.shovel(), cur.axe()));
                 }


            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, cursor, Block.getId(state));

            job.setTotalBlocksMined(job.getTotalBlocksMined() + 1);

            int depth = JOB_LAST_DEPTH.getOrDefault(jobUuid, 0);
            int queued = oreQueue.size();
            job.setStatusText("Expedition: depth " + depth + "/" + bfsMaxDepth()
                + ", " + job.getTotalBlocksMined() + " mined, " + queued + " queued");

            // Every finished ore costs health, even a hand-mined one.
            applyOreDamage(worker, workerUuid, job, level, chests, cursor, tool, handMining);

            job.getPerWorkerProgress().remove(workerUuid);
            // The next ore waits at least the configured cooldown; the check near the top of
            // perTick enforces it.
            MiningTicker.NEXT_BREAK_TICK.put(workerUuid,
                level.getGameTime() + Config.minBreakCooldownTicks());
        } else {
            // Not finished: back to the front so this worker resumes it next tick.
            oreQueue.addFirst(cursor);
        }
    }

    /**
     * Damage starts at 5, minus the tool tier, plus 3 in light below 8, minus armor, at least 1
     * after each subtraction. With a diamond pickaxe in the dark that is 5-3+3=5, and a full set
     * without enchantments (7) brings it to 1. Bare hands in the dark give 5+2+3=10.
     */
    private static void applyOreDamage(Entity worker, UUID workerUuid, GolemJob job,
                                       ServerLevel level, List<Container> chests,
                                       BlockPos miningPos, ItemStack tool, boolean handMining) {
        if (!WORKER_ARMOR_EQUIPPED.contains(workerUuid) && worker instanceof LivingEntity le) {
            tryEquipArmor(le, chests);
            WORKER_ARMOR_EQUIPPED.add(workerUuid);
        }

        int health = WORKER_HEALTH.getOrDefault(workerUuid, HEALTH_START);
        int damage = 5;
        damage = Math.max(1, damage - toolTierReduction(tool, handMining));
        int light = level.getMaxLocalRawBrightness(miningPos);
        if (light < 8) damage += 3;
        if (worker instanceof LivingEntity le) {
            damage = Math.max(1, damage - computeArmorReduction(le));
        }

        health -= damage;

        // The heal check runs before the death check, so a hit that would take health to zero or
        // below is undone when a copper ingot is available.
        if (health < HEALTH_HEAL_THRESHOLD && !chests.isEmpty()) {
            boolean used = ChestRouter.consume(chests, Items.COPPER_INGOT, 1);
            if (used) {
                health = HEALTH_START;
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Healed with copper ingot");
            }
        }

        // At zero or below the health entry is removed and the worker is killed with maximum
        // damage.
        if (health <= 0) {
            WORKER_HEALTH.remove(workerUuid);
            if (worker instanceof LivingEntity le && le.isAlive()) {
                le.hurt(level.damageSources().fellOutOfWorld(), Float.MAX_VALUE);
            }
        } else {
            WORKER_HEALTH.put(workerUuid, health);
        }
    }

    /**
     * A negative result raises damage: bare hands, wooden or golden picks add 2.
     */
    private static int toolTierReduction(ItemStack tool, boolean handMining) {
        if (handMining || tool.isEmpty()) return -2;
        Item item = tool.getItem();
        if (item == Items.NETHERITE_PICKAXE) return 4;
        if (item == Items.DIAMOND_PICKAXE)   return 3;
        if (item == Items.IRON_PICKAXE)      return 1;
        if (item == Items.STONE_PICKAXE)     return 0;
        return -2; // wooden, golden or any other
    }

    /**
     * For each empty armor slot, takes one item from the first stack in any chest whose equippable
     * slot matches, then moves to the next slot.
     */
    private static void tryEquipArmor(LivingEntity worker, List<Container> chests) {
        if (chests.isEmpty()) return;
        for (int si = 0; si < ARMOR_SLOTS.length; si++) {
            EquipmentSlot slot = ARMOR_SLOTS[si];
            if (!worker.getItemBySlot(slot).isEmpty()) continue;
            outer:
            for (Container chest : chests) {
                for (int i = 0; i < chest.getContainerSize(); i++) {
                    ItemStack stack = chest.getItem(i);
                    if (stack.isEmpty()) continue;
                    net.minecraft.world.item.equipment.Equippable eq =
                        stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
                    if (eq == null || eq.slot() != slot) continue;
                    ItemStack extracted = chest.removeItem(i, 1);
                    chest.setChanged();
                    worker.setItemSlot(slot, extracted);
                    break outer;
                }
            }
        }
    }

    /**
     * Each worn piece adds its slot's flat value plus its Protection level.
     */
    private static int computeArmorReduction(LivingEntity worker) {
        int reduction = 0;
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            ItemStack piece = worker.getItemBySlot(ARMOR_SLOTS[i]);
            if (piece.isEmpty()) continue;
            reduction += ARMOR_SLOT_BASE_REDUCTION[i];
            reduction += getEnchantmentLevel(piece, Enchantments.PROTECTION);
        }
        return reduction;
    }

    /**
     * Returns the level of the first enchantment on the stack matching the key, or 0 if none
     * matches.
     */
    private static int getEnchantmentLevel(ItemStack stack,
            net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> enchId) {
        for (Object2IntMap.Entry<Holder<net.minecraft.world.item.enchantment.Enchantment>> entry :
                stack.getEnchantments().entrySet()) {
            if (entry.getKey().is(enchId)) return entry.getIntValue();
        }
        return 0;
    }

    /**
     * Breadth-first over air only, starting at air at or beside the area center. Each of the six
     * neighbors of a visited cell is tested: unvisited air under the depth limit is queued one
     * level deeper, and an ore is recorded. Only ores touching reachable air are found. depthQueue
     * is polled in step with bfsQueue, so each position keeps its own depth.
     */
    private static void scanForOresViaBfs(GolemJob job, ServerLevel level, Deque<BlockPos> oreQueue) {
        BlockPos anchor = job.getArea().getCenter();
        UUID jobUuid = job.getUuid();

        BlockPos airStart = findNearestAir(level, anchor);
        if (airStart == null) return;

        Set<BlockPos> visitedAir = new HashSet<>();
        Set<BlockPos> ores = new HashSet<>();
        Deque<BlockPos> bfsQueue = new ArrayDeque<>();
        Deque<Integer> depthQueue = new ArrayDeque<>();
        bfsQueue.add(airStart);
        depthQueue.add(0);
        visitedAir.add(airStart);
        int maxDepthReached = 0;
        int queueCap = queueCap();
        int bfsMaxDepth = bfsMaxDepth();

        // The flood stops early after collecting four times the queue cap (cap 16 stops at 64
        // ores), but only the cap nearest are queued.
        while (!bfsQueue.isEmpty() && ores.size() < queueCap * 4) {
            BlockPos current = bfsQueue.poll();
            int depth = depthQueue.poll();
            if (depth > maxDepthReached) maxDepthReached = depth;
            for (Direction d : Direction.values()) {
                BlockPos nb = current.relative(d);
                // Unloaded neighbors are neither entered nor tested, so the flood stays inside
                // loaded chunks.
                if (!level.hasChunkAt(nb)) continue;
                BlockState state = level.getBlockState(nb);
                if (state.isAir()) {
                    if (!visitedAir.contains(nb) && depth < bfsMaxDepth) {
                        visitedAir.add(nb);
                        bfsQueue.add(nb);
                        depthQueue.add(depth + 1);
                    }
                } else if (isOre(state) && !ores.contains(nb)) {
                    ores.add(nb);
                }
            }
        }

        // Recorded even when no ores are found, so the idle status can show how far the scan
        // reached.
        JOB_LAST_DEPTH.put(jobUuid, maxDepthReached);
        JOB_LAST_ORE_COUNT.put(jobUuid, ores.size());

        if (ores.isEmpty()) return;

        List<BlockPos> list = new ArrayList<>(ores);
        // Sorted by squared straight-line distance to the center, not by flood depth.
        list.sort((a, b) -> Integer.compare(distSq(a, anchor), distSq(b, anchor)));
        int cap = Math.min(list.size(), queueCap);
        for (int i = 0; i < cap; i++) {
            oreQueue.add(list.get(i).immutable());
        }
    }

    /**
     * Checks the anchor first, then its six neighbors; null means no scan happens and the queue
     * stays empty.
     */
    private static BlockPos findNearestAir(ServerLevel level, BlockPos anchor) {
        if (level.hasChunkAt(anchor) && level.getBlockState(anchor).isAir()) return anchor;
        for (Direction d : Direction.values()) {
            BlockPos nb = anchor.relative(d);
            if (level.hasChunkAt(nb) && level.getBlockState(nb).isAir()) return nb;
        }
        return null;
    }

    private static boolean isOre(BlockState state) {
        for (TagKey<Block> tag : ORE_TAGS) {
            // The predicate accepts every state, so this is a plain tag membership test.
            if (state.is(tag, s -> true)) return true;
        }
        Block block = state.getBlock();
        return block == Blocks.ANCIENT_DEBRIS
            || block == Blocks.NETHER_GOLD_ORE || block == Blocks.NETHER_QUARTZ_ORE;
    }

    /**
     * Squared distance avoids a square root; the order it gives matches true distance.
     */
    private static int distSq(BlockPos a, BlockPos b) {
        int dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return dx*dx + dy*dy + dz*dz;
    }
}
