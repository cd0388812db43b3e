// Part of the Minecraft/Fabric stand-in (stubs/): a villager's job as seen from outside.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession) {
}
