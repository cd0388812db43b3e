// Part of the Minecraft/Fabric stand-in (stubs/): JSON form of an item stack (id, count, changed components).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * {"id": "minecraft:diamond_pickaxe", "count": 1, "components": {"minecraft:damage": 12, ...}};
 * only components that differ from the item's defaults are written ("!id" marks a removed default).
 * An empty stack is {"id": "minecraft:air", "count": 0}.
 */
final class ItemStackCodec {
    private ItemStackCodec() {}

    static Codec<ItemStack> create() {
        return new Codec<>() {
            @Override public JsonElement toJson(ItemStack stack) {
                JsonObject o = new JsonObject();
                o.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                o.addProperty("count", stack.getCount());
                // Empty stacks are written as air with count 0 here; Minecraft's ItemStack.CODEC
                // fails on empty stacks, and only its optional codec accepts them.
                if (stack.isEmpty()) return o;
                JsonObject comps = new JsonObject();
                Map<DataComponentType<?>, Object> defaults = stack.getItem().components;
                for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                    if (Objects.equals(defaults.get(e.getKey()), e.getValue()) || e.getKey().codec() == null) continue;
                    comps.add(e.getKey().toString(), encode(e.getKey(), e.getValue()));
                }
                for (DataComponentType<?> type : defaults.keySet()) {
                    if (!stack.components.containsKey(type)) comps.add("!" + type, new JsonObject());
                }
                if (!comps.isEmpty()) o.add("components", comps);
                return o;
            }

            @Override public ItemStack fromJson(JsonElement json) {
                JsonObject o = json.getAsJsonObject();
                Identifier id = Identifier.parse(o.get("id").getAsString());
                Item item = BuiltInRegistries.ITEM.getValue(id);
                if (item == null) throw new IllegalArgumentException("Unknown item " + id);
                int count = o.has("count") ? o.get("count").getAsInt() : 1;
                // Air, or a count of zero or less, gives the empty stack here, where Minecraft's
                // ItemStack.CODEC reports an error instead.
                if (item == Items.AIR || count <= 0) return ItemStack.EMPTY;
                ItemStack stack = new ItemStack(item, count);
                if (o.has("components")) {
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
                        boolean removed = e.getKey().startsWith("!");
                        Identifier typeId = Identifier.parse(removed ? e.getKey().substring(1) : e.getKey());
                        DataComponentType<?> type = DataComponents.byId(typeId);
                        if (type == null) throw new IllegalArgumentException("Unknown component " + typeId);
                        if (removed) stack.components.remove(type);
                        else stack.components.put(type, type.codec().fromJson(e.getValue()));
                    }
                }
                return stack;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> JsonElement encode(DataComponentType<T> type, Object value) {
        return value == null ? JsonNull.INSTANCE : type.codec().toJson((T) value);
    }
}
