// Part of the Minecraft/Fabric stand-in (stubs/): an item type with its default components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Item {
    final Map<DataComponentType<?>, Object> components;
    private final ResourceKey<Item> key;

    public Item(Properties properties) {
        this.components = new LinkedHashMap<>(properties.components);
        this.key = properties.key;
    }

    /** The item's id: the key it was given, else its registry key. */
    Identifier id() {
        return key != null ? key.identifier() : BuiltInRegistries.ITEM.getKey(this);
    }

    public String getDescriptionId() {
        Identifier id = id();
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    /** Plain English name made from the id path, e.g. diamond_pickaxe gives "Diamond Pickaxe". */
    public Component getName(ItemStack stack) {
        // Minecraft names an item from its item-name component, a translatable text; this stub
        // instead gives literal English text made from the id path.
        return Component.literal(englishName(id().getPath()));
    }

    public boolean isFoil(ItemStack stack) {
        var stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        // Minecraft first checks the glint-override component and otherwise glints only on applied
        // enchantments; this stub ignores the override and also glints on stored enchantments.
        return !stack.getEnchantments().isEmpty() || (stored != null && !stored.isEmpty());
    }

    static String englishName(String path) {
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    @Override public String toString() {
        return String.valueOf(id());
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        ResourceKey<Item> key;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties stacksTo(int max) {
            components.put(DataComponents.MAX_STACK_SIZE, max);
            return this;
        }

        public Properties durability(int maxDamage) {
            components.put(DataComponents.MAX_DAMAGE, maxDamage);
            components.put(DataComponents.DAMAGE, 0);
            components.put(DataComponents.MAX_STACK_SIZE, 1);
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties setId(ResourceKey<Item> key) {
            this.key = key;
            return this;
        }
    }
}
