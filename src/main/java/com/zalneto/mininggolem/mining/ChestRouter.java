package com.zalneto.mininggolem.mining;

import com.zalneto.mininggolem.job.GolemJob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;

public final class ChestRouter {

    private ChestRouter() {}

    /** Three-way result for a deposit attempt.
     *
     * <p>{@link #DEPOSITED}: the chosen set of stores absorbs 100% of the drops, or no storage
     * is configured at all.</p>
     *
     * <p>{@link #HOPPERS_FULL}: hoppers were configured and rejected the drops; chests are NOT
     * tried in this attempt.</p>
     *
     * <p>{@link #CHESTS_FULL}: no hoppers configured, chests rejected the drops.</p> */
    public enum DepositResult { DEPOSITED, HOPPERS_FULL, CHESTS_FULL }

    /**
     * Only positions whose block is a hopper and whose block entity is a Container are kept, in
     * the job's position order. Chest positions and empty positions are skipped without error.
     */
    public static List<Container> resolveHoppers(ServerLevel level, GolemJob job) {
        List<Container> result = new ArrayList<>();
        for (BlockPos pos : job.getChestPositions()) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(Blocks.HOPPER)) continue;
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof Container c) result.add(c);
        }
        return result;
    }

    /** Atomic hopper-priority check. If the snapshot contains at least one hopper, the drops may
     * ONLY be deposited into hoppers — chests in the snapshot are deliberately ignored.
     *
     * @return {@code DEPOSITED} if the chosen set absorbs 100% or no storage is configured,
     *         {@code HOPPERS_FULL} if hoppers were the chosen set and rejected,
     *         {@code CHESTS_FULL} if no hoppers and chests rejected.
     */
    public static DepositResult checkDepositWithHopperPriority(List<ItemStack> drops,
                                                               List<Container> hoppers,
                                                               List<Container> chests) {
        // Once any hopper is present, the chests are never tried, even if they could take the
        // drops.
        if (!hoppers.isEmpty()) {
            return canFit(drops, hoppers) ? DepositResult.DEPOSITED : DepositResult.HOPPERS_FULL;
        }
        // An empty configuration reports DEPOSITED, so callers treat "nowhere to put it" as
        // success.
        if (chests.isEmpty()) return DepositResult.DEPOSITED; // no storage configured — nothing to reject
        return canFit(drops, chests) ? DepositResult.DEPOSITED : DepositResult.CHESTS_FULL;
    }

    /** Deposit with the same hopper-priority rule. Caller must have already verified the drops
     * fit via {@link #checkDepositWithHopperPriority}; this routine never spills past the chosen set. */
    public static void depositWithHopperPriority(List<ItemStack> drops,
                                                 List<Container> hoppers,
                                                 List<Container> chests) {
        // This picks the set by the same test as checkDepositWithHopperPriority, so drops checked
        // against hoppers are always written to hoppers.
        if (!hoppers.isEmpty()) {
            deposit(drops, hoppers);
        } else if (!chests.isEmpty()) {
            deposit(drops, chests);
        }
        // No storage configured → drops are not deposited anywhere
    }

    /**
     * Resolves every chest position on the job into a usable {@code Container},
     * collapsing vanilla chest halves into a single slot list.
     *
     * <p>For singles, returns the block entity directly. For halves we ask
     * {@code ChestBlock.getContainer(...)} for the combined container, so deposits
     * flow across both halves. If no combined container is available, we fall back
     * to whatever block entity is at the position.</p>
     */
    public static List<Container> resolveChests(ServerLevel level, GolemJob job) {
        List<Container> result = new ArrayList<>();
        // Both halves of a double chest are normally listed as separate positions. Marking the
        // partner keeps the combined container from appearing twice.
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos pos : job.getChestPositions()) {
            if (seen.contains(pos)) continue;
            Container resolved = resolveOneChest(level, pos);
            if (resolved != null) {
                result.add(resolved);
                // A position is marked only when it resolved to a container.
                seen.add(pos);
                BlockState state = level.getBlockState(pos);
                // The connected direction is read only for LEFT or RIGHT halves. A SINGLE chest
                // has no partner to mark.
                if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)
                        && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                    // Mark the partner so we don't add the combined container twice
                    Direction connected = ChestBlock.getConnectedDirection(state);
                    seen.add(pos.relative(connected));
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the position holds no Container block entity.
     */
    static Container resolveOneChest(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block instanceof ChestBlock chestBlock) {
            DoubleBlockCombiner.BlockType blockType = ChestBlock.getBlockType(state);
            if (blockType == DoubleBlockCombiner.BlockType.SINGLE) {
                BlockEntity be = level.getBlockEntity(pos);
                return be instanceof Container c ? c : null;
            }
            // Passing false means a blocked double chest yields null rather than the combined
            // container. The fallback below then uses only this half's own slots.
            Container combined = ChestBlock.getContainer(chestBlock, state, level, pos, false);
            if (combined != null) return combined;
            // Partner missing or otherwise blocking — fall back to whatever block entity is here
            BlockEntity be = level.getBlockEntity(pos);
            return be instanceof Container c ? c : null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof Container c ? c : null;
    }

    /** Snapshot-fits check: simulates inserting every drop into every chest. */
    public static boolean canFit(List<ItemStack> drops, List<Container> chests) {
        // An empty list can never fit anything. Callers that must treat "no storage" as success
        // check this before calling.
        if (chests.isEmpty()) return false;

        // Cheap O(slots) snapshot
        List<List<ItemStack>> snapshots = new ArrayList<>();
        for (Container c : chests) {
            List<ItemStack> snap = new ArrayList<>(c.getContainerSize());
            for (int s = 0; s < c.getContainerSize(); s++) snap.add(c.getItem(s).copy());
            snapshots.add(snap);
        }

        // Drops are placed one after another into the same snapshots, so earlier drops use up room
        // that later ones would need. deposit walks containers and slots in this same order with
        // the same rules. Keep the two in step, or a drop that passed the check can fail to land.
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            ItemStack remaining = drop.copy();
            found_full:
            for (List<ItemStack> snap : snapshots) {
                for (ItemStack slot : snap) {
                    // Partial stacks are topped up across every container before any empty slot is
                    // opened.
                    if (slot.isEmpty()) continue;
                    // Matching needs equal components, so a stack with a different enchantment or
                    // name is never topped up.
                    if (!ItemStack.isSameItemSameComponents(slot, remaining)) continue;
                    int space = slot.getMaxStackSize() - slot.getCount();
                    if (space <= 0) continue;
                    int transfer = Math.min(space, remaining.getCount());
                    slot.grow(transfer);
                    remaining.shrink(transfer);
                    if (remaining.isEmpty()) break found_full;
                }
            }
            if (!remaining.isEmpty()) {
                outer_empty:
                for (List<ItemStack> snap : snapshots) {
                    for (int i = 0; i < snap.size(); i++) {
                        if (snap.get(i).isEmpty()) {
                            snap.set(i, remaining.copy());
                            remaining.setCount(0);
                            break outer_empty;
                        }
                    }
                }
            }
            if (!remaining.isEmpty()) return false;
        }
        return true;
    }

    /** Deposit drops into the real chests. Caller must verify canFit() first. */
    public static void deposit(List<ItemStack> drops, List<Container> chests) {
        // The precondition matters here. Any count still left after both passes is placed nowhere.
        for (ItemStack drop : drops) {
            if (drop.isEmpty()) continue;
            ItemStack remaining = drop.copy();
            for (Container chest : chests) {
                boolean changed = false;
                for (int s = 0; s < chest.getContainerSize(); s++) {
                    ItemStack slot = chest.getItem(s);
                    if (slot.isEmpty()) continue;
                    if (!ItemStack.isSameItemSameComponents(slot, remaining)) continue;
                    int space = slot.getMaxStackSize() - slot.getCount();
                    if (space <= 0) continue;
                    int transfer = Math.min(space, remaining.getCount());
                    slot.grow(transfer);
                    // The grown stack is written back with setItem so the container registers the
                    // change.
                    chest.setItem(s, slot);
                    remaining.shrink(transfer);
                    changed = true;
                    if (remaining.isEmpty()) break;
                }
                // setChanged is called at most once per container per drop, and only when a slot
                // was touched.
                if (changed) chest.setChanged();
                if (remaining.isEmpty()) break;
            }
            if (!remaining.isEmpty()) {
                for (Container chest : chests) {
                    boolean changed = false;
                    for (int s = 0; s < chest.getContainerSize(); s++) {
                        if (chest.getItem(s).isEmpty()) {
                            chest.setItem(s, remaining.copy());
                            remaining.setCount(0);
                            changed = true;
                            break;
                        }
                    }
                    if (changed) chest.setChanged();
                    if (remaining.isEmpty()) break;
                }
            }
        }
    }

    /**
     * This matches by item only and ignores components. It can therefore count stacks that deposit
     * would not merge with.
     */
    public static int countItem(List<Container> chests, Item item) {
        int total = 0;
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack slot = chest.getItem(s);
                if (!slot.isEmpty() && slot.is(item)) total += slot.getCount();
            }
        }
        return total;
    }

    /** Returns the count of pairs that can be formed from {@code a + b}. */
    public static int countPairs(List<Container> chests, Item a, Item b) {
        // Example: 5 of a and 3 of b give 3 pairs.
        return Math.min(countItem(chests, a), countItem(chests, b));
    }

    /**
     * Consumes {@code amount} of {@code item} from the chests. For {@link Items#BOOK},
     * bookshelves count as books ×3, so the call grabs loose books first, then back-fills from
     * bookshelves (refunding the extras back as loose books).
     */
    public static boolean consume(List<Container> chests, Item item, int amount) {
        if (item == Items.BOOK) {
            int looseBooks = countItem(chests, item);
            int shelves    = countItem(chests, Items.BOOKSHELF);
            // Availability is checked before anything is taken. A shortfall leaves the chests
            // untouched. Each bookshelf is worth 3 books.
            if (looseBooks + shelves * 3 < amount) return false;

            // Take loose books first
            if (looseBooks >= amount) {
                return consumeRaw(chests, item, amount);
            }
            consumeRaw(chests, item, looseBooks);
            int needFromShelves = amount - looseBooks;
            // This is ceiling division. Example: amount 7 with 2 loose books needs 5 more, so
            // (5+2)/3 = 2 shelves. That yields 6 books, and 6-5 = 1 book is refunded.
            int shelvesNeeded   = (needFromShelves + 2) / 3;
            consumeRaw(chests, Items.BOOKSHELF, shelvesNeeded);
            int surplusBooks = shelvesNeeded * 3 - needFromShelves;
            // With no room for the spare books the shelves go back and nothing is taken; no loose
            // books were taken then, as taking them empties their slots.
            if (surplusBooks > 0 && refund(chests, Items.BOOK, surplusBooks) < surplusBooks) {
                refund(chests, Items.BOOKSHELF, shelvesNeeded);
                return false;
            }
            return true;
        }
        return consumeRaw(chests, item, amount);
    }

    static boolean consumeRaw(List<Container> chests, Item item, int amount) {
        if (amount <= 0) return true;
        // The count is checked first, so a shortfall removes nothing. amount <= 0 succeeds without
        // touching any container.
        if (countItem(chests, item) < amount) return false;
        int remaining = amount;
        for (Container chest : chests) {
            boolean changed = false;
            for (int s = 0; s < chest.getContainerSize() && remaining > 0; s++) {
                ItemStack slot = chest.getItem(s);
                // Slots are matched by item only, so stacks with any components are consumed too.
                if (slot.isEmpty() || !slot.is(item)) continue;
                int take = Math.min(slot.getCount(), remaining);
                slot.shrink(take);
                chest.setItem(s, slot);
                remaining -= take;
                changed = true;
            }
            if (changed) chest.setChanged();
            if (remaining == 0) break;
        }
        return true;
    }

    /**
     * Returns up to {@code amount} of {@code item} into the chests, stacking onto matching
     * stacks first and then using empty slots.
     *
     * @return the count actually inserted (may be less than {@code amount} if all chests are full).
     */
    public static int refund(List<Container> chests, Item item, int amount) {
        if (amount <= 0) return 0;
        List<ItemStack> toInsert = new ArrayList<>();
        // The amount is split into stacks no larger than the item's max. Example: 70 of a 64-stack
        // item gives 64 and 6.
        int maxStack = new ItemStack(item).getMaxStackSize();
        int left = amount;
        while (left > 0) {
            int count = Math.min(left, maxStack);
            toInsert.add(new ItemStack(item, count));
            left -= count;
        }
        // Inline a counted deposit so we can return the inserted count.
        int inserted = 0;
        for (ItemStack stack : toInsert) {
            ItemStack rem = stack.copy();
            chest_loop:
            for (Container chest : chests) {
                boolean changed = false;
                for (int s = 0; s < chest.getContainerSize(); s++) {
                    ItemStack slot = chest.getItem(s);
                    if (slot.isEmpty()) continue;
                    // Fresh stacks carry only the item's default components. They merge only with
                    // slots whose components match those defaults.
                    if (!ItemStack.isSameItemSameComponents(slot, rem)) continue;
                    int space = slot.getMaxStackSize() - slot.getCount();
                    if (space <= 0) continue;
                    int transfer = Math.min(space, rem.getCount());
                    slot.grow(transfer);
                    chest.setItem(s, slot);
                    rem.shrink(transfer);
                    changed = true;
                    if (rem.isEmpty()) break;
                }
                if (changed) chest.setChanged();
                if (rem.isEmpty()) break chest_loop;
            }
            if (!rem.isEmpty()) {
                empty_loop:
                for (Container chest : chests) {
                    boolean changed = false;
                    for (int s = 0; s < chest.getContainerSize(); s++) {
                        if (chest.getItem(s).isEmpty()) {
                            chest.setItem(s, rem.copy());
                            rem.setCount(0);
                            changed = true;
                            break;
                        }
                    }
                    if (changed) chest.setChanged();
                    if (rem.isEmpty()) break empty_loop;
                }
            }
            // The return value counts what actually landed, so callers can detect a partial or
            // zero insert.
            inserted += stack.getCount() - rem.getCount();
        }
        return inserted;
    }

    /**
     * Consumes one copper block of the nearest available lower stage from {@code chests} and
     * inserts one block of {@code targetStage}. No-op (returns false) if {@code targetStage} is
     * {@code UNAFFECTED} or if no source copper is available.
     */
    public static boolean advanceCopperLicense(List<Container> chests,
                                               net.minecraft.world.level.block.WeatheringCopper.WeatherState targetStage) {
        // UNAFFECTED is the lowest stage, so there is nothing below it to source from.
        if (targetStage == WeatheringCopper.WeatherState.UNAFFECTED) return false;
        Item targetItem = CopperLicense.block(targetStage);
        Item sourceItem = null;
        // The search starts one stage below the target and walks down to UNAFFECTED. Example:
        // target OXIDIZED checks WEATHERED, then EXPOSED, then UNAFFECTED.
        WeatheringCopper.WeatherState s = targetStage.previous();
        while (true) {
            if (countItem(chests, CopperLicense.block(s)) > 0) {
                sourceItem = CopperLicense.block(s);
                break;
            }
            if (s == WeatheringCopper.WeatherState.UNAFFECTED) break;
            s = s.previous();
        }
        if (sourceItem == null) return false;
        // The source is removed before inserting. That can free a slot for the target block.
        consumeRaw(chests, sourceItem, 1);
        if (refund(chests, targetItem, 1) < 1) {
            // Targeted chests full; restore source and report failure.
            refund(chests, sourceItem, 1);
            return false;
        }
        return true;
    }

    /** Find and remove the best usable tool of {@code category} across all chests.
     * Returns an empty stack if nothing suitable was found. */
    public static ItemStack pullBestTool(List<Container> chests, ToolCategory category) {
        ItemStack best = ItemStack.EMPTY;
        int bestChestIdx = -1, bestSlotIdx = -1;
        for (int ci = 0; ci < chests.size(); ci++) {
            Container chest = chests.get(ci);
            for (int si = 0; si < chest.getContainerSize(); si++) {
                ItemStack candidate = chest.getItem(si);
                if (candidate.isEmpty()) continue;
                if (ToolRouter.categoryOf(candidate) != category) continue;
                if (!isUsable(candidate)) continue;
                // betterTool needs strictly better, so on a tie the first one found, by chest
                // order and then slot order, wins.
                if (betterTool(candidate, best)) {
                    best = candidate;
                    bestChestIdx = ci;
                    bestSlotIdx = si;
                }
            }
        }
        if (best.isEmpty()) return ItemStack.EMPTY;
        // Only one item is taken from the chosen slot. The indices are valid here because best is
        // non-empty only after a match recorded them.
        ItemStack pulled = chests.get(bestChestIdx).removeItem(bestSlotIdx, 1);
        chests.get(bestChestIdx).setChanged();
        return pulled;
    }

    /**
     * Vacuums loose items lying within {@code radius} blocks of any configured chest position
     * into those chests.
     *
     * @return the number of item stacks it absorbed.
     */
    public static int sweepNearby(ServerLevel level, List<Container> chests, GolemJob job, double radius) {
        if (chests.isEmpty()) return 0;
        int swept = 0;
        for (BlockPos chestPos : job.getChestPositions()) {
            // The box is centred on the chest position's integer corner, not the block centre.
            // Example: radius 2 at (10,64,10) spans 8..12 on each axis.
            AABB box = new AABB(
                    chestPos.getX() - radius, chestPos.getY() - radius, chestPos.getZ() - radius,
                    chestPos.getX() + radius, chestPos.getY() + radius, chestPos.getZ() + radius);
            List<ItemEntity> nearbyItems = level.getEntitiesOfClass(ItemEntity.class, box);
            for (ItemEntity ie : nearbyItems) {
                // Boxes around nearby chests overlap. An entity already discarded for an earlier
                // chest fails this check and is not swept twice.
                if (!ie.isAlive()) continue;
                ItemStack stack = ie.getItem();
                if (stack.isEmpty()) continue;
                // A copy is checked and deposited, so the entity's own stack is not changed by
                // canFit or deposit.
                List<ItemStack> single = List.of(stack.copy());
                // The entity is removed only when its whole stack fits. A partial fit leaves it on
                // the ground.
                if (canFit(single, chests)) {
                    deposit(single, chests);
                    ie.discard();
                    // This counts entities absorbed, not items.
                    swept++;
                }
            }
        }
        return swept;
    }

    private static boolean isUsable(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        int maxDmg = stack.getMaxDamage();
        // A max damage of 0 means the item has no durability, so it is always usable.
        return maxDmg == 0 || stack.getDamageValue() < maxDmg;
    }

    /** True if {@code candidate} is "better" than {@code current}: higher mining speed first,
     * then more remaining durability. */
    private static boolean betterTool(ItemStack candidate, ItemStack current) {
        if (current.isEmpty()) return true;
        float candidateSpeed = toolSpeed(candidate);
        float currentSpeed   = toolSpeed(current);
        if (candidateSpeed != currentSpeed) return candidateSpeed > currentSpeed;
        return remainingDurability(candidate) > remainingDurability(current);
    }

    private static float toolSpeed(ItemStack stack) {
        // Ranked as the tool router ranks it.
        return ToolRouter.miningSpeed(stack);
    }

    private static int remainingDurability(ItemStack stack) {
        int maxDmg = stack.getMaxDamage();
        // Items without durability rank above any damageable tool on the tie-break.
        if (maxDmg == 0) return Integer.MAX_VALUE;
        return maxDmg - stack.getDamageValue();
    }
}
