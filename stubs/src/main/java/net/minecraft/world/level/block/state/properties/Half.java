// Part of the Minecraft/Fabric stand-in (stubs/): top or bottom half of a stair block.
package net.minecraft.world.level.block.state.properties;

public enum Half { TOP, BOTTOM }
