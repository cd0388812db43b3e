// Part of the Minecraft/Fabric stand-in (stubs/): a barrel's 27 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BarrelBlockEntity extends BaseContainerBlockEntity {
    public BarrelBlockEntity(BlockPos pos) { super(pos, 27); }
}
