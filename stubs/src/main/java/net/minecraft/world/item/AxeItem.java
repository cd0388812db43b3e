// Part of the Minecraft/Fabric stand-in (stubs/): axes (a tool item the mod tells apart by class).
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
