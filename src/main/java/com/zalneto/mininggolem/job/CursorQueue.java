package com.zalneto.mininggolem.job;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Coordinates which worker mines which block. Wraps a {@link BlockIterator} with a {@code
 * reserved} set preventing two workers from claiming the same block; released on break or abort.
 *
 * <p>{@link #deferForRetry(BlockPos)} parks a skipped position in a queue that
 * {@link #reserveNext} drains before pulling new positions from the iterator.
 */
public final class CursorQueue {

    private final BlockIterator iterator;

    /**
     * reserved holds every claimed position, and perWorker maps each worker to at most one of
     * them. Every add or remove on one is paired with the other.
     */
    private final Set<BlockPos> reserved = new HashSet<>();
    private final Map<UUID, BlockPos> perWorker = new HashMap<>();
    private int scanIndex = 0;
    private final Map<UUID, Integer> workerLanes = new HashMap<>();
    private int laneCount = 0;
    private final Map<UUID, Long> workerLatestIndex = new HashMap<>();

    // Context used by help-slow-worker to set worker thoughts and names; null until set.
    private Map<UUID, String> lastThoughtRef = null;
    private Map<UUID, Integer> workerIndexesRef = null;

    /**
     * The maps are kept by reference, so thought text written here lands in the caller's map.
     */
    public void setHelperContext(Map<UUID, String> lastThought, Map<UUID, Integer> workerIndexes) {
        this.lastThoughtRef = lastThought;
        this.workerIndexesRef = workerIndexes;
    }

    public CursorQueue(BoundingBox box) {
        this.iterator = new BlockIterator(box);
    }

    /**
     * Reserve the next un-worked block. Order: existing claim → retry-deferred queue → streaming
     * iterator. The iterator does not move on to a new Y layer while blocks on the current
     * layer are still reserved.
     */
    public Optional<BlockPos> reserveNext(UUID workerId) {
        // A worker holding a claim gets the same position back until it releases it. Repeated
        // calls do not consume new blocks.
        BlockPos existing = perWorker.get(workerId);
        if (existing != null) return Optional.of(existing);

        // Deferred retry takes priority.
        while (!deferred.isEmpty()) {
            BlockPos d = deferred.poll();
            if (!reserved.contains(d)) {
                reserved.add(d);
                perWorker.put(workerId, d);
                return Optional.of(d);
            }
        }

        // This is the layer of the cursor before scanning, captured once. It is Integer.MIN_VALUE
        // when the iterator is exhausted.
        int currentY = peekIteratorY();

        while (!iterator.isExhausted()) {
            Optional<BlockPos> peeked = iterator.peek();
            if (peeked.isEmpty()) break;
            BlockPos candidate = peeked.get();
            // Wait until the current layer's reservations are released before crossing to the next Y.
            if (currentY != Integer.MIN_VALUE && candidate.getY() != currentY && hasReservationsOnY(currentY)) {
                // An empty result here does not mean the job is done. Callers should check
                // isExhausted and ask again later.
                return Optional.empty();
            }
            // The cursor moves past the candidate even when it is already reserved, so reserved
            // blocks are skipped, not revisited.
            iterator.advance();
            scanIndex++;
            if (!reserved.contains(candidate)) {
                reserved.add(candidate);
                perWorker.put(workerId, candidate);
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private int peekIteratorY() {
        // Integer.MIN_VALUE is the sentinel for an exhausted iterator. hasReservationsOnY treats
        // it as having no layer.
        return iterator.peek().map(Vec3i::getY).orElse(Integer.MIN_VALUE);
    }

    private boolean hasReservationsOnY(int y) {
        if (y == Integer.MIN_VALUE) return false;
        for (BlockPos p : reserved) if (p.getY() == y) return true;
        return false;
    }

    // Positions queued for another attempt.
    private final ArrayDeque<BlockPos> deferred = new ArrayDeque<>();

    /** Mark a position for retry. Any worker can claim it via {@link #reserveNext}. */
    public void deferForRetry(BlockPos pos) {
        // Null is ignored and duplicates are dropped. The contains check is a linear scan of the
        // deque.
        if (pos != null && !deferred.contains(pos)) deferred.add(pos);
    }

    /**
     * Helper-help: picks the worker with the lowest latest pulled index and claims an
     * unreserved entry from the tail of that worker's lane buffer for {@code helperId}.
     */
    private Optional<BlockPos> tryHelpSlowWorker(UUID helperId) {
        // A worker with no recorded index counts as -1, so it is picked before any worker that has
        // pulled an entry. Ties follow HashMap iteration order.
        UUID slowest = null;
        long lowestIdx = Long.MAX_VALUE;
        for (Map.Entry<UUID, Integer> entry : workerLanes.entrySet()) {
            UUID candidate = entry.getKey();
            if (candidate.equals(helperId)) continue;
            long idx = workerLatestIndex.getOrDefault(candidate, -1L);
            if (idx < lowestIdx) { lowestIdx = idx; slowest = candidate; }
        }
        if (slowest == null) return Optional.empty();
        Integer slowLane = workerLanes.get(slowest);
        if (slowLane == null) return Optional.empty();
        ArrayDeque<LaneEntry> buf = laneBuffersIndexed.get(slowLane);
        if (buf == null || buf.isEmpty()) return Optional.empty();
        // Scan from the tail; the slow worker consumes from the head.
        List<LaneEntry> entries = new ArrayList<>(buf);
        for (int i = entries.size() - 1; i >= 0; i--) {
            LaneEntry entry = entries.get(i);
            if (reserved.contains(entry.pos)) continue;
            buf.remove(entry);
            reserved.add(entry.pos);
            perWorker.put(helperId, entry.pos);
            // With max, a worker's latest index only grows, even when the helper takes an older
            // entry.
            workerLatestIndex.merge(helperId, (long) entry.globalIdx, Math::max);
            if (lastThoughtRef != null && workerIndexesRef != null) {
                int slowIdx = workerIndexesRef.getOrDefault(slowest, 0);
                // An index of 0 or a missing one falls back to "another miner".
                String slowName = slowIdx > 0 ? "Miner " + slowIdx : "another miner";
                lastThoughtRef.put(helperId, "Helping " + slowName + "...");
            }
            return Optional.of(entry.pos);
        }
        return Optional.empty();
    }

    private static final class LaneEntry {
        final BlockPos pos;
        final int globalIdx;
        LaneEntry(BlockPos pos, int globalIdx) { this.pos = pos; this.globalIdx = globalIdx; }
    }
    private final Map<Integer, ArrayDeque<LaneEntry>> laneBuffersIndexed
        = new HashMap<>();

    /** Appends a position, tagged with its global index, to a lane's buffer. */
    private void stashForLane(int lane, BlockPos pos, int globalIdx) {
        laneBuffersIndexed
            .computeIfAbsent(lane, l -> new ArrayDeque<>())
            .addLast(new LaneEntry(pos, globalIdx));
    }

    /**
     * Pull the next entry from this worker's lane buffer, if one is buffered; otherwise empty.
     */
    private Optional<BlockPos> pollBufferedFor(UUID workerId) {
        Integer lane = workerLanes.get(workerId);
        if (lane == null) return Optional.empty();
        ArrayDeque<LaneEntry> buf = laneBuffersIndexed.get(lane);
        if (buf == null || buf.isEmpty()) return Optional.empty();
        // The owning worker takes from the head, while tryHelpSlowWorker takes from the tail.
        LaneEntry entry = buf.removeFirst();
        workerLatestIndex.merge(workerId, (long) entry.globalIdx, Math::max);
        return Optional.of(entry.pos);
    }

    public void rebalanceLanes(Collection<UUID> activeWorkers) {
        // No-op.
    }

    /** Returns the number of lanes. */
    public int getLaneCount() { return laneCount; }

    public void releaseAndAdvance(UUID workerId) {
        // The block is finished, so the position is freed and not queued again.
        BlockPos pos = perWorker.remove(workerId);
        if (pos != null) reserved.remove(pos);
    }

    public void release(UUID workerId) {
        BlockPos pos = perWorker.remove(workerId);
        if (pos != null) {
            reserved.remove(pos);
            // An aborted position goes back into the deferred queue, so any worker can claim it
            // next.
            deferForRetry(pos);
        }
    }

    public Optional<BlockPos> peek(UUID workerId) {
        BlockPos pos = perWorker.get(workerId);
        return Optional.ofNullable(pos);
    }

    /**
     * Exhausted only when the iterator is done and no reservations or deferred positions remain.
     */
    public boolean isExhausted() {
        // A reserved or deferred block keeps the queue alive after the iterator ends.
        return iterator.isExhausted() && reserved.isEmpty() && deferred.isEmpty();
    }

    /** Unscanned iterator positions plus deferred positions. */
    public long remaining() {
        // Reserved positions are already behind the cursor and are not counted.
        return iterator.remaining() + deferred.size();
    }

    /**
     * This rewinds to the box's first block and drops all claims.
     */
    public void reset() {
        iterator.reset();
        reserved.clear();
        perWorker.clear();
    }

    public Map<UUID, BlockPos> getPerWorkerMap() {
        // This returns a read-only view that reflects later claims and releases.
        return Collections.unmodifiableMap(perWorker);
    }
}
