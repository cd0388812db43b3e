/*
 * Boots a server with the mod in a temporary run folder, then checks that the version command
 * prints the mod and game versions and that an unknown subcommand is rejected.
 */
package com.zalneto.mininggolem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

    @Test
    void theModLoadsAndAnswersVersion(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            String out = t.run("mininggolem version", "mininggolem foo");
            assertTrue(out.contains("Mining Golem v1.0.0 on Minecraft 1.21.11"), out);
            assertTrue(out.contains("Unknown command"), out);
        }
    }
}
