// Part of the Minecraft/Fabric stand-in (stubs/): access to registries by key (level.registryAccess()).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    /** The stand-in has one set of registries: the built-in ones (incl. enchantments). */
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {}

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = Registry.byKey(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) r;
    }
}
