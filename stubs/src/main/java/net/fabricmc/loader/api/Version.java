// Part of the Minecraft/Fabric stand-in (stubs/): Fabric Loader mod version.
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}
