// Part of the Minecraft/Fabric stand-in (stubs/): a weighted loot table (one roll; luck shifts weights by each entry's quality).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    /** The fishing tables with the game's published weights. */
    private static final Map<ResourceKey<LootTable>, LootTable> BUILT_IN = Map.of(
            BuiltInLootTables.FISHING_FISH, new LootTable(List.of(
                    new Entry("cod", 60, 0, 1, false), new Entry("salmon", 25, 0, 1, false),
                    new Entry("tropical_fish", 2, 0, 1, false), new Entry("pufferfish", 13, 0, 1, false))),
            BuiltInLootTables.FISHING_JUNK, new LootTable(List.of(
                    new Entry("lily_pad", 17, 0, 1, false), new Entry("leather_boots", 10, 0, 1, true),
                    new Entry("leather", 10, 0, 1, false), new Entry("bone", 10, 0, 1, false),
                    new Entry("potion", 10, 0, 1, false), new Entry("string", 5, 0, 1, false),
                    new Entry("fishing_rod", 2, 0, 1, true), new Entry("bowl", 10, 0, 1, false),
                    new Entry("stick", 5, 0, 1, false), new Entry("ink_sac", 1, 0, 10, false),
                    new Entry("tripwire_hook", 10, 0, 1, false), new Entry("rotten_flesh", 10, 0, 1, false))));

    /** One possible result: item id (minecraft:), base weight, quality (weight change per point of luck), count, randomly worn. */
    record Entry(String item, int weight, int quality, int count, boolean worn) {}

    private final List<Entry> entries;

    private LootTable(List<Entry> entries) { this.entries = entries; }

    /** The table for a key, or EMPTY (what the server's reloadable registries hand out). */
    public static LootTable lookup(ResourceKey<LootTable> key) { return BUILT_IN.getOrDefault(key, EMPTY); }

    /** One weighted pick; entries whose item is not registered are left out. */
    public List<ItemStack> getRandomItems(LootParams params) {
        RandomSource random = params.getLevel().getRandom();
        List<Entry> usable = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;
        for (Entry e : entries) {
            int w = Math.max(0, (int) Math.floor(e.weight + e.quality * params.getLuck()));
            if (w == 0 || item(e) == null) continue;
            usable.add(e);
            weights.add(w);
            total += w;
        }
        List<ItemStack> out = new ArrayList<>();
        if (total == 0) return out;
        int pick = random.nextInt(total);
        for (int i = 0; i < usable.size(); i++) {
            pick -= weights.get(i);
            if (pick >= 0) continue;
            Entry e = usable.get(i);
            ItemStack stack = new ItemStack(item(e), e.count);
            if (e.worn && stack.getMaxDamage() > 0) stack.setDamageValue((int) (stack.getMaxDamage() * random.nextFloat() * 0.9F));
            out.add(stack);
            break;
        }
        return out;
    }

    private static Item item(Entry e) { return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(e.item)); }
}
