// Part of the Minecraft/Fabric stand-in (stubs/): registry lookups handed to Polymer callbacks.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
