// Part of the Minecraft/Fabric stand-in (stubs/): a player's 36 inventory slots and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SIZE = 36;

    private final ItemStack[] items = new ItemStack[SIZE];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return SIZE; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }

    public int getSelectedSlot() { return selected; }
    public ItemStack getSelectedItem() { return items[selected]; }

    /**
     * Moves the stack into the inventory: first onto matching stacks, then into empty slots (the
     * given stack shrinks by what fits). True when all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            ItemStack s = items[i];
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, stack)) continue;
            int moved = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
            if (moved <= 0) continue;
            s.grow(moved);
            stack.shrink(moved);
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (!items[i].isEmpty()) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items[i] = stack.copyWithCount(moved);
            stack.shrink(moved);
        }
        return stack.isEmpty();
    }
}
