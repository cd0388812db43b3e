// Part of the Minecraft/Fabric stand-in (stubs/): Fabric packet context (only passed around, never read here).
package net.fabricmc.fabric.api.networking.v1.context;

public interface PacketContext {
}
