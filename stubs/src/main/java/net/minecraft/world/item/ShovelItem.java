// Part of the Minecraft/Fabric stand-in (stubs/): shovels (a tool item the mod tells apart by class).
package net.minecraft.world.item;

public class ShovelItem extends Item {
    public ShovelItem(Properties properties) {
        super(properties);
    }
}
