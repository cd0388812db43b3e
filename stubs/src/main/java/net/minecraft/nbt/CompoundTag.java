// Part of the Minecraft/Fabric stand-in (stubs/): an NBT compound (named values), with a JSON codec.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
    /** JSON form: compound = object, list = array, int array = array of numbers, string = string, byte = boolean. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override public JsonElement toJson(CompoundTag tag) { return write(tag); }
        @Override public CompoundTag fromJson(JsonElement json) { return (CompoundTag) read(json.getAsJsonObject()); }
    };

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    public boolean contains(String key) { return tags.containsKey(key); }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    /**
     * Only a ByteTag counts as a boolean in this stub. Any other value under the key gives empty.
     */
    public Optional<Boolean> getBoolean(String key) {
        return tags.get(key) instanceof ByteTag b ? Optional.of(b.value() != 0) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag l ? l : new ListTag();
    }

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void remove(String key) { tags.remove(key); }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }

    private static JsonElement write(Tag t) {
        return switch (t) {
            case CompoundTag c -> {
                JsonObject o = new JsonObject();
                c.tags.forEach((k, v) -> o.add(k, write(v)));
                yield o;
            }
            case ListTag l -> {
                JsonArray a = new JsonArray();
                for (Tag e : l) a.add(write(e));
                yield a;
            }
            case IntArrayTag ia -> {
                JsonArray a = new JsonArray();
                for (int v : ia.getAsIntArray()) a.add(v);
                yield a;
            }
            case StringTag s -> new JsonPrimitive(s.value());
            case ByteTag b -> new JsonPrimitive(b.value() != 0);
            default -> throw new IllegalArgumentException("Unknown tag " + t);
        };
    }

    /**
     * This stub reads only objects, arrays, booleans and strings. A lone number throws, and a
     * non-empty array whose first element is a number always becomes an int array. Minecraft's NBT
     * also has byte, short, int, long, float, double and other array tags.
     */
    private static Tag read(JsonElement j) {
        if (j.isJsonObject()) {
            CompoundTag c = new CompoundTag();
            j.getAsJsonObject().entrySet().forEach(e -> c.tags.put(e.getKey(), read(e.getValue())));
            return c;
        }
        if (j.isJsonArray()) {
            JsonArray a = j.getAsJsonArray();
            if (!a.isEmpty() && a.get(0).isJsonPrimitive() && a.get(0).getAsJsonPrimitive().isNumber()) {
                int[] v = new int[a.size()];
                for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsInt();
                return new IntArrayTag(v);
            }
            ListTag l = new ListTag();
            for (JsonElement e : a) l.add(read(e));
            return l;
        }
        JsonPrimitive p = j.getAsJsonPrimitive();
        if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
        if (p.isString()) return StringTag.valueOf(p.getAsString());
        throw new IllegalArgumentException("Unsupported NBT JSON value " + j);
    }
}
