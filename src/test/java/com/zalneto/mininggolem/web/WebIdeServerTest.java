/*
 * Tests the web IDE's HTTP routes end to end against a TestServer. It builds a wand job, fetches
 * the dashboard's jobs JSON and checks that a tampered URL is refused. It then saves a program
 * through the editor URL, finds it in the program book among the job's chests, reloads the editor
 * page and posts to the lint route.
 */
package com.zalneto.mininggolem.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.tasks.golem_lang.Parser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebIdeServerTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Sends a request and ticks the server until the reply comes, since the routes run on the server thread. */
    private static HttpResponse<String> send(TestServer t, HttpRequest request) {
        CompletableFuture<HttpResponse<String>> reply = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        while (!reply.isDone()) t.ticks(1);
        return reply.join();
    }

    @Test
    void dashboardListsThePlayersJobsAndTheEditorSavesTheProgramBook(@TempDir Path runDir) throws Exception {
        try (TestServer t = new TestServer(runDir)) {
            // The fill is 7 x 5 x 7 stone. Two wand uses mark its corners, the third links the
            // chest and the sneaking use starts the job, the first of which is taken from the
            // manager.
            t.run("fill 0 -60 0 6 -56 6 stone", "setblock 8 -60 0 chest", "player join Alex 3 -55 -3",
                    "give Alex mininggolem:golem_wand", "player Alex use 0 -60 0", "player Alex use 6 -56 6",
                    "player Alex use 8 -60 0", "player Alex use 8 -60 0 sneak");
            UUID alex = t.server.getPlayerList().getPlayerByName("Alex").getUUID();
            GolemJob job = GolemJobManager.forLevel(t.level()).all().iterator().next();

            String dashboard = WebIdeServer.issueDashboardUrl(alex);
            HttpResponse<String> jobs = send(t, HttpRequest.newBuilder(URI.create(dashboard + "/jobs.json")).build());
            assertEquals(200, jobs.statusCode());
            assertTrue(jobs.body().contains("\"totalBlocksMined\""), jobs.body());
            // Altering the dashboard URL makes the server answer 403.
            assertEquals(403, send(t, HttpRequest.newBuilder(URI.create(dashboard + "x/jobs.json")).build()).statusCode());

            t.run("mininggolem debug set-task " + job.getUuid() + " programmable");
            String editor = WebIdeServer.issueTokenUrl(alex, job, t.level().dimension());
            HttpResponse<String> saved = send(t, HttpRequest.newBuilder(URI.create(editor))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"body\":\"mine forward 3\\nsay done\"}")).build());
            assertEquals("{\"status\":\"ok\"}", saved.body());
            assertEquals("mine forward 3\nsay done\n", Parser.findProgramBook(ChestRouter.resolveChests(t.level(), job)));
            String page = send(t, HttpRequest.newBuilder(URI.create(editor)).build()).body();
            assertTrue(page.contains("say done"));
            assertFalse(page.contains("async: true"), "editor declares its Promise linter async");
            assertTrue(page.contains("img-src data:"), "the lint markers' icons are data: images");

            // The lint route shares the editor URL, with /program/ swapped for /lint/.
            HttpResponse<String> lint = send(t, HttpRequest.newBuilder(URI.create(editor.replace("/program/", "/lint/")))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"body\":\"mine forward\\njump\"}")).build());
            assertTrue(lint.body().contains("\"line\":1"), lint.body());
        }
    }
}
