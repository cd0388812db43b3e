// Part of the Minecraft/Fabric stand-in (stubs/): a stack of items with a count and a component map.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** Stores id, count and the components that differ from the item's defaults. */
    public static final Codec<ItemStack> CODEC = ItemStackCodec.create();

    private final Item item;
    private int count;
    final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.components);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { setCount(count - n); }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && TagLoader.contains(tag, BuiltInRegistries.ITEM.getKey(item));
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    /** Takes up to {@code n} items off this stack into a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    // ---- components

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    // ---- names

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** The hover name in square brackets, as chat shows an item. */
    public Component getDisplayName() {
        // Plain brackets only; Minecraft's display name also carries the rarity colour and a hover
        // event that shows the item.
        return Component.literal("[").append(getHoverName()).append(Component.literal("]"));
    }

    // ---- durability

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamageableItem() {
        // Minecraft also requires the unbreakable component to be absent; this stub ignores that
        // component.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    /**
     * Wears the stack by {@code amount}; each point is skipped with chance level/(level+1) under
     * Unbreaking. When the damage reaches the maximum the item breaks (the stack shrinks by one).
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The entity and slot are ignored here, whereas Minecraft skips the wear for players with
        // infinite materials, such as in creative mode, and reports the break for that slot.
        if (isEmpty() || !isDamageableItem() || amount <= 0) return;
        int unbreaking = enchantmentLevel(Enchantments.UNBREAKING);
        int taken = 0;
        for (int i = 0; i < amount; i++) {
            // This tool chance is used for every item here; Minecraft gives armor a smaller chance
            // to skip wear under Unbreaking.
            if (unbreaking > 0 && ThreadLocalRandom.current().nextInt(unbreaking + 1) > 0) continue;
            taken++;
        }
        if (taken == 0) return;
        int damage = getOrDefault(DataComponents.DAMAGE, 0) + taken;
        if (damage >= getMaxDamage()) {
            shrink(1);
            set(DataComponents.DAMAGE, 0);
        } else {
            set(DataComponents.DAMAGE, damage);
        }
    }

    // ---- enchantments and tools

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    private int enchantmentLevel(net.minecraft.resources.ResourceKey<Enchantment> key) {
        for (Holder<Enchantment> h : getEnchantments().keySet()) {
            if (h.is(key)) return getEnchantments().getLevel(h);
        }
        return 0;
    }

    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    @Override public String toString() {
        return getCount() + " " + getItem();
    }
}
