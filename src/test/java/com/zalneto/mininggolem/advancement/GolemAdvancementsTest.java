/*
 * Drives one player through two wand-marked mining jobs and counts lines in the printed output.
 * The check is that two jobs start, the first-job advancement is granted exactly once, and the
 * thousand-block advancement is never granted. The once-only check depends on award skipping an
 * advancement that is already done.
 */
package com.zalneto.mininggolem.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.zalneto.mininggolem.TestServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GolemAdvancementsTest {

    @Test
    void startingAJobWithTheWandGrantsFirstCommitOnce(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // Each sequence places two opposite box corners on filled stone, then uses a chest
            // plainly and then while sneaking. Between the two sequences the player moves and
            // holds the wand again.
            String out = t.run("fill 0 -60 0 6 -56 6 stone", "fill 20 -60 0 24 -58 4 stone",
                    "setblock 8 -60 0 chest", "setblock 26 -60 0 chest",
                    "player join Alex 3 -55 -3", "give Alex mininggolem:golem_wand",
                    "player Alex use 0 -60 0", "player Alex use 6 -56 6", "player Alex use 8 -60 0",
                    "player Alex use 8 -60 0 sneak",
                    "player Alex tp 22 -55 -3", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 20 -60 0", "player Alex use 24 -58 4", "player Alex use 26 -60 0",
                    "player Alex use 26 -60 0 sneak");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one
            // equals the number of occurrences, even when the match ends the output.
            assertEquals(2, out.split("Job started: Mining", -1).length - 1, out);
            assertEquals(1, out.split("Alex has made the advancement \\[First Commit]", -1).length - 1, out);
            // The two boxes hold 7×5×7 = 245 and 5×3×5 = 75 stone blocks, 320 in all, and no ticks
            // run, so the thousand is out of reach.
            assertTrue(!out.contains("A Thousand Blocks"), out);
        }
    }
}
