// Part of the Minecraft/Fabric stand-in (stubs/): a chest's (or trapped chest's) 27 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos) { super(pos, 27); }
}
