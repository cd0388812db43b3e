// Part of the Minecraft/Fabric stand-in (stubs/): Fabric Loader (reads fabric.mod.json files from the classpath, runs `main` entrypoints).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    public static final String MINECRAFT_VERSION = "1.21.11";
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(".");
    private boolean loaded;

    private FabricLoader() {
        // The minecraft entry gets a fixed version rather than one read from the running game.
        mods.put("minecraft", container(MINECRAFT_VERSION));
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Set by the server on start: the run folder. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Reads every fabric.mod.json on the classpath and calls onInitialize on each `main` entrypoint (once per JVM). */
    public synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        List<String> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                JsonObject json;
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(in).getAsJsonObject();
                }
                String id = json.get("id").getAsString();
                mods.put(id, container(json.has("version") ? json.get("version").getAsString() : "0"));
                JsonObject points = json.getAsJsonObject("entrypoints");
                if (points != null && points.has("main")) {
                    for (JsonElement e : points.getAsJsonArray("main")) {
                        entrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                    }
                }
            }
            for (String className : entrypoints) {
                // Each value is taken as a class name and built with its no-argument constructor,
                // whereas Fabric's default adapter also accepts Class::field and Class::method
                // references.
                Object entry = Class.forName(className).getDeclaredConstructor().newInstance();
                ((ModInitializer) entry).onInitialize();
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not load mods", e);
        }
    }

    private static ModContainer container(String version) {
        return new ModContainer(new ModMetadata(new Version(version)));
    }
}
