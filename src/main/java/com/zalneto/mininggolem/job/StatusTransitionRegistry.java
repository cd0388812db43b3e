/*
 * Collects, across threads, the UUIDs of jobs whose status text changed. GolemJob.setStatusText
 * marks them and drainAll hands each out once.
 */
package com.zalneto.mininggolem.job;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StatusTransitionRegistry {
    private StatusTransitionRegistry() {}

    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    public static void mark(UUID jobUuid) {
        PENDING.add(jobUuid);
    }

    public static Set<UUID> drainAll() {
        if (PENDING.isEmpty()) return Set.of();
        // Removes only the copied UUIDs, so one marked after the copy stays pending for the next
        // drain.
        Set<UUID> snapshot = new HashSet<>(PENDING);
        PENDING.removeAll(snapshot);
        return snapshot;
    }

    public static boolean isEmpty() {
        return PENDING.isEmpty();
    }
}
