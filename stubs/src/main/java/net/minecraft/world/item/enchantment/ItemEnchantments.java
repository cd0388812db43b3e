// Part of the Minecraft/Fabric stand-in (stubs/): the ENCHANTMENTS / STORED_ENCHANTMENTS component.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import java.util.Collections;
import java.util.Set;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Levels are kept in insertion order and saved as a JSON object mapping each id to its level.
 * Unlike the game, decoding accepts any integer level rather than only 1 to 255.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    /** Saved as {"minecraft:mending": 1, ...}. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override public JsonElement toJson(ItemEnchantments e) {
            JsonObject o = new JsonObject();
            for (var entry : e.levels.object2IntEntrySet())
                o.addProperty(entry.getKey().unwrapKey().orElseThrow().identifier().toString(), entry.getIntValue());
            return o;
        }

        @Override public ItemEnchantments fromJson(JsonElement j) {
            Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels = new Object2IntLinkedOpenHashMap<>();
            for (Map.Entry<String, JsonElement> entry : j.getAsJsonObject().entrySet()) {
                Holder<Enchantment> h = BuiltInRegistries.ENCHANTMENT.get(Identifier.parse(entry.getKey()))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment " + entry.getKey()));
                levels.put(h, entry.getValue().getAsInt());
            }
            return new ItemEnchantments(levels);
        }
    };

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getInt(enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(levels).object2IntEntrySet();
    }

    public boolean isEmpty() { return levels.isEmpty(); }
    public int size() { return levels.size(); }

    @Override public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override public int hashCode() { return levels.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (var e : levels.object2IntEntrySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(e.getKey().unwrapKey().map(k -> k.identifier().toString()).orElse("?"))
              .append(' ').append(e.getIntValue());
        }
        return sb.append('}').toString();
    }

    /** A builder: {@code new Mutable(EMPTY).set(holder, level)...toImmutable()}; level 0 removes. */
    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new Object2IntLinkedOpenHashMap<>(from.levels);
        }

        /**
         * This returns itself for chaining, where the game's set returns nothing. The game also
         * caps the level at 255 here.
         */
        public Mutable set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, level);
            return this;
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels));
        }
    }
}
