// Part of the Minecraft/Fabric stand-in (stubs/): Fabric Loader mod metadata (from fabric.mod.json).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(Version getVersion) {
}
