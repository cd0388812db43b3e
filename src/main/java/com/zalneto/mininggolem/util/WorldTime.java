package com.zalneto.mininggolem.util;

import net.minecraft.server.level.ServerLevel;

/**
 * Central helpers for "what time of day is it", based on the overworld clock.
 */
public final class WorldTime {

    /** Day-time tick at which the villager work window starts. */
    public static final long VILLAGER_WORK_START_TICK = 2000L;

    /** Day-time tick at which the villager work window ends. */
    public static final long VILLAGER_WORK_END_TICK = 9000L;

    private WorldTime() {}

    /**
     * Position within the 24000-tick day; a clock of 30500 gives 6500, which falls inside the work
     * window.
     */
    public static long dayTime(ServerLevel level) {
        return level.getOverworldClockTime() % 24000L;
    }

    public static boolean isNight(ServerLevel level) {
        // Ticks 12000 through 23999 count as night.
        return dayTime(level) >= 12000L;
    }

    /** True while the day time lies within the villager work window (inclusive). */
    public static boolean isVillagerWorkHours(ServerLevel level) {
        long t = dayTime(level);
        return t >= VILLAGER_WORK_START_TICK && t <= VILLAGER_WORK_END_TICK;
    }
}
