// Part of the Minecraft/Fabric stand-in (stubs/): a typed key for a value handed to a loot roll.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
