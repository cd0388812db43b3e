/*
 * Holds the mod's tunables as one Gson-mapped object kept in a static INSTANCE, with static
 * getters that read that instance at call time. load reads config/mininggolem.json under the game
 * directory, raises out-of-range values in sanitize, and then swaps the result in. If the file is
 * missing, empty or cannot be read or parsed, load falls back to a fresh default object and writes
 * it back to the same path. Before load runs, the getters return the field initializer values.
 */
package com.zalneto.mininggolem.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zalneto.mininggolem.MiningGolemMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gson builds this class through the private no-arg constructor, so any key absent from the JSON
 * keeps its initializer below, and each initializer is also the value written to a new default
 * file.
 */
public final class Config {
    private int maxWorkersPerJob = 2;
    /**
     * Written as double division so the default is about 0.333; the integer expression 1 / 3 would
     * give 0.
     */
    private double baseSpeedMultiplier = 1.0 / 3.0;
    private int minBreakCooldownTicks = 4;
    private int maxBoxVolume = 65536;
    private int maxBoxDistanceFromSpawn = 64;
    private int horizontalUnboundedCap = 64;
    private int deathRespawnCooldownTicks = 600;
    private int lightThresholdForTorch = 8;
    private double lowLightSpeedMultiplier = 0.33;
    private int dashboardRefreshTicks = 100;
    private int nameplateRefreshTicks = 20;
    private int chestSweepRadius = 4;
    private int spawnThrottlePerTick = 1;

    private int aiWorkerCap = 32;

    private int traderollerTradeCooldownTicks = 80;
    private int traderollerNoVillagerAutoCompleteTicks = 600;
    private int traderollerVillagerSearchRadius = 16;
    private int traderollerRerollBreakWaitTicks = 40;

    private int traderollerRerollReplaceWaitTicks = 100;

    private int sellTradeCooldownTicks = 80;
    private int sellWorkstationSearchRadius = 4;

    private int miningCarryLimit = 16;
    private int miningCarryCooldownTicks = 200;
    private int tunnelCarryLimit = 16;
    private int tunnelCarryCooldownTicks = 200;

    private int woodcuttingScanRadius = 16;

    private int lavafarmPollIntervalTicks = 20;
    private int afkLoopBonemealIntervalTicks = 20;

    private int autoStartScanIntervalTicks = 100;
    /**
     * The underscore is only a digit separator, so this is 6000 ticks, which is five minutes at
     * the game's 20 ticks per second.
     */
    private int autoStartReconsiderIntervalTicks = 6_000;
    private int autoStartPlayerChestRadius = 32;
    private int autoStartLecternScanRadiusXZ = 16;
    private int autoStartLecternScanRadiusY = 3;
    private int autoStartWorkstationScanRadiusXZ = 16;
    private int autoStartWorkstationScanRadiusY = 4;

    private int toolBuyScanIntervalTicks = 200;
    private int toolBuyVillagerRadius = 16;

    private double awayLoadedRate = 0.0;

    private double offlineUnloadedRate = 0.0;
    private double offlineEffectivenessMultiplier = 0.10;

    private int sellingVillagerSearchRadius = 32;

    private int fishingWaterSearchRadius = 8;

    private int woodcuttingTreeChainCap = 4096;

    private int expeditionBfsMaxDepth = 32;
    private int expeditionQueueCap = 32;
    private int expeditionRescanCooldownTicks = 40;

    private int generalNoPathTimeoutTicks = 6_000;

    private int generalClaimTtlTicks = 200;

    private int tunnelDefaultWidth = 1;

    private int tunnelDefaultHeight = 2;

    private int miningAutocrafterSearchRadius = 8;

    private boolean webIdeEnabled = true;
    private String webIdeBindHost = "";
    private int webIdeBindPort = 25580;
    private String webIdePublicHost = "";

