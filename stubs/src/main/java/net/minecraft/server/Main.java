// Part of the Minecraft/Fabric stand-in (stubs/): the stand-in dedicated server: boots with the mods on the classpath, reads console lines from standard input, ticks 20 times a second.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;
    /** Standard input closed: the server stops as if `stop` had been typed. */
    private static final String END_OF_INPUT = "stop";

    private Main() { }

    /** Args: optional run folder (default "run"). */
    public static void main(String[] args) {
        MinecraftServer server = start(Path.of(args.length > 0 ? args[0] : "run"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END_OF_INPUT);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        // Ctrl+C: stop (and save) like the `stop` command, waiting a little for the server thread to finish.
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            lines.add(END_OF_INPUT);
            try {
                stopped.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Shutting down anyway.
            }
        }, "Server shutdown"));
        try {
            long next = System.nanoTime();
            while (server.isRunning()) {
                server.tickServer();
                next += TICK_NANOS;
                long now;
                while (server.isRunning() && (now = System.nanoTime()) < next) {
                    String line = lines.poll(next - now, TimeUnit.NANOSECONDS);
                    if (line != null) server.runConsoleLine(line);
                }
                if (System.nanoTime() - next > 40 * TICK_NANOS) next = System.nanoTime();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("The server crashed: " + t);
            try {
                server.stop();
            } catch (Throwable ignored) {
                // The crash above is what matters.
            }
            stopped.countDown();
            System.exit(1);
        }
        stopped.countDown();
        System.exit(0);
    }

    /**
     * Boots a server in-process on the run folder (registries, mods, world) and returns it without ticking;
     * drive it with {@link MinecraftServer#runConsoleLine}, {@link MinecraftServer#runTicks} and {@link MinecraftServer#stop}.
     */
    public static MinecraftServer start(Path runDir) {
        for (Class<?> c : new Class<?>[] {Blocks.class, Items.class, EntityTypes.class, Enchantments.class}) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        FabricLoader.getInstance().setGameDir(runDir);
        FabricLoader.getInstance().loadMods();
        MinecraftServer server = new MinecraftServer(runDir);
        server.start();
        return server;
    }
}
