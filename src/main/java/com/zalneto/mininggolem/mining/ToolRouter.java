package com.zalneto.mininggolem.mining;

import com.zalneto.mininggolem.job.ChestSlotKey;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.ToolKey;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Selects which tool to wield for the current target block and handles the
 * <b>worker ↔ shared-chest</b> tool reservations for a job. Each worker's
 * tool of a given category is reserved from a slot in one of the job's linked
 * chests and mirrored into the worker's {@link GolemJob.ToolSlots} entry.
 */
public final class ToolRouter {
    private ToolRouter() {}

    /**
     * Category from the block only (no item needed in hand). Hoe-mineable
     * blocks map to the axe, since there is no hoe category; anything not
     * tagged for shovel, axe or hoe falls back to the pickaxe.
     */
    public static ToolCategory categoryFor(BlockState state) {
        // The checks run in this order, so a block with several mineable tags takes the first
        // match: shovel beats axe, and axe beats hoe. Blocks with none of these tags, including
        // ones that need no tool, get PICKAXE.
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) return ToolCategory.SHOVEL;
        if (state.is(BlockTags.MINEABLE_WITH_AXE)) return ToolCategory.AXE;
        if (state.is(BlockTags.MINEABLE_WITH_HOE)) return ToolCategory.AXE;
        return ToolCategory.PICKAXE;
    }

    /** Which tool categories this worker has usable (unbroken) in its slot. */
    public static Set<ToolCategory> availableCategories(GolemJob job, UUID workerId) {
        GolemJob.ToolSlots slots = job.getWorkerTools().get(workerId);
        // A worker with no entry gets an empty set, never null. Each call builds a new EnumSet, so
        // callers may change it freely.
        if (slots == null) return EnumSet.noneOf(ToolCategory.class);
        Set<ToolCategory> result = EnumSet.noneOf(ToolCategory.class);
        if (isUsable(slots.pickaxe())) result.add(ToolCategory.PICKAXE);
        if (isUsable(slots.shovel())) result.add(ToolCategory.SHOVEL);
        if (isUsable(slots.axe())) result.add(ToolCategory.AXE);
        return result;
    }

    // =================================================================
    // Ensure the worker has the right tool, using the pre-built index
    // =================================================================

    /**
     * Ensure the worker has a usable tool of the given category, using the
     * job's own reservation map and claimed-slot set.
     *
     * <p>Lookup order:
     * <ol>
     *   <li>With no linked chests, return the worker's own slot tool if usable.</li>
     *   <li>If the worker already reserves a chest slot for this category and
     *       that slot still holds a usable tool of the category, keep it.
     *       Otherwise release the reservation.</li>
     *   <li>Consult the pre-built index via {@link GolemJob#getToolSlotIndex()}
     *       and reserve the best unclaimed, usable tool of the category.</li>
     * </ol>
     *
     * <p>Whenever a tool is kept or reserved, it is also mirrored into the
     * worker's {@link GolemJob.ToolSlots}.
     */
    public static ItemStack ensureToolFor(ServerLevel level, GolemJob job, UUID workerId,
                                          ToolCategory required, List<Container> linkedChests) {
        // This uses the job's own reservation map and claimed-slot view, so any reservation made
        // here stays recorded on the job.
        return ensureToolFor(level, job, workerId, required, linkedChests,
                job.getToolSlotReservations(), job.getClaimedSlotsView());
    }

    /**
     * Variant of {@link #ensureToolFor(ServerLevel, GolemJob, UUID, ToolCategory,
     * List)} that operates on a caller-supplied reservation map, together with
     * the job's claimed-slot set.
     */
    public static ItemStack ensureToolFor(ServerLevel level, GolemJob job, UUID workerId,
                                          ToolCategory required, List<Container> linkedChests,
                                          Map<ToolKey, ChestSlotKey> reservations) {
        return ensureToolFor(level, job, workerId, required, linkedChests,
                reservations, job.getClaimedSlotsView());
    }

    /**
     * Full-parameter variant of {@link #ensureToolFor(ServerLevel, GolemJob, UUID,
     * ToolCategory, List, Map)}. Takes both a custom reservation map and a
     * caller-supplied claimed-slot set; reservations made here are written into
     * those two collections.
     */
    public static ItemStack ensureToolFor(ServerLevel level, GolemJob job, UUID workerId,
                                          ToolCategory required, List<Container> linkedChests,
                                          Map<ToolKey, ChestSlotKey> reservations,
                                          Set<ChestSlotKey> claimedView) {
        // With no chests, no reservation is read, released or made. The stack returned is the one
        // already held in the worker's ToolSlots.
        if (linkedChests.isEmpty()) {
            GolemJob.ToolSlots slots = job.getWorkerTools()
                    .getOrDefault(workerId, GolemJob.ToolSlots.empty());
            // Return any usable tool; caller only acts on isEmpty() + category match.
            ItemStack cached = slotFor(slots, required);
            return isUsable(cached) ? cached : ItemStack.EMPTY;
        }

        ToolKey toolKey = new ToolKey(workerId, required);
        ChestSlotKey existing = reservations.get(toolKey);
        // A reservation is kept only while its chest index fits the current chest list. If the
        // index no longer fits, the else branch below releases it.
        if (existing != null && existing.chestIndex() < linkedChests.size()) {
            Container reservedChest = linkedChests.get(existing.chestIndex());
            if (reservedChest != null && existing.slotIndex() < reservedChest.getContainerSize()) {
                ItemStack reservedStack = reservedChest.getItem(existing.slotIndex());
                // Since the slot was reserved, it may have been emptied, refilled with another
                // category, or its tool worn out. Each of these drops the reservation.
                if (!reservedStack.isEmpty()
                        && categoryOf(reservedStack) == required
                        && isUsable(reservedStack)) {
                    // Mirror the still-valid reserved tool into the worker's slots.
                    GolemJob.ToolSlots slots = job.getWorkerTools()
                            .getOrDefault(workerId, GolemJob.ToolSlots.empty());
                    // The kept tool is mirrored again on every call, so ToolSlots keeps following
                    // the chest contents.
                    job.getWorkerTools().put(workerId, withSlot(slots, required, reservedStack));
                    return reservedStack;
                }
            }
            // Releasing here takes the stale key out of the claimed set. Otherwise that slot would
            // stay locked against every worker even after it is refilled.
            releaseReservation(reservations, claimedView, toolKey);
        } else if (existing != null) {
            releaseReservation(reservations, claimedView, toolKey);
        }

        List<ChestSlotKey> indexed = job.getToolSlotIndex().get(required);
        // With no indexed slots for the category, this returns EMPTY and reserves nothing. The
        // worker's ToolSlots entry is not cleared.
        if (indexed == null || indexed.isEmpty()) return ItemStack.EMPTY;

        // Pick the best unclaimed, usable tool of this category from the index.
        ItemStack best = ItemStack.EMPTY;
        // The -1 values are read only when best is non-empty, and best becomes non-empty only
        // together with real indices.
        int bestChestIdx = -1, bestSlotIdx = -1;
        for (ChestSlotKey key : indexed) {
            // Slots claimed by any worker are skipped. Every index entry is checked again against
            // the chest contents below, because the index can lag behind what the chests now hold.
            if (claimedView.contains(key)) continue;
            int ci = key.chestIndex(), si = key.slotIndex();
            if (ci < 0 || ci >= linkedChests.size()) continue;
            Container chest = linkedChests.get(ci);
            if (chest == null || si < 0 || si >= chest.getContainerSize()) continue;
            ItemStack candidate = chest.getItem(si);
            if (candidate.isEmpty()) continue;
            if (categoryOf(candidate) != required) continue;
            if (!isUsable(candidate)) continue;
            // While best is still empty, the first valid candidate wins. After that a candidate
            // replaces best only on a strict improvement, so among equal tools the earliest index
            // entry is kept.
            if (better(candidate, best)) {
                best = candidate; bestChestIdx = ci; bestSlotIdx = si;
            }
        }
        if (!best.isEmpty()) {
            ChestSlotKey newSlot = new ChestSlotKey(bestChestIdx, bestSlotIdx);
            // The map entry and the claimed key are written together. releaseReservation finds the
            // claimed key to remove through the map entry.
            reservations.put(toolKey, newSlot);
            claimedView.add(newSlot);
            // Mirror the newly reserved tool into the worker's slots.
            GolemJob.ToolSlots slots = job.getWorkerTools()
                    .getOrDefault(workerId, GolemJob.ToolSlots.empty());
            job.getWorkerTools().put(workerId, withSlot(slots, required, best));
        }
        return best;
    }

    /** Purge a worker+category reservation, including its claimed-slot lock. */
    private static void releaseReservation(Map<ToolKey, ChestSlotKey> reservations,
                                           Set<ChestSlotKey> claimedView, ToolKey toolKey) {
        ChestSlotKey removed = reservations.remove(toolKey);
        if (removed != null) claimedView.remove(removed);
    }

    // =================================================================
    // Re-evaluate a worker's reserved tool for `category` in case the
    // chests now hold a strictly better one. Reuses the existing
    // `better(candidate, current)` ordering.
    // =================================================================

    /**
     * Re-check whether the <b>shared chests</b> hold a strictly better,
     * unclaimed tool of {@code category} than the one the worker currently
     * reserves, and if so move the reservation to that slot.
     *
     * <p>With no current reservation, tries to reserve one via
     * {@link #ensureToolFor}. If the reserved slot is out of range, the
     * reservation is dropped; if it no longer holds a usable tool of the
     * category, the reservation is dropped and a fresh one is pulled.
     *
     * <p>Returns {@code true} if the worker ended up with a newly reserved or
     * pulled tool, {@code false} otherwise. Returns {@code false} at once when
     * {@code linkedChests} is empty.
     */
    public static boolean reevaluateTool(ServerLevel level, GolemJob job, UUID workerId,
                                         ToolCategory category, List<Container> linkedChests) {
        // With no chests, any existing reservation is left as it is.
        if (linkedChests.isEmpty()) return false;

        Map<ToolKey, ChestSlotKey> reservations = job.getToolSlotReservations();
        Set<ChestSlotKey> claimedView = job.getClaimedSlotsView();
        ToolKey toolKey = new ToolKey(workerId, category);
        ChestSlotKey existing = reservations.get(toolKey);
        if (existing == null) {
            // No reservation for this category yet: try to pull one.
            ItemStack pulled = ensureToolFor(level, job, workerId, category, linkedChests,
                    reservations, claimedView);
            // This is true only if ensureToolFor actually reserved a tool.
            return !pulled.isEmpty();
        }

        // Is the current reserved slot still in range? If not, drop the reservation.
        if (existing.chestIndex() < 0 || existing.chestIndex() >= linkedChests.size()) {
            // An out-of-range reservation is dropped without pulling a replacement, so the worker
            // has no reservation for this category until the next ensureToolFor call.
            releaseReservation(reservations, claimedView, toolKey);
            return false;
        }
        Container reservedChest = linkedChests.get(existing.chestIndex());
        if (reservedChest == null
                || existing.slotIndex() < 0
                || existing.slotIndex() >= reservedChest.getContainerSize()) {
            releaseReservation(reservations, claimedView, toolKey);
            return false;
        }
        ItemStack currentStack = reservedChest.getItem(existing.slotIndex());
        if (currentStack.isEmpty()
                || categoryOf(currentStack) != category
                || !isUsable(currentStack)) {
            // After this release, ensureToolFor sees no existing reservation and goes straight to
            // the index scan.
            releaseReservation(reservations, claimedView, toolKey);
            // Drop the slot reservation; then PULL via ensureToolFor for a fresh slot.
            ItemStack pulled = ensureToolFor(level, job, workerId, category, linkedChests,
                    reservations, claimedView);
            return !pulled.isEmpty();
        }

        // Walk the pre-built index for a strictly better candidate than the
        // current reservation, using `better` as the single comparison.
        ItemStack best = currentStack;
        int bestCi = existing.chestIndex(), bestSi = existing.slotIndex();
        List<ChestSlotKey> indexed = job.getToolSlotIndex().get(category);
        // With no index list, the current reservation stands.
        if (indexed == null) return false;

        for (ChestSlotKey key : indexed) {
            int ci = key.chestIndex(), si = key.slotIndex();
            // Skip the current slot itself and slots claimed by others.
            if (ci == existing.chestIndex() && si == existing.slotIndex()) continue;
            if (claimedView.contains(key)) continue;
            if (ci < 0 || ci >= linkedChests.size()) continue;
            Container chest = linkedChests.get(ci);
            if (chest == null || si < 0 || si >= chest.getContainerSize()) continue;
            ItemStack cand = chest.getItem(si);
            if (cand.isEmpty()) continue;
            if (categoryOf(cand) != category) continue;
            if (!isUsable(cand)) continue;
            // best starts as the current tool, so a replacement must strictly beat it. On a tie
            // the reservation stays put.
            if (better(cand, best)) {
                best = cand; bestCi = ci; bestSi = si;
            }
        }

        // Indices that have not changed mean nothing strictly better was found.
        if (bestCi == existing.chestIndex() && bestSi == existing.slotIndex()) return false;

        // Strict improvement: release the old reservation, claim the new slot
        // and mirror the better tool into the worker's slots.
        ChestSlotKey newSlot = new ChestSlotKey(bestCi, bestSi);
        // The release must come before the put. releaseReservation removes the entry by toolKey,
        // so putting first would release the new slot and leave the old one claimed.
        releaseReservation(reservations, claimedView, toolKey);
        reservations.put(toolKey, newSlot);
        claimedView.add(newSlot);
        GolemJob.ToolSlots slots = job.getWorkerTools()
                .getOrDefault(workerId, GolemJob.ToolSlots.empty());
        job.getWorkerTools().put(workerId, withSlot(slots, category, best));
        return true;
    }

    // =================================================================
    // CLASSIFICATION
    // =================================================================

    /** Which {@link ToolCategory} an ItemStack belongs to, or {@code null}.
     *  Checks the ShovelItem / AxeItem classes first, then the pickaxe,
     *  shovel and axe item tags. */
    public static ToolCategory categoryOf(ItemStack stack) {
        // Non-tools give null. Callers compare the result against a non-null category, so null
        // never matches.
        if (stack.isEmpty()) return null;
        // Class-based check first.
        if (stack.getItem() instanceof ShovelItem) return ToolCategory.SHOVEL;
        if (stack.getItem() instanceof AxeItem) return ToolCategory.AXE;
        if (stack.is(ItemTags.PICKAXES)) return ToolCategory.PICKAXE;
        if (stack.is(ItemTags.SHOVELS)) return ToolCategory.SHOVEL;
        if (stack.is(ItemTags.AXES)) return ToolCategory.AXE;
        return null;
    }

    // =================================================================
    // ENTITY MAIN-HAND MIRRORING
    // =================================================================

    /**
     * Mirror the worker's tool of the active category into the entity's
     * MAIN_HAND slot (empty if the worker has no tool slots). Does nothing for
     * entities that are not mobs.
     */
    public static void syncMainhand(GolemJob job, UUID workerId, ToolCategory active,
                                    Entity golemEntity) {
        if (!(golemEntity instanceof Mob mob)) return;
        GolemJob.ToolSlots slots = job.getWorkerTools().get(workerId);
        // No ToolSlots entry clears the hand. The slot stack is shown as it is, with no usability
        // check.
        ItemStack display = slots == null ? ItemStack.EMPTY : slotFor(slots, active);
        mob.setItemInHand(InteractionHand.MAIN_HAND, display);
    }

    // =================================================================
    // INTERNAL HELPERS
    // =================================================================

    private static boolean isUsable(ItemStack stack) {
        // Accepts null, so callers can pass slot values without checking them first.
        if (stack == null || stack.isEmpty()) return false;
        int maxDmg = stack.getMaxDamage();
        // A max damage of 0 means the item cannot be damaged, so it is always usable. With max
        // 250, damage 249 is usable and damage 250 is not.
        return maxDmg == 0 || stack.getDamageValue() < maxDmg;
    }

    private static ItemStack slotFor(GolemJob.ToolSlots slots, ToolCategory cat) {
        // This switch expression has no default, so adding a ToolCategory constant makes it fail
        // to compile until a case is added here and in withSlot.
        return switch (cat) {
            case PICKAXE -> slots.pickaxe();
            case SHOVEL -> slots.shovel();
            case AXE -> slots.axe();
        };
    }

    /**
     * ToolSlots is replaced rather than mutated. The two other slots are copied over unchanged.
     */
    private static GolemJob.ToolSlots withSlot(GolemJob.ToolSlots original,
                                                ToolCategory cat, ItemStack stack) {
        return switch (cat) {
            case PICKAXE -> new GolemJob.ToolSlots(stack, original.shovel(), original.axe());
            case SHOVEL -> new GolemJob.ToolSlots(original.pickaxe(), stack, original.axe());
            case AXE -> new GolemJob.ToolSlots(original.pickaxe(), original.shovel(), stack);
        };
    }

    /**
     * Strictly-better compare on two same-category tool stacks. An empty
     * {@code current} is always beaten. Otherwise: prefer higher mining speed,
     * then higher remaining durability. Equal tools are not "better", so a
     * tool is only replaced on a strict improvement.
     */
    private static boolean better(ItemStack candidate, ItemStack current) {
        // An empty current always loses, which is what seeds both index scans.
        if (current.isEmpty()) return true;
        float candidateSpeed = miningSpeed(candidate);
        float currentSpeed = miningSpeed(current);
        // Speed decides first. A speed-8.0 tool beats a speed-6.0 one even when nearly broken, and
        // durability only breaks exact speed ties.
        if (candidateSpeed != currentSpeed) return candidateSpeed > currentSpeed;
        return remainingDurability(candidate) > remainingDurability(current);
    }

    static float miningSpeed(ItemStack stack) {
        Tool tool = stack.get(DataComponents.TOOL);
        // A stack without a TOOL component ranks as speed 1.0. A tool ranks by the fastest of its
        // rules, which hold a tier's speed on its own blocks, and its default speed.
        return tool != null ? tool.rules().stream().flatMap(r -> r.speed().stream())
                .reduce(tool.defaultMiningSpeed(), Float::max) : 1.0f;
    }

    private static int remainingDurability(ItemStack stack) {
        int maxDmg = stack.getMaxDamage();
        // At equal speed, an undamageable tool outranks any damageable one. For a damageable tool
        // with max 250 and damage 50, remaining durability is 200.
        if (maxDmg == 0) return Integer.MAX_VALUE;
        return maxDmg - stack.getDamageValue();
    }

}
