package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;

/**
 * Encapsulates per-tick behavior for a single task type (mining, selling,
 * programmable, …).
 *
 * <h3>Contract details</h3>
 * <ul>
 *   <li>{@link #perTick} executes one tick of work for a single worker. The
 *       strategy owns its own cadence.</li>
 *   <li>Strategies write user-facing feedback via
 *       {@link GolemJob#setStatusText(String)}.</li>
 *   <li>{@link #pendingActions} counts waiting work, not capacity.
 *       Defaults to {@code 1} unless the job is paused.</li>
 *   <li>{@link #simulateOffline} is the offline progress hook; the default
 *       returns an empty result.</li>
 * </ul>
 */
public interface TaskStrategy {

    /** Stable identifier for this task type. */
    String taskTypeId();

    /**
     * Short label for the job's primary status line ("Sell", "Program", …).
     */
    String displayLabel(GolemJob job);

    /**
     * Execute one tick of work for a single worker. Strategies are free to
     * do nothing on a tick — the caller does not expect a return value.
     *
     * @param worker    the entity driving the work
     * @param workerUuid canonical UUID for the worker entity
     * @param job       the owning job; mutate via {@link GolemJob#setStatusText}
     * @param level     the dimension the worker stands in
     * @param chests    containers linked to the job
     * @param queue     shared cursor state for the job
     */
    void perTick(Entity worker, UUID workerUuid, GolemJob job,
                 ServerLevel level, List<Container> chests, CursorQueue queue);

    /**
     * Hook for when a job is created. Strategies may use this to pre-seed a
     * cursor or warm caches. Default no-op.
     */
    default void onJobCreated(GolemJob job, ServerLevel level) {}

    /**
     * Hook for when a job is completed. Strategies clear any transient
     * per-job state. Default no-op.
     */
    default void onJobCompleted(GolemJob job, ServerLevel level) {}

    /**
     * Pending-action count. Zero means idle; any positive value means work
     * is waiting.
     */
    default int pendingActions(GolemJob job, ServerLevel level) {
        // Reports work whenever the job is unpaused, without looking at the world. Strategies that
        // can sit idle override this, as Sell does.
        return job.isPaused() ? 0 : 1;
    }

    /**
     * Simulate offline progress for a budgeted tick window. Returns the
     * number of "blocks processed" and the number of items deposited into
     * linked chests. Default: an empty result.
     */
    default SimResult simulateOffline(GolemJob job, ServerLevel level,
                                      long budgetTicks) {
        // No offline progress by default. Zero blocks and zero items mean callers see no change to
        // the job.
        return SimResult.empty();
    }

    /**
     * Simple value object returned by {@link #simulateOffline}.
     */
    record SimResult(int blocksProcessed, int itemsDeposited, String notes) {
        /**
         * A new instance on every call, with both counts at zero.
         */
        public static SimResult empty() { return new SimResult(0, 0, ""); }
    }
}
