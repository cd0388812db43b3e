// Part of the Minecraft/Fabric stand-in (stubs/): a block entity holding a fixed number of item slots.
package net.minecraft.world.level.block.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, int size) {
        super(pos);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }

    /** The live stack: changing it changes the container. */
    @Override public ItemStack getItem(int slot) { return items[slot]; }

    /**
     * The stack is stored with whatever count it has, while vanilla's setItem also trims it to the
     * container's maximum stack size.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        setChanged();
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    /** {"Items":[{"Slot":0,"item":{...ItemStack.CODEC...}}, ...]} */
    @Override public JsonObject save() {
        JsonObject json = new JsonObject();
        JsonArray list = new JsonArray();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            JsonObject slot = new JsonObject();
            slot.addProperty("Slot", i);
            slot.add("item", ItemStack.CODEC.encodeStart(JsonOps.INSTANCE, items[i]).getOrThrow());
            list.add(slot);
        }
        json.add("Items", list);
        return json;
    }

    @Override public void load(JsonObject json) {
        Arrays.fill(items, ItemStack.EMPTY);
        if (!json.has("Items")) return;
        for (JsonElement e : json.getAsJsonArray("Items")) {
            JsonObject slot = e.getAsJsonObject();
            int i = slot.get("Slot").getAsInt();
            if (i >= 0 && i < items.length)
                items[i] = ItemStack.CODEC.parse(JsonOps.INSTANCE, slot.get("item")).getOrThrow();
        }
    }
}
