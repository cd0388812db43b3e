// Part of the Minecraft/Fabric stand-in (stubs/): DataFixerUpper Codec, here always to/from Gson JSON trees.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Implementations throw (any RuntimeException) on bad input; encodeStart/parse turn that into an error result. */
public interface Codec<A> {
    JsonElement toJson(A value);

    A fromJson(JsonElement json);

    Codec<String> STRING = new Codec<>() {
        @Override public JsonElement toJson(String v) { return new JsonPrimitive(v); }
        @Override public String fromJson(JsonElement j) { return j.getAsJsonPrimitive().getAsString(); }
    };
    Codec<Integer> INT = new Codec<>() {
        @Override public JsonElement toJson(Integer v) { return new JsonPrimitive(v); }
        @Override public Integer fromJson(JsonElement j) { return j.getAsJsonPrimitive().getAsNumber().intValue(); }
    };
    Codec<Long> LONG = new Codec<>() {
        @Override public JsonElement toJson(Long v) { return new JsonPrimitive(v); }
        @Override public Long fromJson(JsonElement j) { return j.getAsJsonPrimitive().getAsNumber().longValue(); }
    };

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        // Ignores ops and always yields a Gson tree cast to T, whereas the library encodes through
        // whichever DynamicOps it is given.
        try {
            return DataResult.success((T) toJson(value));
        } catch (RuntimeException e) {
            return DataResult.error("Failed to encode " + value + ": " + e);
        }
    }

    /**
     * Ignores ops and casts input to JsonElement, so a non-JSON input fails with a
     * ClassCastException, which is caught below and becomes an error result.
     */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(fromJson((JsonElement) input));
        } catch (RuntimeException e) {
            return DataResult.error("Failed to decode " + input + ": " + e);
        }
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public JsonElement toJson(List<A> list) {
                JsonArray a = new JsonArray();
                for (A v : list) a.add(self.toJson(v));
                return a;
            }
            @Override public List<A> fromJson(JsonElement j) {
                List<A> out = new ArrayList<>();
                for (JsonElement e : j.getAsJsonArray()) out.add(self.fromJson(e));
                return out;
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public JsonElement toJson(S v) { return self.toJson(from.apply(v)); }
            @Override public S fromJson(JsonElement j) { return to.apply(self.fromJson(j)); }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override public JsonElement toJson(Map<K, V> map) {
                JsonObject o = new JsonObject();
                for (Map.Entry<K, V> e : map.entrySet())
                    o.add(keyCodec.toJson(e.getKey()).getAsString(), valueCodec.toJson(e.getValue()));
                return o;
            }
            @Override public Map<K, V> fromJson(JsonElement j) {
                Map<K, V> out = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet())
                    out.put(keyCodec.fromJson(new JsonPrimitive(e.getKey())), valueCodec.fromJson(e.getValue()));
                return java.util.Collections.unmodifiableMap(out);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(A value, JsonObject into) { into.add(name, self.toJson(value)); }
            @Override public A decode(JsonObject from) {
                JsonElement e = from.get(name);
                if (e == null) throw new IllegalArgumentException("No key " + name + " in " + from);
                return self.fromJson(e);
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(Optional<A> value, JsonObject into) { value.ifPresent(v -> into.add(name, self.toJson(v))); }
            @Override public Optional<A> decode(JsonObject from) {
                JsonElement e = from.get(name);
                return e == null ? Optional.empty() : Optional.of(self.fromJson(e));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public void encode(A value, JsonObject into) {
                if (!defaultValue.equals(value)) into.add(name, self.toJson(value));
            }
            @Override public A decode(JsonObject from) {
                JsonElement e = from.get(name);
                return e == null ? defaultValue : self.fromJson(e);
            }
        };
    }
}
