// Part of the Minecraft/Fabric stand-in (stubs/): the EQUIPPABLE component (the slot an armour piece goes in).
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {
}
