/*
 * Drives the mininggolem command tree through the TestServer console and checks both the replies
 * and the job state left behind. One case creates a job by command, reads it back through the job
 * manager and the listing, then gives each UUID-taking subcommand one bad argument. The other case
 * shows reload and debug answering a player only after op, while help and version answer anyone.
 */
package com.zalneto.mininggolem.mining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTreeTest {

    @Test
    void createJobIsListedAndItsUuidCommandsCheckTheirArguments(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The first two triples are box corners and the third is the chest: (0,-60,0) to
            // (3,-58,3) inclusive spans 4×3×4, as the listing must report.
            String out = t.run("mininggolem debug create-job 3 -58 3 0 -60 0 5 -60 0");
            // A UUID in text form is 36 hex digits and dashes, so this captures the new job's id
            // from the reply.
            Matcher m = Pattern.compile("Created job ([0-9a-f-]{36})").matcher(out);
            assertTrue(m.find(), out);
            String uuid = m.group(1);
            GolemJob job = GolemJobManager.forLevel(t.level()).get(UUID.fromString(uuid));
            assertEquals(List.of(new BlockPos(5, -60, 0)), job.getChestPositions());

            out = t.run("mininggolem debug list-jobs");
            assertTrue(out.contains("Active jobs (1)") && out.contains(uuid + " | box 4×3×4"), out);

            // Each command is wrong in one way: a malformed UUID, a UUID that matches no job, an
            // unknown tool category, and a player-only command sent from the console.
            out = t.run("mininggolem debug set-task not-a-uuid expedition",
                    "mininggolem debug add-chest " + new UUID(0, 0) + " 1 2 3",
                    "mininggolem debug give-tools " + uuid + " hoe",
                    "mininggolem debug give-program tunnel");
            assertTrue(out.contains("Invalid UUID: not-a-uuid"), out);
            assertTrue(out.contains("No job with UUID " + new UUID(0, 0)), out);
            assertTrue(out.contains("Unknown category 'hoe'"), out);
            assertTrue(out.contains("Run as a player."), out);
        }
    }

    @Test
    void onlyOperatorsReachReloadAndDebug(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            t.run("player join Eve 0 -60 0");
            // The file changes before any reload, so the limit must stay 2 until Eve's reload is
            // allowed.
            Files.writeString(runDir.resolve("config").resolve("mininggolem.json"),
                    "{\"webIdeBindPort\": 0, \"maxWorkersPerJob\": 5}");

            String out = t.run("player Eve run mininggolem help", "player Eve run mininggolem version",
                    "player Eve run mininggolem reload", "player Eve run mininggolem debug list-jobs");
            assertTrue(out.contains("[chat Eve] === Mining Golem — quickstart ==="), out);
            assertTrue(out.contains("[chat Eve] Mining Golem v1.0.0 on Minecraft 1.21.11"), out);
            assertTrue(out.contains("[chat Eve] Unknown command: mininggolem reload"), out);
            assertTrue(out.contains("[chat Eve] Unknown command: mininggolem debug list-jobs"), out);
            assertEquals(2, Config.maxWorkersPerJob());

            // Once Eve is op, the same reload reads the file written above and the limit becomes
            // 5.
            out = t.run("op Eve", "player Eve run mininggolem reload", "player Eve run mininggolem debug list-jobs");
            assertTrue(out.contains("[chat Eve] [MiningGolem] Config reloaded."), out);
            assertTrue(out.contains("[chat Eve] [MiningGolem] No active jobs in this world."), out);
            assertEquals(5, Config.maxWorkersPerJob());
        }
    }
}
