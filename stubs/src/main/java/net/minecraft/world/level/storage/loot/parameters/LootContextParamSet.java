// Part of the Minecraft/Fabric stand-in (stubs/): what kind of loot roll this is (fishing...).
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParamSet(String name) {
}
