// Part of the Minecraft/Fabric stand-in (stubs/): the online players and the operators (kept in <run>/ops.json).
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * ops.json is read as an array of bare names, and op writes the same form back; the game's file
 * holds objects with uuid, name, level and bypassesPlayerLimit.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<String> ops = new LinkedHashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
        Path file = opsFile();
        try {
            if (Files.exists(file)) {
                for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    ops.add(e.getAsString());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read " + file, e);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Logged once on the console, then shown to every player (chat, or action bar when overlay). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println(message.getString());
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addPlayer(player);
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " joined the game"), false);
    }

    public void remove(ServerPlayer player) {
        player.getAdvancements().save();
        player.level().removePlayer(player);
        players.remove(player);
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " left the game"), false);
    }

    public boolean isOp(String name) {
        // Operators are matched by name, ignoring case; the game checks the player's profile and
        // keeps a permission level for each operator.
        return ops.stream().anyMatch(name::equalsIgnoreCase);
    }

    public void op(String name) {
        ops.add(name);
        JsonArray array = new JsonArray();
        ops.forEach(array::add);
        try {
            Files.createDirectories(opsFile().getParent());
            Files.writeString(opsFile(), array.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not write " + opsFile(), e);
        }
    }

    private Path opsFile() {
        return server.getServerDirectory().resolve("ops.json");
    }
}
