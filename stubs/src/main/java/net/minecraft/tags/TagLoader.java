// Part of the Minecraft/Fabric stand-in (stubs/): tag membership read from classpath data/<ns>/tags/<registry>/<path>.json.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/**
 * Files for the same tag from several jars/folders are merged (a file with "replace": true drops what
 * came before). Values are "ns:id", "#ns:tag" (nested tag) or {"id": ..., "required": ...}.
 */
public final class TagLoader {
    private static final Map<String, Set<Identifier>> CACHE = new ConcurrentHashMap<>();

    private TagLoader() {}

    public static boolean contains(TagKey<?> tag, Identifier id) {
        return id != null && resolve(tag.registry().identifier().getPath(), tag.location(), new HashSet<>()).contains(id);
    }

    private static Set<Identifier> resolve(String registry, Identifier tag, Set<Identifier> visiting) {
        String cacheKey = registry + "/" + tag;
        Set<Identifier> cached = CACHE.get(cacheKey);
        if (cached != null) return cached;
        if (!visiting.add(tag)) throw new IllegalStateException("Tag cycle at #" + tag + " (" + registry + ")");
        Set<Identifier> out = new HashSet<>();
        String file = "data/" + tag.getNamespace() + "/tags/" + registry + "/" + tag.getPath() + ".json";
        try {
            ClassLoader cl = TagLoader.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources(file);
            while (urls.hasMoreElements()) {
                JsonObject json;
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(r).getAsJsonObject();
                }
                if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                for (JsonElement v : json.getAsJsonArray("values")) {
                    // The required flag is never read and ids are not checked against any
                    // registry, so unknown ids are kept and a nested tag with no file adds
                    // nothing; the game reports missing required entries as load errors.
                    String s = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    if (s.startsWith("#")) out.addAll(resolve(registry, Identifier.parse(s.substring(1)), visiting));
                    else out.add(Identifier.parse(s));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        visiting.remove(tag);
        Set<Identifier> result = Collections.unmodifiableSet(out);
        CACHE.put(cacheKey, result);
        return result;
    }
}
