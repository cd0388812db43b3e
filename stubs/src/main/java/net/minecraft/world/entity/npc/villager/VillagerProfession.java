// Part of the Minecraft/Fabric stand-in (stubs/): a villager job: its workstation block and the trades it offers.
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.state.BlockState;

public final class VillagerProfession {
    private static final ResourceKey<Registry<VillagerProfession>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("villager_profession"));
    private static final Map<Identifier, Holder<VillagerProfession>> BY_WORKSTATION = new LinkedHashMap<>();

    private interface Trades {
        void add(List<MerchantOffer> offers);
    }

    /**
     * No nitwit profession is registered in this stub, unlike Minecraft's list of professions.
     */
    static final Holder<VillagerProfession> NONE = register("none", null, offers -> {});

    static {
        // Each profession has one fixed list with set prices in this stub, while Minecraft's have
        // five levels of trades drawn at random, with their own experience rewards.
        register("armorer", "blast_furnace", o -> { sell(o, Items.COAL, 15); buy(o, 5, Items.IRON_HELMET, 1, 12); });
        register("butcher", "smoker", o -> sell(o, Items.COAL, 15));
        register("cartographer", "cartography_table", o -> sell(o, Items.PAPER, 24));
        register("cleric", "brewing_stand", o -> { sell(o, Items.ROTTEN_FLESH, 32); buy(o, 1, Items.REDSTONE, 2, 12); });
        register("farmer", "composter", o -> { sell(o, Items.WHEAT, 20); sell(o, Items.CARROT, 22); });
        register("fisherman", "barrel", o -> { sell(o, Items.STRING, 20); sell(o, Items.COAL, 10); });
        register("fletcher", "fletching_table", o -> {
            sell(o, Items.STICK, 32);
            o.add(new MerchantOffer(new ItemStack(Items.EMERALD), new ItemStack(Items.GRAVEL, 10),
                    new ItemStack(Items.FLINT, 10), 0, 12));
        });
        register("leatherworker", "cauldron", o -> { sell(o, Items.LEATHER, 6); buy(o, 3, Items.LEATHER_LEGGINGS, 1, 12); });
        register("librarian", "lectern", o -> { sell(o, Items.PAPER, 24); o.add(enchantedBook()); });
        register("mason", "stonecutter", o -> sell(o, Items.CLAY_BALL, 10));
        register("shepherd", "loom", o -> buy(o, 2, Items.SHEARS, 1, 12));
        register("toolsmith", "smithing_table", o -> {
            sell(o, Items.COAL, 15); buy(o, 1, Items.STONE_AXE, 1, 12); buy(o, 1, Items.STONE_PICKAXE, 1, 12);
        });
        register("weaponsmith", "grindstone", o -> { sell(o, Items.COAL, 15); buy(o, 3, Items.IRON_AXE, 1, 12); });
    }

    private final Identifier workstation;
    private final Trades trades;

    private VillagerProfession(Identifier workstation, Trades trades) {
        this.workstation = workstation;
        this.trades = trades;
    }

    private static Holder<VillagerProfession> register(String name, String workstation, Trades trades) {
        Identifier site = workstation == null ? null : Identifier.withDefaultNamespace(workstation);
        // The holder is made straight from a key here and never entered into a registry, while
        // Minecraft registers each profession in its built-in villager profession registry.
        Holder<VillagerProfession> holder = new Holder.Reference<>(
                ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name)), new VillagerProfession(site, trades));
        if (site != null) BY_WORKSTATION.put(site, holder);
        return holder;
    }

    /** The profession whose workstation this block is, or null. */
    static Holder<VillagerProfession> forWorkstation(BlockState state) {
        return BY_WORKSTATION.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    static Holder<VillagerProfession> byName(String name) {
        if (name.equals("none")) return NONE;
        for (Holder<VillagerProfession> h : BY_WORKSTATION.values()) {
            if (h.unwrapKey().orElseThrow().identifier().getPath().equals(name)) return h;
        }
        return NONE;
    }

    /** A fresh set of first-level offers. */
    List<MerchantOffer> makeOffers() {
        List<MerchantOffer> offers = new ArrayList<>();
        trades.add(offers);
        return offers;
    }

    /** count × item → 1 emerald. */
    private static void sell(List<MerchantOffer> offers, Item item, int count) {
        offers.add(new MerchantOffer(new ItemStack(item, count), ItemStack.EMPTY, new ItemStack(Items.EMERALD), 0, 16));
    }

    /** emeralds → count × item. */
    private static void buy(List<MerchantOffer> offers, int emeralds, Item item, int count, int maxUses) {
        offers.add(new MerchantOffer(new ItemStack(Items.EMERALD, emeralds), ItemStack.EMPTY, new ItemStack(item, count), 0, maxUses));
    }

    /**
     * A random tradeable enchantment at a random level, for 2 + rand(5 + 10·level) + 3·level emeralds
     * (doubled for treasure enchantments, at most 64) plus a book.
     */
    private static MerchantOffer enchantedBook() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<Holder<Enchantment>> tradeable = new ArrayList<>();
        for (Enchantment e : BuiltInRegistries.ENCHANTMENT) {
            if (e.tradeable()) tradeable.add(BuiltInRegistries.ENCHANTMENT.get(BuiltInRegistries.ENCHANTMENT.getKey(e)).orElseThrow());
        }
        Holder<Enchantment> chosen = tradeable.get(random.nextInt(tradeable.size()));
        int level = 1 + random.nextInt(chosen.value().getMaxLevel());
        int cost = 2 + random.nextInt(5 + level * 10) + 3 * level;
        if (chosen.value().treasure()) cost *= 2;
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, new ItemEnchantments.Mutable(ItemEnchantments.EMPTY).set(chosen, level).toImmutable());
        return new MerchantOffer(new ItemStack(Items.EMERALD, Math.min(cost, 64)), new ItemStack(Items.BOOK), book, 0, 12);
    }
}
