// Part of the Minecraft/Fabric stand-in (stubs/): Fabric `main` entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
