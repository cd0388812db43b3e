// Part of the Minecraft/Fabric stand-in (stubs/): Fabric Loader loaded mod.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public record ModContainer(ModMetadata getMetadata) {
}
