// Part of the Minecraft/Fabric stand-in (stubs/): crafting by the shaped/shapeless recipes under data/*/recipe/ on the classpath.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The stand-in has no crafting grid: {@link #craft} takes the ingredients of a recipe for the
 * item out of a whole inventory (pattern shape does not matter, only the count of each ingredient).
 */
public final class RecipeManager {
    /**
     * Shaped and shapeless recipe JSON is read from the classpath on first use and kept for the
     * rest of the process, whereas the game loads recipes from data packs and rebuilds them on
     * reload. Every other recipe type, such as smelting or smithing, is dropped. Only the result
     * id, the count and the flattened ingredient tests are kept, so components on a recipe result
     * are ignored.
     */
    private record Recipe(Identifier result, int count, List<Predicate<ItemStack>> ingredients) {}

    private static List<Recipe> recipes;

    private RecipeManager() {}

    /** Crafts one batch of {@code resultItemId}, consuming its ingredients; EMPTY if no recipe can be paid. */
    public static ItemStack craft(Identifier resultItemId, Container inventory) {
        for (Recipe r : recipes()) {
            if (!r.result.equals(resultItemId)) continue;
            int[] take = match(r, inventory);
            if (take == null) continue;
            for (int slot = 0; slot < take.length; slot++) {
                // Unlike the game, no crafting remainders such as empty buckets are handed back.
                if (take[slot] > 0) inventory.removeItem(slot, take[slot]);
            }
            inventory.setChanged();
            Item item = BuiltInRegistries.ITEM.getValue(r.result);
            return item == null ? ItemStack.EMPTY : new ItemStack(item, r.count);
        }
        return ItemStack.EMPTY;
    }

    /** Per-slot counts that pay for every ingredient, or null. */
    private static int[] match(Recipe r, Container inv) {
        int[] left = new int[inv.getContainerSize()];
        for (int i = 0; i < left.length; i++) left[i] = inv.getItem(i).getCount();
        int[] take = new int[left.length];
        for (Predicate<ItemStack> ing : r.ingredients) {
            int found = -1;
            // Each ingredient takes the first slot that fits, with no backtracking. A recipe the
            // game's matcher would accept can therefore be refused here.
            for (int i = 0; i < left.length && found < 0; i++) {
                if (left[i] > 0 && ing.test(inv.getItem(i))) found = i;
            }
            if (found < 0) return null;
            left[found]--;
            take[found]++;
        }
        return take;
    }

    private static synchronized List<Recipe> recipes() {
        if (recipes == null) {
            List<Recipe> all = new ArrayList<>();
            for (JsonObject json : readAll()) {
                Recipe r = parse(json);
                if (r != null) all.add(r);
            }
            recipes = all;
        }
        return recipes;
    }

    private static Recipe parse(JsonObject json) {
        String type = json.get("type").getAsString();
        List<JsonElement> ingredients = new ArrayList<>();
        if (type.endsWith("crafting_shaped")) {
            JsonObject key = json.getAsJsonObject("key");
            for (JsonElement row : json.getAsJsonArray("pattern")) {
                for (char c : row.getAsString().toCharArray()) {
                    if (c != ' ') ingredients.add(key.get(String.valueOf(c)));
                }
            }
        } else if (type.endsWith("crafting_shapeless")) {
            json.getAsJsonArray("ingredients").forEach(ingredients::add);
        } else {
            return null;
        }
        JsonObject result = json.getAsJsonObject("result");
        String id = result.has("id") ? result.get("id").getAsString() : result.get("item").getAsString();
        int count = result.has("count") ? result.get("count").getAsInt() : 1;
        // Single-item ingredients are matched before tag/alternative ones so the greedy match
        // does not spend an item that only one ingredient accepts.
        List<Predicate<ItemStack>> preds = new ArrayList<>();
        ingredients.stream().sorted(Comparator.comparingInt(RecipeManager::width))
                .forEach(e -> preds.add(ingredient(e)));
        return new Recipe(Identifier.parse(id), count, preds);
    }

    private static int width(JsonElement e) {
        if (e.isJsonArray()) return 1 + e.getAsJsonArray().size();
        if (e.isJsonObject()) return e.getAsJsonObject().has("tag") ? 100 : 0;
        return e.getAsString().startsWith("#") ? 100 : 0;
    }

    /** "ns:item", "#ns:tag", {"item": ...}, {"tag": ...} or a list of alternatives. */
    private static Predicate<ItemStack> ingredient(JsonElement e) {
        if (e.isJsonArray()) {
            List<Predicate<ItemStack>> any = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> any.add(ingredient(x)));
            return s -> any.stream().anyMatch(p -> p.test(s));
        }
        String s;
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            s = o.has("tag") ? "#" + o.get("tag").getAsString() : o.get("item").getAsString();
        } else {
            s = e.getAsString();
        }
        if (s.startsWith("#")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(s.substring(1)));
            return stack -> stack.is(tag);
        }
        Identifier id = Identifier.parse(s);
        return stack -> !stack.isEmpty() && id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** Every data/<ns>/recipe/*.json in the classpath folders and jars. */
    private static List<JsonObject> readAll() {
        List<JsonObject> out = new ArrayList<>();
        try {
            Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path data = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(data, 3)) {
                        for (Path p : files.toList()) {
                            Path rel = data.relativize(p);
                            if (rel.getNameCount() == 3 && rel.getName(1).toString().equals("recipe")
                                    && p.toString().endsWith(".json")) {
                                try (InputStream in = Files.newInputStream(p)) {
                                    out.add(read(in));
                                }
                            }
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : jar.stream().toList()) {
                        String[] parts = entry.getName().split("/");
                        if (parts.length == 4 && parts[0].equals("data") && parts[2].equals("recipe")
                                && parts[3].endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                out.add(read(in));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static JsonObject read(InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
