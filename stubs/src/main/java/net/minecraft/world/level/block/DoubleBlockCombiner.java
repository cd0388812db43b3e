// Part of the Minecraft/Fabric stand-in (stubs/): which part of a two-block container a block is.
package net.minecraft.world.level.block;

public interface DoubleBlockCombiner {
    enum BlockType { SINGLE, FIRST, SECOND }
}
