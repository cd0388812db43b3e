// Part of the Minecraft/Fabric stand-in (stubs/): one player's advancement progress, kept in <world>/advancements/<uuid>.json.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Path file;
    private final JsonObject stored;
    private final Map<Identifier, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
        this.file = player.level().getServer().getWorldDir().resolve("advancements").resolve(player.getUUID() + ".json");
        JsonObject json = new JsonObject();
        try {
            if (Files.exists(file)) json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException("Could not read " + file, e);
        }
        this.stored = json;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder.id(), id -> {
            AdvancementProgress p = new AdvancementProgress(holder);
            JsonElement saved = stored.get(id.toString());
            // Each saved entry is a plain array of criterion names, unlike Minecraft, which stores
            // an object of criteria with grant times and a done flag.
            if (saved != null) for (JsonElement c : saved.getAsJsonArray()) p.grantProgress(c.getAsString());
            return p;
        });
    }

    /** Grants one criterion; announces the advancement the first time it becomes done. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress p = getOrStartProgress(holder);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        if (!wasDone && p.isDone() && holder.announceToChat()) {
            // The announcement only goes to standard output, unlike Minecraft, which broadcasts it
            // as a chat message and also grants the advancement's rewards.
            System.out.println(player.getGameProfile().name() + " has made the advancement [" + holder.title() + "]");
        }
        return true;
    }

    public void save() {
        for (Map.Entry<Identifier, AdvancementProgress> e : progress.entrySet()) {
            JsonArray criteria = new JsonArray();
            e.getValue().getCompletedCriteria().forEach(criteria::add);
            stored.add(e.getKey().toString(), criteria);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(stored), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not save " + file, e);
        }
    }
}
