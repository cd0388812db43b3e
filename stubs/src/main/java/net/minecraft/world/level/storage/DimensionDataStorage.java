// Part of the Minecraft/Fabric stand-in (stubs/): a level's SavedData, read from and written to <world>/data/<ns>/<path>.json.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");

    private final ServerLevel level;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(ServerLevel level) {
        this.level = level;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = read(type);
            cache.put(type, data);
        }
        return data;
    }

    /**
     * Reads plain JSON and never applies data fixing, so the type's dataFixType goes unused; the
     * game instead keeps saved data as compressed NBT .dat files and upgrades older data through
     * its DataFixTypes before decoding.
     */
    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.exists(file)) return type.constructor().get();
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return type.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
        } catch (Exception e) {
            LOGGER.error("Could not read saved data {}, starting fresh", file, e);
            return type.constructor().get();
        }
    }

    /** Writes every dirty SavedData and clears its dirty flag. */
    @SuppressWarnings("unchecked")
    public void save() {
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) entry.getKey();
            Path file = file(type.id());
            try {
                JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, entry.getValue()).getOrThrow();
                Files.createDirectories(file.getParent());
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
                entry.getValue().setDirty(false);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not save saved data {}", file, e);
            }
        }
    }

    private Path file(Identifier id) {
        return level.getServer().getWorldDir().resolve("data").resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }
}
