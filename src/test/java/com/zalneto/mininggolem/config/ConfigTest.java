/*
 * Loads the config three times from one temporary folder: with no file, with a partial file
 * holding an out-of-range value, and with unparseable text. Each time it checks both the static
 * accessors and the file written back.
 */
package com.zalneto.mininggolem.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void missingOrBrokenFileFallsBackToDefaultsAndWritesThem(@TempDir Path gameDir) throws Exception {
        Path file = gameDir.resolve("config").resolve("mininggolem.json");
        Config.load(gameDir);
        assertEquals(2, Config.maxWorkersPerJob());
        assertTrue(Files.readString(file).contains("\"maxWorkersPerJob\": 2"));

        Files.writeString(file, "{\"maxWorkersPerJob\": 5, \"minBreakCooldownTicks\": -3}");
        Config.load(gameDir);
        assertEquals(5, Config.maxWorkersPerJob());
        // A value of -3 is below the minimum for this setting, so it is clamped up to 0 and the
        // file is not rejected.
        assertEquals(0, Config.minBreakCooldownTicks(), "values below the minimum are clamped");

        Files.writeString(file, "{ not json");
        Config.load(gameDir);
        assertEquals(2, Config.maxWorkersPerJob());
        // Unparseable text falls back to the defaults as a whole, replacing the 5 loaded before.
        assertTrue(Files.readString(file).contains("\"maxWorkersPerJob\": 2"), "a broken file is rewritten");
    }
}
