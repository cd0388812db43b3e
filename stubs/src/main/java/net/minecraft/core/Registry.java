// Part of the Minecraft/Fabric stand-in (stubs/): a registry of entries by id (blocks, items, ...).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        ALL.put(key, this);
    }

    static Registry<?> byKey(ResourceKey<?> key) { return ALL.get(key); }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        Holder.Reference<V> ref = new Holder.Reference<>(key, value);
        if (registry.byId.putIfAbsent(key.identifier(), ref) != null)
            throw new IllegalStateException("Duplicate registration for " + key);
        registry.byValue.put(value, ref);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }

    /**
     * In this stub an unknown id gives null in every registry, and getKey gives null for an
     * unregistered value. In Minecraft the block and item registries are defaulted: they give air
     * or its key instead.
     */
    public T getValue(Identifier id) {
        BuiltInRegistries.bootstrap();
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    public Identifier getKey(T value) {
        BuiltInRegistries.bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        BuiltInRegistries.bootstrap();
        return Optional.ofNullable(byId.get(id));
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        BuiltInRegistries.bootstrap();
        Holder.Reference<T> ref = byId.get(key.identifier());
        if (ref == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return ref;
    }

    public boolean containsKey(Identifier id) {
        BuiltInRegistries.bootstrap();
        return byId.containsKey(id);
    }

    public Stream<T> stream() {
        BuiltInRegistries.bootstrap();
        return byId.values().stream().map(Holder.Reference::value);
    }

    @Override public Iterator<T> iterator() { return stream().iterator(); }
}
