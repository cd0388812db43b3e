package com.zalneto.mininggolem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Starts the stand-in dedicated server with the mod on a run folder, the way the start does, and
 * collects what it prints. The Web IDE binds a free port.
 */
public final class TestServer implements AutoCloseable {

    public final MinecraftServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream originalOut = System.out;
    private int mark;

    public TestServer(Path runDir) throws IOException {
        Path config = runDir.resolve("config").resolve("mininggolem.json");
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, "{\"webIdeBindPort\": 0}");
        }
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = Main.start(runDir);
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        for (String line : lines) server.runConsoleLine(line);
        return output();
    }

    /** Runs game ticks and returns what they printed. */
    public String ticks(int count) {
        server.runTicks(count);
        return output();
    }

    private String output() {
        String all = out.toString(StandardCharsets.UTF_8);
        String since = all.substring(mark);
        mark = all.length();
        return since;
    }

    @Override
    public void close() {
        server.stop();
        System.setOut(originalOut);
    }
}
