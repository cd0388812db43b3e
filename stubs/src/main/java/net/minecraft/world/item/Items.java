// Part of the Minecraft/Fabric stand-in (stubs/): the vanilla items the mod and the console use, registered by id.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    static {
        // Block items look their blocks up by id, so the blocks must be registered first; saved
        // stacks name enchantments, so those are registered with the items.
        Blocks.AIR.hashCode();
        Enchantments.MENDING.hashCode();
    }

    public static final Item AIR = block("air");
    public static final Item STONE = block("stone");
    public static final Item COBBLESTONE = block("cobblestone");
    public static final Item MOSSY_COBBLESTONE = block("mossy_cobblestone");
    public static final Item DEEPSLATE = block("deepslate");
    public static final Item COBBLED_DEEPSLATE = block("cobbled_deepslate");
    public static final Item TUFF = block("tuff");
    public static final Item GRANITE = block("granite");
    public static final Item DIORITE = block("diorite");
    public static final Item ANDESITE = block("andesite");
    public static final Item POLISHED_GRANITE = block("polished_granite");
    public static final Item POLISHED_DIORITE = block("polished_diorite");
    public static final Item POLISHED_ANDESITE = block("polished_andesite");
    public static final Item POLISHED_DEEPSLATE = block("polished_deepslate");
    public static final Item NETHERRACK = block("netherrack");
    public static final Item OBSIDIAN = block("obsidian");
    public static final Item BEDROCK = block("bedrock");
    public static final Item DIRT = block("dirt");
    public static final Item COARSE_DIRT = block("coarse_dirt");
    public static final Item GRASS_BLOCK = block("grass_block");
    public static final Item FARMLAND = block("farmland");
    public static final Item GRAVEL = block("gravel");
    public static final Item SAND = block("sand");
    public static final Item GLASS = block("glass");
    public static final Item DRIPSTONE_BLOCK = block("dripstone_block");
    public static final Item POINTED_DRIPSTONE = block("pointed_dripstone");
    public static final Item COAL_ORE = block("coal_ore");
    public static final Item DEEPSLATE_COAL_ORE = block("deepslate_coal_ore");
    public static final Item IRON_ORE = block("iron_ore");
    public static final Item DEEPSLATE_IRON_ORE = block("deepslate_iron_ore");
    public static final Item COPPER_ORE = block("copper_ore");
    public static final Item DEEPSLATE_COPPER_ORE = block("deepslate_copper_ore");
    public static final Item GOLD_ORE = block("gold_ore");
    public static final Item DEEPSLATE_GOLD_ORE = block("deepslate_gold_ore");
    public static final Item REDSTONE_ORE = block("redstone_ore");
    public static final Item DEEPSLATE_REDSTONE_ORE = block("deepslate_redstone_ore");
    public static final Item LAPIS_ORE = block("lapis_ore");
    public static final Item DEEPSLATE_LAPIS_ORE = block("deepslate_lapis_ore");
    public static final Item DIAMOND_ORE = block("diamond_ore");
    public static final Item DEEPSLATE_DIAMOND_ORE = block("deepslate_diamond_ore");
    public static final Item EMERALD_ORE = block("emerald_ore");
    public static final Item DEEPSLATE_EMERALD_ORE = block("deepslate_emerald_ore");
    public static final Item NETHER_GOLD_ORE = block("nether_gold_ore");
    public static final Item NETHER_QUARTZ_ORE = block("nether_quartz_ore");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item RAW_COPPER = item("raw_copper");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item REDSTONE = item("redstone");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item QUARTZ = item("quartz");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item IRON_NUGGET = item("iron_nugget");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item FLINT = item("flint");
    public static final Item CLAY_BALL = item("clay_ball");
    public static final Item OAK_LOG = block("oak_log");
    public static final Item OAK_PLANKS = block("oak_planks");
    public static final Item OAK_STAIRS = block("oak_stairs");
    public static final Item OAK_LEAVES = block("oak_leaves");
    public static final Item OAK_SAPLING = block("oak_sapling");
    public static final Item SPRUCE_LOG = block("spruce_log");
    public static final Item SPRUCE_PLANKS = block("spruce_planks");
    public static final Item SPRUCE_STAIRS = block("spruce_stairs");
    public static final Item SPRUCE_LEAVES = block("spruce_leaves");
    public static final Item SPRUCE_SAPLING = block("spruce_sapling");
    public static final Item BIRCH_LOG = block("birch_log");
    public static final Item BIRCH_PLANKS = block("birch_planks");
    public static final Item BIRCH_STAIRS = block("birch_stairs");
    public static final Item BIRCH_LEAVES = block("birch_leaves");
    public static final Item BIRCH_SAPLING = block("birch_sapling");
    public static final Item JUNGLE_LOG = block("jungle_log");
    public static final Item JUNGLE_PLANKS = block("jungle_planks");
    public static final Item JUNGLE_STAIRS = block("jungle_stairs");
    public static final Item JUNGLE_LEAVES = block("jungle_leaves");
    public static final Item JUNGLE_SAPLING = block("jungle_sapling");
    public static final Item ACACIA_LOG = block("acacia_log");
    public static final Item ACACIA_PLANKS = block("acacia_planks");
    public static final Item ACACIA_STAIRS = block("acacia_stairs");
    public static final Item ACACIA_LEAVES = block("acacia_leaves");
    public static final Item ACACIA_SAPLING = block("acacia_sapling");
    public static final Item DARK_OAK_LOG = block("dark_oak_log");
    public static final Item DARK_OAK_PLANKS = block("dark_oak_planks");
    public static final Item DARK_OAK_STAIRS = block("dark_oak_stairs");
    public static final Item DARK_OAK_LEAVES = block("dark_oak_leaves");
    public static final Item DARK_OAK_SAPLING = block("dark_oak_sapling");
    public static final Item MANGROVE_LOG = block("mangrove_log");
    public static final Item MANGROVE_PLANKS = block("mangrove_planks");
    public static final Item MANGROVE_STAIRS = block("mangrove_stairs");
    public static final Item CHERRY_LOG = block("cherry_log");
    public static final Item CHERRY_PLANKS = block("cherry_planks");
    public static final Item CHERRY_STAIRS = block("cherry_stairs");
    public static final Item CHERRY_LEAVES = block("cherry_leaves");
    public static final Item CHERRY_SAPLING = block("cherry_sapling");
    public static final Item PALE_OAK_LOG = block("pale_oak_log");
    public static final Item PALE_OAK_PLANKS = block("pale_oak_planks");
    public static final Item PALE_OAK_STAIRS = block("pale_oak_stairs");
    public static final Item PALE_OAK_LEAVES = block("pale_oak_leaves");
    public static final Item PALE_OAK_SAPLING = block("pale_oak_sapling");
    public static final Item MANGROVE_PROPAGULE = block("mangrove_propagule");
    public static final Item CRIMSON_STEM = block("crimson_stem");
    public static final Item CRIMSON_PLANKS = block("crimson_planks");
    public static final Item CRIMSON_STAIRS = block("crimson_stairs");
    public static final Item WARPED_STEM = block("warped_stem");
    public static final Item WARPED_PLANKS = block("warped_planks");
    public static final Item WARPED_STAIRS = block("warped_stairs");
    public static final Item BAMBOO_BLOCK = block("bamboo_block");
    public static final Item BAMBOO_PLANKS = block("bamboo_planks");
    public static final Item BAMBOO_STAIRS = block("bamboo_stairs");
    public static final Item STONE_STAIRS = block("stone_stairs");
    public static final Item COBBLESTONE_STAIRS = block("cobblestone_stairs");
    public static final Item MOSSY_COBBLESTONE_STAIRS = block("mossy_cobblestone_stairs");
    public static final Item COBBLED_DEEPSLATE_STAIRS = block("cobbled_deepslate_stairs");
    public static final Item POLISHED_GRANITE_STAIRS = block("polished_granite_stairs");
    public static final Item POLISHED_DIORITE_STAIRS = block("polished_diorite_stairs");
    public static final Item POLISHED_ANDESITE_STAIRS = block("polished_andesite_stairs");
    public static final Item POLISHED_DEEPSLATE_STAIRS = block("polished_deepslate_stairs");
    public static final WeatheringCopperItems COPPER_BLOCK = new WeatheringCopperItems(new WeatheringCopperItems.Stages(block("copper_block"), block("exposed_copper"), block("weathered_copper"), block("oxidized_copper")),
            new WeatheringCopperItems.Stages(block("waxed_copper_block"), block("waxed_exposed_copper"), block("waxed_weathered_copper"), block("waxed_oxidized_copper")));
    public static final Item WHEAT = item("wheat");
    public static final Item WHEAT_SEEDS = block("wheat_seeds", "wheat");
    public static final Item CARROT = block("carrot", "carrots");
    public static final Item POTATO = block("potato", "potatoes");
    public static final Item BEETROOT = item("beetroot");
    public static final Item BEETROOT_SEEDS = block("beetroot_seeds", "beetroots");
    public static final Item PUMPKIN = block("pumpkin");
    public static final Item CARVED_PUMPKIN = block("carved_pumpkin");
    public static final Item MELON = block("melon");
    public static final Item MELON_SLICE = item("melon_slice");
    public static final Item PUMPKIN_SEEDS = block("pumpkin_seeds", "pumpkin_stem");
    public static final Item MELON_SEEDS = block("melon_seeds", "melon_stem");
    public static final Item SUGAR_CANE = block("sugar_cane");
    public static final Item KELP = block("kelp");
    public static final Item BAMBOO = block("bamboo");
    public static final Item LILY_PAD = block("lily_pad");
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(props("bone_meal")));
    public static final Item BONE = item("bone");
    public static final Item CHEST = block("chest");
    public static final Item TRAPPED_CHEST = block("trapped_chest");
    public static final Item BARREL = block("barrel");
    public static final Item HOPPER = block("hopper");
    public static final Item CRAFTING_TABLE = block("crafting_table");
    public static final Item CAULDRON = block("cauldron");
    public static final Item LECTERN = block("lectern");
    public static final Item COMPOSTER = block("composter");
    public static final Item SMITHING_TABLE = block("smithing_table");
    public static final Item GRINDSTONE = block("grindstone");
    public static final Item FLETCHING_TABLE = block("fletching_table");
    public static final Item CARTOGRAPHY_TABLE = block("cartography_table");
    public static final Item BREWING_STAND = block("brewing_stand");
    public static final Item BLAST_FURNACE = block("blast_furnace");
    public static final Item SMOKER = block("smoker");
    public static final Item STONECUTTER = block("stonecutter");
    public static final Item LOOM = block("loom");
    public static final Item BOOKSHELF = block("bookshelf");
    public static final Item TORCH = block("torch");
    public static final Item LANTERN = block("lantern");
    public static final Item LADDER = block("ladder");
    public static final Item TRIPWIRE_HOOK = block("tripwire_hook");
    public static final Item PAPER = item("paper");
    public static final Item BOOK = item("book");
    public static final Item WRITTEN_BOOK = item("written_book", props("written_book").stacksTo(16));
    /**
     * Minecraft also gives the enchanted book a glint override and an empty stored-enchantments
     * component by default; here it has neither, so Item.isFoil glints it only once enchantments
     * are stored.
     */
    public static final Item ENCHANTED_BOOK = item("enchanted_book", props("enchanted_book").stacksTo(1));
    public static final Item NAME_TAG = item("name_tag");
    public static final Item STICK = item("stick");
    public static final Item LIGHTNING_ROD = item("lightning_rod");
    public static final Item STRING = item("string");
    public static final Item LEATHER = item("leather");
    public static final Item INK_SAC = item("ink_sac");
    public static final Item ROTTEN_FLESH = item("rotten_flesh");
    public static final Item BOWL = item("bowl");
    public static final Item POTION = item("potion", props("potion").stacksTo(1));
    /**
     * Plain items here, so buckets neither pick up nor place fluid, as Minecraft's bucket items
     * do.
     */
    public static final Item BUCKET = item("bucket", props("bucket").stacksTo(16));
    public static final Item LAVA_BUCKET = item("lava_bucket", props("lava_bucket").stacksTo(1));
    /**
     * No food or consumable component is set, so these fish, like the carrot, potato, beetroot,
     * melon slice and rotten flesh above, cannot be eaten here, unlike in Minecraft.
     */
    public static final Item COD = item("cod");
    public static final Item SALMON = item("salmon");
    public static final Item TROPICAL_FISH = item("tropical_fish");
    public static final Item PUFFERFISH = item("pufferfish");
    /**
     * A plain item here; Minecraft's fishing rod is its own item class that casts a bobber when
     * used.
     */
    public static final Item FISHING_ROD = item("fishing_rod", props("fishing_rod").durability(64));
    /**
     * A plain item with no tool component here; Minecraft's shears carry tool rules that mine
     * cobwebs, leaves and wool quickly, and shear sheep through their own class.
     */
    public static final Item SHEARS = item("shears", props("shears").durability(238));
    public static final Item WOODEN_PICKAXE = tool("wooden_pickaxe", ToolTier.WOODEN, "pickaxe");
    public static final Item WOODEN_SHOVEL = tool("wooden_shovel", ToolTier.WOODEN, "shovel");
    public static final Item WOODEN_AXE = tool("wooden_axe", ToolTier.WOODEN, "axe");
    public static final Item WOODEN_HOE = tool("wooden_hoe", ToolTier.WOODEN, "hoe");
    public static final Item STONE_PICKAXE = tool("stone_pickaxe", ToolTier.STONE, "pickaxe");
    public static final Item STONE_SHOVEL = tool("stone_shovel", ToolTier.STONE, "shovel");
    public static final Item STONE_AXE = tool("stone_axe", ToolTier.STONE, "axe");
    public static final Item STONE_HOE = tool("stone_hoe", ToolTier.STONE, "hoe");
    public static final Item COPPER_PICKAXE = tool("copper_pickaxe", ToolTier.COPPER, "pickaxe");
    public static final Item COPPER_SHOVEL = tool("copper_shovel", ToolTier.COPPER, "shovel");
    public static final Item COPPER_AXE = tool("copper_axe", ToolTier.COPPER, "axe");
    public static final Item COPPER_HOE = tool("copper_hoe", ToolTier.COPPER, "hoe");
    public static final Item GOLDEN_PICKAXE = tool("golden_pickaxe", ToolTier.GOLDEN, "pickaxe");
    public static final Item GOLDEN_SHOVEL = tool("golden_shovel", ToolTier.GOLDEN, "shovel");
    public static final Item GOLDEN_AXE = tool("golden_axe", ToolTier.GOLDEN, "axe");
    public static final Item GOLDEN_HOE = tool("golden_hoe", ToolTier.GOLDEN, "hoe");
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", ToolTier.IRON, "pickaxe");
    public static final Item IRON_SHOVEL = tool("iron_shovel", ToolTier.IRON, "shovel");
    public static final Item IRON_AXE = tool("iron_axe", ToolTier.IRON, "axe");
    public static final Item IRON_HOE = tool("iron_hoe", ToolTier.IRON, "hoe");
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", ToolTier.DIAMOND, "pickaxe");
    public static final Item DIAMOND_SHOVEL = tool("diamond_shovel", ToolTier.DIAMOND, "shovel");
    public static final Item DIAMOND_AXE = tool("diamond_axe", ToolTier.DIAMOND, "axe");
    public static final Item DIAMOND_HOE = tool("diamond_hoe", ToolTier.DIAMOND, "hoe");
    public static final Item NETHERITE_PICKAXE = tool("netherite_pickaxe", ToolTier.NETHERITE, "pickaxe");
    public static final Item NETHERITE_SHOVEL = tool("netherite_shovel", ToolTier.NETHERITE, "shovel");
    public static final Item NETHERITE_AXE = tool("netherite_axe", ToolTier.NETHERITE, "axe");
    public static final Item NETHERITE_HOE = tool("netherite_hoe", ToolTier.NETHERITE, "hoe");
    public static final Item LEATHER_HELMET = armor("leather", "helmet");
    public static final Item LEATHER_CHESTPLATE = armor("leather", "chestplate");
    public static final Item LEATHER_LEGGINGS = armor("leather", "leggings");
    public static final Item LEATHER_BOOTS = armor("leather", "boots");
    public static final Item IRON_HELMET = armor("iron", "helmet");
    public static final Item IRON_CHESTPLATE = armor("iron", "chestplate");
    public static final Item IRON_LEGGINGS = armor("iron", "leggings");
    public static final Item IRON_BOOTS = armor("iron", "boots");
    public static final Item DIAMOND_HELMET = armor("diamond", "helmet");
    public static final Item DIAMOND_CHESTPLATE = armor("diamond", "chestplate");
    public static final Item DIAMOND_LEGGINGS = armor("diamond", "leggings");
    public static final Item DIAMOND_BOOTS = armor("diamond", "boots");
    public static final Item NETHERITE_HELMET = armor("netherite", "helmet");
    public static final Item NETHERITE_CHESTPLATE = armor("netherite", "chestplate");
    public static final Item NETHERITE_LEGGINGS = armor("netherite", "leggings");
    public static final Item NETHERITE_BOOTS = armor("netherite", "boots");

    private Items() {}

    /**
     * Tool tiers: durability, speed on the blocks of the tool's kind, and which "needs_*_tool"
     * block tags the tier cannot harvest.
     */
    enum ToolTier {
        WOODEN(59, 2.0F, 0), STONE(131, 4.0F, 1), COPPER(190, 5.0F, 1), GOLDEN(32, 12.0F, 0),
        IRON(250, 6.0F, 2), DIAMOND(1561, 8.0F, 3), NETHERITE(2031, 9.0F, 3);

        final int durability;
        final float speed;
        final int level;

        ToolTier(int durability, float speed, int level) {
            this.durability = durability;
            this.speed = speed;
            this.level = level;
        }

        Tool tool(String kind) {
            List<Tool.Rule> rules = new ArrayList<>();
            String[] needs = {"needs_stone_tool", "needs_iron_tool", "needs_diamond_tool"};
            // Minecraft denies drops with one incorrect_for_<tier>_tool block tag per tier; here
            // the tier level picks which needs_* tags are denied, e.g. stone (level 1) denies
            // needs_iron_tool and needs_diamond_tool, iron (level 2) only needs_diamond_tool, and
            // diamond and netherite (level 3) none.
            for (int i = level; i < needs.length; i++) rules.add(Tool.Rule.deniesDrops(blockTag(needs[i])));
            rules.add(Tool.Rule.minesAndDrops(blockTag("mineable/" + kind), speed));
            return new Tool(List.copyOf(rules), speed, 1);
        }
    }

    private static TagKey<Block> blockTag(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }

    private static ResourceKey<Item> key(String id) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id));
    }

    private static Item.Properties props(String id) {
        return new Item.Properties().setId(key(id));
    }

    private static <T extends Item> T register(String id, T item) {
        Registry.register(BuiltInRegistries.ITEM, key(id), item);
        return item;
    }

    private static Item item(String id) {
        return item(id, props(id));
    }

    private static Item item(String id, Item.Properties properties) {
        return register(id, new Item(properties));
    }

    /** The item of the block with the same id. */
    private static Item block(String id) {
        return block(id, id);
    }

    /** A block item whose block has another id (seeds plant crops); a plain item if that block is missing. */
    private static Item block(String id, String blockId) {
        Identifier bid = Identifier.withDefaultNamespace(blockId);
        if (!BuiltInRegistries.BLOCK.containsKey(bid)) return item(id);
        return register(id, new BlockItem(BuiltInRegistries.BLOCK.getValue(bid), props(id)));
    }

    private static Item tool(String id, ToolTier tier, String kind) {
        Item.Properties p = props(id).durability(tier.durability).component(DataComponents.TOOL, tier.tool(kind));
        return register(id, switch (kind) {
            case "axe" -> new AxeItem(p);
            case "shovel" -> new ShovelItem(p);
            // Hoes become plain items here, without the tilling of dirt and grass that Minecraft's
            // hoe class does on use; pickaxes are plain items with a tool component in Minecraft
            // as well.
            default -> new Item(p);
        });
    }

    private static Item armor(String material, String piece) {
        int base = switch (material) {
            case "leather" -> 5;
            case "iron" -> 15;
            case "diamond" -> 33;
            default -> 37;
        };
        int[] perSlot = {11, 16, 15, 13};
        int index = List.of("helmet", "chestplate", "leggings", "boots").indexOf(piece);
        EquipmentSlot slot = new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}[index];
        String id = material + "_" + piece;
        // Only durability and the equippable slot are set; Minecraft's armor also carries
        // attribute modifiers for armor points and toughness, so these pieces add no armor through
        // attributes here.
        return item(id, props(id).durability(base * perSlot[index]).component(DataComponents.EQUIPPABLE, new Equippable(slot)));
    }
}
