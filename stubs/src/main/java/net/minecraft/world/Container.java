// Part of the Minecraft/Fabric stand-in (stubs/): an inventory of item slots (chests, barrels, hoppers, player inventory).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    /** The live stack in the slot (never null; ItemStack.EMPTY when empty). */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to {@code count} items out of the slot and returns them. */
    default ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    default void setChanged() {}
}
