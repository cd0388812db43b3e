// Part of the Minecraft/Fabric stand-in (stubs/): the item stack component types the mod and the stand-in use.
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<ItemLore> LORE = register("lore",
            ComponentSerialization.CODEC.listOf().xmap(ItemLore::new, ItemLore::lines));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", bookCodec());
    /** Tools and armour only ever carry their item's default, so these two are not saved. */
    public static final DataComponentType<Tool> TOOL = register("tool", null);
    /**
     * Unlike Minecraft, where tool and equippable components have codecs and are saved with the
     * stack, both are registered here without a codec. byId looks types up in a local map, not in
     * a data component registry as the game does.
     */
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", null);

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(Identifier.withDefaultNamespace(name), codec);
        BY_ID.put(type.id(), type);
        return type;
    }

    /** The component type with this id (used when reading saved stacks), or null. */
    public static DataComponentType<?> byId(Identifier id) {
        return BY_ID.get(id);
    }

    /**
     * This codec saves only the raw title and raw pages and reads them back with no filtered text.
     * Minecraft's book codec also keeps the filtered versions when they are present.
     */
    private static Codec<WrittenBookContent> bookCodec() {
        Codec<Component> text = ComponentSerialization.CODEC;
        return new Codec<>() {
            @Override public JsonElement toJson(WrittenBookContent b) {
                JsonObject o = new JsonObject();
                o.addProperty("title", b.title().raw());
                o.addProperty("author", b.author());
                o.addProperty("generation", b.generation());
                o.add("pages", text.listOf().toJson(b.pages().stream().map(Filterable::raw).toList()));
                o.addProperty("resolved", b.resolved());
                return o;
            }

            @Override public WrittenBookContent fromJson(JsonElement j) {
                JsonObject o = j.getAsJsonObject();
                return new WrittenBookContent(
                        new Filterable<>(o.get("title").getAsString(), Optional.empty()),
                        o.get("author").getAsString(),
                        o.get("generation").getAsInt(),
                        text.listOf().fromJson(o.get("pages")).stream().map(Filterable::passThrough).toList(),
                        o.get("resolved").getAsBoolean());
            }
        };
    }
}
