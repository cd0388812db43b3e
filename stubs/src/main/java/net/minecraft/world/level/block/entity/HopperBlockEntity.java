// Part of the Minecraft/Fabric stand-in (stubs/): a hopper's 5 slots; every 8 ticks it passes one item to the container it points into.
package net.minecraft.world.level.block.entity;

import com.google.gson.JsonObject;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    private int cooldown;

    public HopperBlockEntity(BlockPos pos) { super(pos, 5); }

    /**
     * Only pushes items into the target; unlike vanilla, it never pulls items from above or picks
     * up item entities, and redstone never locks it.
     */
    @Override public void serverTick() {
        if (--cooldown > 0) return;
        cooldown = 0;
        BlockState state = getBlockState();
        if (!state.hasProperty(HopperBlock.FACING) || isEmpty()) return;
        BlockPos targetPos = getBlockPos().relative(state.getValue(HopperBlock.FACING));
        BlockState targetState = level.getBlockState(targetPos);
        Container target = targetState.getBlock() instanceof ChestBlock chest
                ? ChestBlock.getContainer(chest, targetState, level, targetPos, true)
                : level.getBlockEntity(targetPos) instanceof Container c ? c : null;
        if (target == null) return;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            if (insertOne(target, stack)) {
                stack.shrink(1);
                if (stack.isEmpty()) setItem(i, ItemStack.EMPTY);
                setChanged();
                cooldown = 8;
                return;
            }
        }
    }

    /** Puts one of {@code stack} into {@code target}: onto a matching stack with room, else into an empty slot. */
    private static boolean insertOne(Container target, ItemStack stack) {
        // Checks every matching stack before any empty slot, while vanilla walks the target's
        // slots in order and takes the first one that is empty or can merge.
        for (int s = 0; s < target.getContainerSize(); s++) {
            ItemStack slot = target.getItem(s);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                slot.grow(1);
                target.setItem(s, slot);
                target.setChanged();
                return true;
            }
        }
        for (int s = 0; s < target.getContainerSize(); s++) {
            if (target.getItem(s).isEmpty()) {
                target.setItem(s, stack.copyWithCount(1));
                target.setChanged();
                return true;
            }
        }
        return false;
    }

    @Override public JsonObject save() {
        JsonObject json = super.save();
        json.addProperty("TransferCooldown", cooldown);
        return json;
    }

    @Override public void load(JsonObject json) {
        super.load(json);
        cooldown = json.has("TransferCooldown") ? json.get("TransferCooldown").getAsInt() : 0;
    }
}
