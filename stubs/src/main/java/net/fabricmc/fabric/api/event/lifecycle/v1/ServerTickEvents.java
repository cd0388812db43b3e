// Part of the Minecraft/Fabric stand-in (stubs/): Fabric end-of-tick events (server and level).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Only end-of-tick events exist here; Fabric also has START_SERVER_TICK.
 */
public final class ServerTickEvents {
    private ServerTickEvents() { }

    public static final Event<EndTick> END_SERVER_TICK = new Event<>(listeners -> server -> {
        for (EndTick l : listeners) l.onEndTick(server);
    });

    public static final Event<EndLevelTick> END_LEVEL_TICK = new Event<>(listeners -> level -> {
        for (EndLevelTick l : listeners) l.onEndTick(level);
    });

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
