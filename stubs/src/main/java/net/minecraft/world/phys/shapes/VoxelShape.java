// Part of the Minecraft/Fabric stand-in (stubs/): a block's collision shape (only empty or full cube here).
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
}
