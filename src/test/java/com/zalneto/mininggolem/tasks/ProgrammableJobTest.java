/*
 * Drives a test server through console-style commands to build a lectern-and-chest programmable
 * job, then checks that the written program runs line by line, stalls on a missing block, pauses,
 * and resumes. It then saves new program text through the browser editor's HTTP route and checks
 * that the running program is replaced. All results are read from the job's counters and status
 * text, its chest and the world's blocks.
 */
package com.zalneto.mininggolem.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgrammableJobTest {

    @Test
    void aLecternAndAProgramBookRunTheProgramAndAnEditorSaveRunsTheNewOne(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // Alex stocks the chest at 2 -60 0 with the item held after signing, then a copper
            // block, a carved pumpkin and a stone pickaxe. With the wand, Alex clicks the lectern,
            // then the chest, then sneak-clicks the chest to start the job. The stone row at x 0,
            // y -59, z -3..-1 gives "mine forward 3" its three blocks.
            t.run("player join Alex 0 -60 4", "player join Bob 3 -60 3", "fill -5 -61 -8 5 -61 8 stone",
                    "setblock 0 -60 0 lectern", "setblock 2 -60 0 chest", "fill 0 -59 -3 0 -59 -1 stone",
                    "player Alex sign Program mine forward 3\\nplace dirt back\\npause\\nsay resumed\\nlabel halt\\ngoto halt",
                    "player Alex put 2 -60 0", "player Alex hold copper_block", "player Alex put 2 -60 0",
                    "player Alex hold carved_pumpkin", "player Alex put 2 -60 0",
                    "player Alex hold stone_pickaxe", "player Alex put 2 -60 0",
                    "player Alex hold mininggolem:golem_wand", "player Alex use 0 -60 0", "player Alex use 2 -60 0",
                    "player Alex use 2 -60 0 sneak");
            // Takes the first job from the manager; the setup creates just one.
            GolemJob job = GolemJobManager.forLevel(t.level()).all().iterator().next();
            assertEquals("programmable", job.getTaskType());

            // The chest holds no dirt, so after the three blocks are mined the "place dirt back"
            // line cannot finish and the job waits.
            t.ticks(200);
            assertEquals(3, job.getTotalBlocksMined());
            assertEquals(3, ChestRouter.countItem(ChestRouter.resolveChests(t.level(), job), Items.COBBLESTONE));
            assertEquals("Need dirt in chest", job.getStatusText());
            // The dirt comes from a second player, and the waiting job goes on without being
            // restarted.
            t.run("player Bob hold dirt", "player Bob put 2 -60 0");
            t.ticks(30);
            assertTrue(t.level().getBlockState(new BlockPos(0, -59, 1)).is(Blocks.DIRT), "placed once the dirt came");
            // Placing the dirt moves the program on to its "pause" line.
            assertTrue(job.isPaused());

            // Sneak-clicking the chest prints the editor link, and the run is no longer paused two
            // ticks later; the group captures the URL after the arrow.
            Matcher link = Pattern.compile("Edit in browser → (\\S+)").matcher(t.run("player Alex use 2 -60 0 sneak"));
            assertTrue(link.find());
            t.ticks(2);
            assertFalse(job.isPaused());
            assertEquals("resumed", job.getStatusText());

            // The text is spliced raw into a JSON string, so it carries JSON escapes for quotes
            // and line breaks. The save still replies ok, and the unknown keyword shows up as the
            // job's error status.
            save(t, link.group(1), "say \\\"v2\\\"\\njump");
            assertEquals("[Program] ERROR line 2: unknown keyword 'jump'", job.getStatusText());
            // If the old position carried over, "v2" would not be the status; the four turns and
            // the halt loop keep the new run busy after the say.
            save(t, link.group(1), "say \\\"v2\\\"\\nturn right\\nturn right\\nturn right\\nturn right\\nlabel halt\\ngoto halt");
            assertEquals("v2", job.getStatusText(), "the new program runs from its first line");
        }
    }

    /** Saves the text from the editor and ticks until the reply comes (the route runs on the server thread). */
    private static void save(TestServer t, String editorUrl, String jsonText) {
        // The request is sent asynchronously because the route only answers while the server
        // ticks. A blocking send here would never return, since this thread is the one advancing
        // the ticks.
        CompletableFuture<HttpResponse<String>> reply = HttpClient.newHttpClient().sendAsync(
                HttpRequest.newBuilder(URI.create(editorUrl))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"body\":\"" + jsonText + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        while (!reply.isDone()) t.ticks(1);
        // The two extra ticks let the saved program take effect before the caller reads the job's
        // status.
        assertEquals("{\"status\":\"ok\"}", reply.join().body());
        t.ticks(2);
    }
}
