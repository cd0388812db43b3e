// Part of the Minecraft/Fabric stand-in (stubs/): the server: one overworld, players, commands, tasks, the 20-tick-a-second game tick, world load/save.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final Path runDir;
    /**
     * Only the overworld is ever put here, unlike a Minecraft server, which also holds the nether
     * and the end.
     */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private PlayerList playerList;
    private ServerAdvancementManager advancements;
    private Thread serverThread;
    private int tickCount;
    private volatile boolean running;

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
    }

    // ---- what the mod calls ----

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getServerDirectory() {
        return runDir;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** Runs the task on the server thread: now when called from it, else before the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    // ---- the stand-in server itself ----

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public Path getWorldDir() {
        return runDir.resolve("world");
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public boolean isRunning() {
        return running;
    }

    /** Registers commands, loads advancements and the world, then fires SERVER_STARTED. The calling thread becomes the server thread. */
    public void start() {
        serverThread = Thread.currentThread();
        FabricLoader.getInstance().setGameDir(runDir);
        CommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        advancements = new ServerAdvancementManager();
        playerList = new PlayerList(this);
        ServerLevel overworld = new ServerLevel(this, OVERWORLD);
        levels.put(OVERWORLD, overworld);
        if (Files.isDirectory(getWorldDir())) overworld.loadWorld(getWorldDir());
        running = true;
        System.out.println("Done! Run folder: " + runDir.toAbsolutePath());
        // Only SERVER_STARTED fires, unlike Fabric, which also fires SERVER_STARTING before the
        // world is loaded.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One game tick: queued tasks, each level's tick then END_LEVEL_TICK, then END_SERVER_TICK. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) {
            level.tick();
            ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        // No start-of-tick event fires here, unlike Fabric, which also fires START_SERVER_TICK and
        // a start event for each level.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void runTicks(int count) {
        for (int i = 0; i < count; i++) tickServer();
    }

    /** Runs one console line (a command or a player action) as the console. */
    public void runConsoleLine(String line) {
        serverThread = Thread.currentThread();
        ServerConsole.run(this, line);
    }

    /** Fires SERVER_STOPPING, lets the players leave and saves the world and its saved data. */
    public void stop() {
        if (!running) return;
        running = false;
        System.out.println("Stopping the server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        // SERVER_STOPPED never fires in this stub, unlike Fabric, which fires it once the server
        // has shut down.
        save();
    }

    public void save() {
        System.out.println("Saving the world");
        for (ServerLevel level : levels.values()) {
            level.saveWorld(getWorldDir());
            level.getDataStorage().save();
        }
        for (ServerPlayer player : playerList.getPlayers()) player.getAdvancements().save();
    }
}