    /**
     * The field is replaced as a whole by load and never edited field by field, so every getter
     * sees either the old object or the new one.
     */
    private static Config INSTANCE = new Config();

    private Config() {
    }

    public static void load(Path gameDir) {
        // This resolves to <gameDir>/config/mininggolem.json, which is used for both reading and
        // writing.
        Path configFile = gameDir.resolve("config").resolve("mininggolem.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile)) {
                // Gson returns null when the file holds no JSON value at all, such as an empty
                // file, and that case is handled by the check below.
                Config loaded = gson.fromJson(reader, Config.class);
                if (loaded != null) {
                    // Sanitizing runs before the object is published, so getters never expose a
                    // value below the minimums it enforces.
                    loaded.sanitize();
                    INSTANCE = loaded;
                    MiningGolemMod.LOGGER.info("[MiningGolem] Config loaded from {}", configFile);
                    return;
                }
            } catch (IOException | JsonSyntaxException e) {
                // Only I/O errors and malformed JSON are caught here. Other exceptions escape
                // load, and after the warning control falls through to the default path.
                MiningGolemMod.LOGGER.warn("[MiningGolem] Failed to read config, using defaults: {}", e.getMessage());
            }
        }
        // This point is reached for a missing file, a null parse or a caught failure. In each case
        // an unreadable file is overwritten with defaults.
        INSTANCE = new Config();
        try {
            // createDirectories also succeeds when the directory already exists, so a first run
            // can create the config folder.
            Files.createDirectories(configFile.getParent());
            try (Writer writer = Files.newBufferedWriter(configFile)) {
                gson.toJson(INSTANCE, writer);
            }
            MiningGolemMod.LOGGER.info("[MiningGolem] Default config written to {}", configFile);
        } catch (IOException e) {
            // A failed write is only logged. The in-memory defaults set above still apply for this
            // session.
            MiningGolemMod.LOGGER.warn("[MiningGolem] Could not write default config: {}", e.getMessage());
        }
    }

    /**
     * Only the fields listed here are clamped. Radii, rates, tunnel sizes and the web settings are
     * used exactly as read.
     */
    private void sanitize() {
        // Intervals, cooldowns and carry limits get a floor of 1, which the warning text describes
        // as the smallest usable value.
        dashboardRefreshTicks = atLeast(dashboardRefreshTicks, 1, "dashboardRefreshTicks");
        nameplateRefreshTicks = atLeast(nameplateRefreshTicks, 1, "nameplateRefreshTicks");
        lavafarmPollIntervalTicks = atLeast(lavafarmPollIntervalTicks, 1, "lavafarmPollIntervalTicks");
        afkLoopBonemealIntervalTicks = atLeast(afkLoopBonemealIntervalTicks, 1, "afkLoopBonemealIntervalTicks");

        autoStartScanIntervalTicks = atLeast(autoStartScanIntervalTicks, 1, "autoStartScanIntervalTicks");
        autoStartReconsiderIntervalTicks = atLeast(autoStartReconsiderIntervalTicks, 1, "autoStartReconsiderIntervalTicks");

        toolBuyScanIntervalTicks = atLeast(toolBuyScanIntervalTicks, 1, "toolBuyScanIntervalTicks");
        miningCarryCooldownTicks = atLeast(miningCarryCooldownTicks, 1, "miningCarryCooldownTicks");
        tunnelCarryCooldownTicks = atLeast(tunnelCarryCooldownTicks, 1, "tunnelCarryCooldownTicks");

        miningCarryLimit = atLeast(miningCarryLimit, 1, "miningCarryLimit");
        tunnelCarryLimit = atLeast(tunnelCarryLimit, 1, "tunnelCarryLimit");

        // These two fields accept 0 but raise negatives, so 0 workers or a 0-tick cooldown passes
        // unchanged. For example, -3 becomes 0 with a warning.
        maxWorkersPerJob = atLeast(maxWorkersPerJob, 0, "maxWorkersPerJob");
        minBreakCooldownTicks = atLeast(minBreakCooldownTicks, 0, "minBreakCooldownTicks");
        spawnThrottlePerTick = atLeast(spawnThrottlePerTick, 1, "spawnThrottlePerTick");
    }

    /**
     * If value is at least min, it is returned unchanged and nothing is logged. Otherwise a
     * warning is logged and min is returned. For example, miningCarryLimit 0 with min 1 returns 1,
     * while maxWorkersPerJob 0 with min 0 returns 0 silently.
     */
    private static int atLeast(int value, int min, String name) {
        if (value >= min) return value;
        MiningGolemMod.LOGGER.warn("[MiningGolem] Config '{}' was {}, clamping to {} (values below {} are unusable)",
                name, value, min, min);
        return min;
    }

    /**
     * This returns the object current at call time. A reference kept by a caller is not updated
     * when a later load replaces INSTANCE.
     */
    public static Config get() {
        return INSTANCE;
    }

    /**
     * Each getter from here on reads INSTANCE again on every call, so callers that go through
     * these methods pick up a reload automatically.
     */
    public static int maxWorkersPerJob() {
        return INSTANCE.maxWorkersPerJob;
    }

    public static double baseSpeedMultiplier() {
        return INSTANCE.baseSpeedMultiplier;
    }

    public static int minBreakCooldownTicks() {
        return INSTANCE.minBreakCooldownTicks;
    }

    public static int maxBoxVolume() {
        return INSTANCE.maxBoxVolume;
    }

    public static int maxBoxDistanceFromSpawn() {
        return INSTANCE.maxBoxDistanceFromSpawn;
    }

    public static int horizontalUnboundedCap() {
        return INSTANCE.horizontalUnboundedCap;
    }

    public static int deathRespawnCooldownTicks() {
        return INSTANCE.deathRespawnCooldownTicks;
    }

    public static int lightThresholdForTorch() {
        return INSTANCE.lightThresholdForTorch;
    }

    public static double lowLightSpeedMultiplier() {
        return INSTANCE.lowLightSpeedMultiplier;
    }

    public static int dashboardRefreshTicks() {
        return INSTANCE.dashboardRefreshTicks;
    }

    public static int nameplateRefreshTicks() {
        return INSTANCE.nameplateRefreshTicks;
    }

    public static int chestSweepRadius() {
        return INSTANCE.chestSweepRadius;
    }

    public static int spawnThrottlePerTick() {
        return INSTANCE.spawnThrottlePerTick;
    }

    public static int aiWorkerCap() {
        return INSTANCE.aiWorkerCap;
    }

    public static int traderollerTradeCooldownTicks() {
        return INSTANCE.traderollerTradeCooldownTicks;
    }

    public static int traderollerNoVillagerAutoCompleteTicks() {
        return INSTANCE.traderollerNoVillagerAutoCompleteTicks;
    }

    public static int traderollerVillagerSearchRadius() {
        return INSTANCE.traderollerVillagerSearchRadius;
    }

    public static int traderollerRerollBreakWaitTicks() {
        return INSTANCE.traderollerRerollBreakWaitTicks;
    }

    public static int traderollerRerollReplaceWaitTicks() {
        return INSTANCE.traderollerRerollReplaceWaitTicks;
    }

    public static int sellTradeCooldownTicks() {
        return INSTANCE.sellTradeCooldownTicks;
    }

    public static int sellWorkstationSearchRadius() {
        return INSTANCE.sellWorkstationSearchRadius;
    }

    public static int miningCarryLimit() {
        return INSTANCE.miningCarryLimit;
    }

    public static int miningCarryCooldownTicks() {
        return INSTANCE.miningCarryCooldownTicks;
    }

    public static int tunnelCarryLimit() {
        return INSTANCE.tunnelCarryLimit;
    }

    public static int tunnelCarryCooldownTicks() {
        return INSTANCE.tunnelCarryCooldownTicks;
    }

    public static int woodcuttingScanRadius() {
        return INSTANCE.woodcuttingScanRadius;
    }

    public static int lavafarmPollIntervalTicks() {
        return INSTANCE.lavafarmPollIntervalTicks;
    }

    public static int afkLoopBonemealIntervalTicks() {
        return INSTANCE.afkLoopBonemealIntervalTicks;
    }

    public static int autoStartScanIntervalTicks() {
        return INSTANCE.autoStartScanIntervalTicks;
    }

    public static int autoStartReconsiderIntervalTicks() {
        return INSTANCE.autoStartReconsiderIntervalTicks;
    }

    public static int autoStartPlayerChestRadius() {
        return INSTANCE.autoStartPlayerChestRadius;
    }

    public static int autoStartLecternScanRadiusXZ() {
        return INSTANCE.autoStartLecternScanRadiusXZ;
    }

    public static int autoStartLecternScanRadiusY() {
        return INSTANCE.autoStartLecternScanRadiusY;
    }

    public static int autoStartWorkstationScanRadiusXZ() {
        return INSTANCE.autoStartWorkstationScanRadiusXZ;
    }

    public static int autoStartWorkstationScanRadiusY() {
        return INSTANCE.autoStartWorkstationScanRadiusY;
    }

    public static int toolBuyScanIntervalTicks() {
        return INSTANCE.toolBuyScanIntervalTicks;
    }

    public static int toolBuyVillagerRadius() {
        return INSTANCE.toolBuyVillagerRadius;
    }

    /**
     * With the default of 0.0, this rate has no effect unless the file sets it.
     */
    public static double awayLoadedRate() {
        return INSTANCE.awayLoadedRate;
    }

    public static double offlineUnloadedRate() {
        return INSTANCE.offlineUnloadedRate;
    }

    public static double offlineEffectivenessMultiplier() {
        return INSTANCE.offlineEffectivenessMultiplier;
    }

    public static int sellingVillagerSearchRadius() {
        return INSTANCE.sellingVillagerSearchRadius;
    }

    public static int fishingWaterSearchRadius() {
        return INSTANCE.fishingWaterSearchRadius;
    }

    public static int woodcuttingTreeChainCap() {
        return INSTANCE.woodcuttingTreeChainCap;
    }

    public static int expeditionBfsMaxDepth() {
        return INSTANCE.expeditionBfsMaxDepth;
    }

    public static int expeditionQueueCap() {
        return INSTANCE.expeditionQueueCap;
    }

    public static int expeditionRescanCooldownTicks() {
        return INSTANCE.expeditionRescanCooldownTicks;
    }

    public static int generalNoPathTimeoutTicks() {
        return INSTANCE.generalNoPathTimeoutTicks;
    }

    public static int generalClaimTtlTicks() {
        return INSTANCE.generalClaimTtlTicks;
    }

    public static int tunnelDefaultWidth() {
        return INSTANCE.tunnelDefaultWidth;
    }

    public static int tunnelDefaultHeight() {
        return INSTANCE.tunnelDefaultHeight;
    }

    public static int miningAutocrafterSearchRadius() {
        return INSTANCE.miningAutocrafterSearchRadius;
    }

    public static boolean webIdeEnabled() {
        return INSTANCE.webIdeEnabled;
    }

    /**
     * sanitize does not check this host string, so whatever the file holds is returned exactly as
     * written.
     */
    public static String webIdeBindHost() {
        return INSTANCE.webIdeBindHost;
    }

    /**
     * The port is passed through without a range check, unlike the clamped fields above.
     */
    public static int webIdeBindPort() {
        return INSTANCE.webIdeBindPort;
    }

    /**
     * Like the bind host, this is returned exactly as read, with no validation.
     */
    public static String webIdePublicHost() {
        return INSTANCE.webIdePublicHost;
    }
}
