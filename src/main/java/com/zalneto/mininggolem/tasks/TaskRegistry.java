package com.zalneto.mininggolem.tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Static lookup table of every {@link TaskStrategy} the mod recognizes.
 * Resolves {@code taskTypeId} strings into instances without coupling to
 * concrete classes.
 */
public final class TaskRegistry {

    /** Default type used when a job's {@code taskTypeId} is null/unknown. */
    public static final String DEFAULT_ID = "mining";

    private static final Map<String, TaskStrategy> STRATEGIES = new HashMap<>();

    private TaskRegistry() {}

    /** Register one strategy under its task type id. */
    public static void register(TaskStrategy s) {
        // Registering a second strategy with the same id replaces the first.
        STRATEGIES.put(s.taskTypeId(), s);
    }

    /**
     * Resolve a strategy from its id. Unknown or null ids fall back to the
     * default (mining).
     */
    public static TaskStrategy lookup(String id) {
        TaskStrategy s = id == null ? null : STRATEGIES.get(id);
        // Falls back to mining for null or unknown ids. If mining itself is not registered, this
        // returns null.
        return s != null ? s : STRATEGIES.get(DEFAULT_ID);
    }
}
