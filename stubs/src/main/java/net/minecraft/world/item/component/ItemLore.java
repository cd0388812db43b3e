// Part of the Minecraft/Fabric stand-in (stubs/): the LORE component (tooltip lines).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
}
