// Part of the Minecraft/Fabric stand-in (stubs/): which half of a chest a chest block is.
package net.minecraft.world.level.block.state.properties;

public enum ChestType { SINGLE, LEFT, RIGHT }
