// Part of the Minecraft/Fabric stand-in (stubs/): the advancements loaded from data/<ns>/advancement/<path>.json on the classpath.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerAdvancementManager");
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/advancement/(.+)\\.json");

    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        try {
            // Only data folders on this class loader's classpath are read, unlike Minecraft, which
            // loads advancements from the enabled data packs, vanilla ones included, and again on
            // /reload.
            Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) scan(roots.nextElement());
        } catch (IOException e) {
            throw new RuntimeException("Could not list advancements", e);
        }
        LOGGER.info("Loaded {} advancements", advancements.size());
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    private void scan(URL root) throws IOException {
        if (root.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!FILE.matcher(entry.getName()).matches()) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        read(entry.getName(), in);
                    }
                }
            }
        } else if (root.getProtocol().equals("file")) {
            Path dir = Path.of(URI.create(root.toString()));
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = new ArrayList<>(walk.filter(Files::isRegularFile).toList());
            }
            for (Path file : files) {
                String name = "data/" + dir.relativize(file).toString().replace('\\', '/');
                if (!FILE.matcher(name).matches()) continue;
                try (InputStream in = Files.newInputStream(file)) {
                    read(name, in);
                }
            }
        }
    }

    private void read(String name, InputStream in) {
        Matcher m = FILE.matcher(name);
        m.matches();
        Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(2));
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        // Only criterion names are kept; triggers, the parent and rewards are not read, so nothing
        // here grants a criterion on its own as Minecraft's triggers do.
        List<String> criteria = new ArrayList<>(json.getAsJsonObject("criteria").keySet());
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement c : group.getAsJsonArray()) names.add(c.getAsString());
                requirements.add(names);
            }
        } else {
            for (String c : criteria) requirements.add(List.of(c));
        }
        String title = null;
        boolean announce = false;
        JsonObject display = json.getAsJsonObject("display");
        if (display != null) {
            // The title becomes a plain string, a translated one showing its fallback or its key,
            // unlike Minecraft, which keeps a component that each client translates.
            title = text(display.get("title"));
            announce = !display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean();
        }
        advancements.put(id, new AdvancementHolder(id, title, announce, criteria, requirements));
    }

    /** A text component in JSON: a plain string, {"text": ...} or {"translate": ..., "fallback": ...}. */
    private static String text(JsonElement e) {
        if (e == null) return "";
        if (e.isJsonPrimitive()) return e.getAsString();
        JsonObject o = e.getAsJsonObject();
        if (o.has("text")) return o.get("text").getAsString();
        if (o.has("fallback")) return o.get("fallback").getAsString();
        return o.has("translate") ? o.get("translate").getAsString() : "";
    }
}
