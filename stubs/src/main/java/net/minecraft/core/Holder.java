// Part of the Minecraft/Fabric stand-in (stubs/): a reference to a registry entry (key + value).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    default boolean is(Holder<T> other) {
        return this == other || unwrapKey().isPresent() && unwrapKey().equals(other.unwrapKey());
    }

    /** A registered entry; two references are equal when their keys are. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override public boolean equals(Object o) { return o instanceof Reference<?> r && r.key.equals(key); }
        @Override public int hashCode() { return key.hashCode(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
