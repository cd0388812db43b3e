// Part of the Minecraft/Fabric stand-in (stubs/): extra data attached to one block (container contents).
package net.minecraft.world.level.block.entity;

import com.google.gson.JsonObject;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos worldPosition;
    protected Level level;

    protected BlockEntity(BlockPos pos) { this.worldPosition = pos.immutable(); }

    public BlockPos getBlockPos() { return worldPosition; }
    public void setLevel(Level level) { this.level = level; }
    public BlockState getBlockState() { return level.getBlockState(worldPosition); }

    /** Marks the data as changed (the world is saved whole, so nothing else to do). */
    public void setChanged() {}

    /** Called every tick while the chunk is loaded (hoppers move items). */
    public void serverTick() {}

    public abstract JsonObject save();

    public abstract void load(JsonObject json);
}
