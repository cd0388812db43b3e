// Part of the Minecraft/Fabric stand-in (stubs/): the blocks of the stand-in world, registered into BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.Block.Loot.one;
import static net.minecraft.world.level.block.Block.Loot.ore;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block.Loot;
import net.minecraft.world.level.block.Block.Props;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/** Hardness and tool needs follow the game's published block table; which tool mines what is in the block tags. */
public final class Blocks {
    private Blocks() {}

    private static final Loot NOTHING = (s, r, f) -> List.of();

    public static final Block AIR = reg("air", new Block(Props.of(0).air()));

    // ---- stone and earth
    public static final Block STONE = reg("stone", new Block(p(1.5F).tool().loot(one("cobblestone"))));
    public static final Block COBBLESTONE = reg("cobblestone", new Block(p(2F).tool()));
    public static final Block MOSSY_COBBLESTONE = reg("mossy_cobblestone", new Block(p(2F).tool()));
    public static final Block DEEPSLATE = reg("deepslate", new Block(p(3F).tool().loot(one("cobbled_deepslate"))));
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", new Block(p(3.5F).tool()));
    public static final Block POLISHED_DEEPSLATE = reg("polished_deepslate", new Block(p(3.5F).tool()));
    public static final Block GRANITE = reg("granite", new Block(p(1.5F).tool()));
    public static final Block POLISHED_GRANITE = reg("polished_granite", new Block(p(1.5F).tool()));
    public static final Block DIORITE = reg("diorite", new Block(p(1.5F).tool()));
    public static final Block POLISHED_DIORITE = reg("polished_diorite", new Block(p(1.5F).tool()));
    public static final Block ANDESITE = reg("andesite", new Block(p(1.5F).tool()));
    public static final Block POLISHED_ANDESITE = reg("polished_andesite", new Block(p(1.5F).tool()));
    public static final Block TUFF = reg("tuff", new Block(p(1.5F).tool()));
    public static final Block NETHERRACK = reg("netherrack", new Block(p(0.4F).tool()));
    public static final Block OBSIDIAN = reg("obsidian", new Block(p(50F).tool()));
    public static final Block BEDROCK = reg("bedrock", new Block(p(-1F)));
    public static final Block REINFORCED_DEEPSLATE = reg("reinforced_deepslate", new Block(p(55F).lootAlways(NOTHING)));
    public static final Block DIRT = reg("dirt", new Block(p(0.5F)));
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(p(0.5F)));
    /**
     * A plain block in this stub; in the game grass carries a snowy state and spreads onto nearby
     * dirt on random ticks, and neither happens here.
     */
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(p(0.6F).loot(one("dirt"))));
    public static final Block FARMLAND = reg("farmland", new Block(p(0.6F).seeThrough().lootAlways(one("dirt"))));
    /**
     * Sand and gravel never fall in this stub, unlike the game, where they drop down when the
     * block beneath them is removed.
     */
    public static final Block SAND = reg("sand", new Block(p(0.5F)));
    /**
     * Always drops itself here, while the game's gravel gives flint instead one time in ten
     * without silk touch, and more often with fortune.
     */
    public static final Block GRAVEL = reg("gravel", new Block(p(0.6F)));
    public static final Block GLASS = reg("glass", new Block(p(0.3F).seeThrough().loot(NOTHING)));
    public static final Block DRIPSTONE_BLOCK = reg("dripstone_block", new Block(p(1.5F).tool()));
    public static final Block POINTED_DRIPSTONE = reg("pointed_dripstone", new Block(p(1.5F).noCollision()));

    // ---- ores (experience ranges as the game gives them)
    public static final Block COAL_ORE = reg("coal_ore", new DropExperienceBlock(0, 2, p(3F).tool().loot(ore("coal", 1, 1))));
    public static final Block DEEPSLATE_COAL_ORE = reg("deepslate_coal_ore", new DropExperienceBlock(0, 2, p(4.5F).tool().loot(ore("coal", 1, 1))));
    public static final Block IRON_ORE = reg("iron_ore", new DropExperienceBlock(0, 0, p(3F).tool().loot(ore("raw_iron", 1, 1))));
    public static final Block DEEPSLATE_IRON_ORE = reg("deepslate_iron_ore", new DropExperienceBlock(0, 0, p(4.5F).tool().loot(ore("raw_iron", 1, 1))));
    public static final Block COPPER_ORE = reg("copper_ore", new DropExperienceBlock(0, 0, p(3F).tool().loot(ore("raw_copper", 2, 5))));
    public static final Block DEEPSLATE_COPPER_ORE = reg("deepslate_copper_ore", new DropExperienceBlock(0, 0, p(4.5F).tool().loot(ore("raw_copper", 2, 5))));
    public static final Block GOLD_ORE = reg("gold_ore", new DropExperienceBlock(0, 0, p(3F).tool().loot(ore("raw_gold", 1, 1))));
    public static final Block DEEPSLATE_GOLD_ORE = reg("deepslate_gold_ore", new DropExperienceBlock(0, 0, p(4.5F).tool().loot(ore("raw_gold", 1, 1))));
    /**
     * Fortune multiplies the count here through Loot.ore, so 4 dust can become 8 at Fortune I,
     * while the game's redstone ore adds a uniform 0 to fortune extra dust; the game's block also
     * lights up when touched or stepped on, which this plain experience block does not.
     */
    public static final Block REDSTONE_ORE = reg("redstone_ore", new DropExperienceBlock(1, 5, p(3F).tool().loot(ore("redstone", 4, 5))));
    public static final Block DEEPSLATE_REDSTONE_ORE = reg("deepslate_redstone_ore", new DropExperienceBlock(1, 5, p(4.5F).tool().loot(ore("redstone", 4, 5))));
    public static final Block LAPIS_ORE = reg("lapis_ore", new DropExperienceBlock(2, 5, p(3F).tool().loot(ore("lapis_lazuli", 4, 9))));
    public static final Block DEEPSLATE_LAPIS_ORE = reg("deepslate_lapis_ore", new DropExperienceBlock(2, 5, p(4.5F).tool().loot(ore("lapis_lazuli", 4, 9))));
    public static final Block DIAMOND_ORE = reg("diamond_ore", new DropExperienceBlock(3, 7, p(3F).tool().loot(ore("diamond", 1, 1))));
    public static final Block DEEPSLATE_DIAMOND_ORE = reg("deepslate_diamond_ore", new DropExperienceBlock(3, 7, p(4.5F).tool().loot(ore("diamond", 1, 1))));
    public static final Block EMERALD_ORE = reg("emerald_ore", new DropExperienceBlock(3, 7, p(3F).tool().loot(ore("emerald", 1, 1))));
    public static final Block DEEPSLATE_EMERALD_ORE = reg("deepslate_emerald_ore", new DropExperienceBlock(3, 7, p(4.5F).tool().loot(ore("emerald", 1, 1))));
    public static final Block NETHER_GOLD_ORE = reg("nether_gold_ore", new DropExperienceBlock(0, 1, p(3F).tool().loot(ore("gold_nugget", 2, 6))));
    public static final Block NETHER_QUARTZ_ORE = reg("nether_quartz_ore", new DropExperienceBlock(2, 5, p(3F).tool().loot(ore("quartz", 1, 1))));
    public static final Block ANCIENT_DEBRIS = reg("ancient_debris", new Block(p(30F).tool()));

    // ---- copper blocks (every stage, plain and waxed)
    public static final Block COPPER_BLOCK = reg("copper_block", new Block(p(3F).tool()));
    /**
     * The unwaxed stages are plain blocks that never age in this stub; in the game unwaxed copper
     * oxidises one stage at a time on random ticks.
     */
    public static final Block EXPOSED_COPPER = reg("exposed_copper", new Block(p(3F).tool()));
    public static final Block WEATHERED_COPPER = reg("weathered_copper", new Block(p(3F).tool()));
    public static final Block OXIDIZED_COPPER = reg("oxidized_copper", new Block(p(3F).tool()));
    public static final Block WAXED_COPPER_BLOCK = reg("waxed_copper_block", new Block(p(3F).tool()));
    public static final Block WAXED_EXPOSED_COPPER = reg("waxed_exposed_copper", new Block(p(3F).tool()));
    public static final Block WAXED_WEATHERED_COPPER = reg("waxed_weathered_copper", new Block(p(3F).tool()));
    public static final Block WAXED_OXIDIZED_COPPER = reg("waxed_oxidized_copper", new Block(p(3F).tool()));

    // ---- wood
    public static final Block OAK_LOG = reg("oak_log", new Block(p(2F)));
    /**
     * Logs here, like deepslate above, have no axis state, unlike the game, where they are placed
     * lying along one of three axes.
     */
    public static final Block SPRUCE_LOG = reg("spruce_log", new Block(p(2F)));
    public static final Block BIRCH_LOG = reg("birch_log", new Block(p(2F)));
    public static final Block JUNGLE_LOG = reg("jungle_log", new Block(p(2F)));
    public static final Block ACACIA_LOG = reg("acacia_log", new Block(p(2F)));
    public static final Block DARK_OAK_LOG = reg("dark_oak_log", new Block(p(2F)));
    public static final Block MANGROVE_LOG = reg("mangrove_log", new Block(p(2F)));
    public static final Block CHERRY_LOG = reg("cherry_log", new Block(p(2F)));
    public static final Block PALE_OAK_LOG = reg("pale_oak_log", new Block(p(2F)));
    public static final Block OAK_LEAVES = reg("oak_leaves", leaves("oak_sapling", 20));
    public static final Block SPRUCE_LEAVES = reg("spruce_leaves", leaves("spruce_sapling", 20));
    public static final Block BIRCH_LEAVES = reg("birch_leaves", leaves("birch_sapling", 20));
    public static final Block JUNGLE_LEAVES = reg("jungle_leaves", leaves("jungle_sapling", 40));
    public static final Block ACACIA_LEAVES = reg("acacia_leaves", leaves("acacia_sapling", 20));
    public static final Block DARK_OAK_LEAVES = reg("dark_oak_leaves", leaves("dark_oak_sapling", 20));
    public static final Block CHERRY_LEAVES = reg("cherry_leaves", leaves("cherry_sapling", 20));
    public static final Block PALE_OAK_LEAVES = reg("pale_oak_leaves", leaves("pale_oak_sapling", 20));
    public static final Block OAK_SAPLING = reg("oak_sapling", new SaplingBlock(p(0F), "oak_log", "oak_leaves"));
    public static final Block SPRUCE_SAPLING = reg("spruce_sapling", new SaplingBlock(p(0F), "spruce_log", "spruce_leaves"));
    public static final Block BIRCH_SAPLING = reg("birch_sapling", new SaplingBlock(p(0F), "birch_log", "birch_leaves"));
    public static final Block JUNGLE_SAPLING = reg("jungle_sapling", new SaplingBlock(p(0F), "jungle_log", "jungle_leaves"));
    public static final Block ACACIA_SAPLING = reg("acacia_sapling", new SaplingBlock(p(0F), "acacia_log", "acacia_leaves"));
    public static final Block DARK_OAK_SAPLING = reg("dark_oak_sapling", new SaplingBlock(p(0F), "dark_oak_log", "dark_oak_leaves"));
    public static final Block CHERRY_SAPLING = reg("cherry_sapling", new SaplingBlock(p(0F), "cherry_log", "cherry_leaves"));
    public static final Block PALE_OAK_SAPLING = reg("pale_oak_sapling", new SaplingBlock(p(0F), "pale_oak_log", "pale_oak_leaves"));
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(p(2F)));
    public static final Block SPRUCE_PLANKS = reg("spruce_planks", new Block(p(2F)));
    public static final Block BIRCH_PLANKS = reg("birch_planks", new Block(p(2F)));
    public static final Block JUNGLE_PLANKS = reg("jungle_planks", new Block(p(2F)));
    public static final Block ACACIA_PLANKS = reg("acacia_planks", new Block(p(2F)));
    public static final Block DARK_OAK_PLANKS = reg("dark_oak_planks", new Block(p(2F)));
    public static final Block MANGROVE_PLANKS = reg("mangrove_planks", new Block(p(2F)));
    public static final Block CHERRY_PLANKS = reg("cherry_planks", new Block(p(2F)));
    public static final Block BAMBOO_PLANKS = reg("bamboo_planks", new Block(p(2F)));
    public static final Block PALE_OAK_PLANKS = reg("pale_oak_planks", new Block(p(2F)));
    public static final Block CRIMSON_PLANKS = reg("crimson_planks", new Block(p(2F)));
    public static final Block WARPED_PLANKS = reg("warped_planks", new Block(p(2F)));

    // ---- stairs
    public static final Block OAK_STAIRS = reg("oak_stairs", new StairBlock(p(2F)));
    public static final Block SPRUCE_STAIRS = reg("spruce_stairs", new StairBlock(p(2F)));
    public static final Block BIRCH_STAIRS = reg("birch_stairs", new StairBlock(p(2F)));
    public static final Block JUNGLE_STAIRS = reg("jungle_stairs", new StairBlock(p(2F)));
    public static final Block ACACIA_STAIRS = reg("acacia_stairs", new StairBlock(p(2F)));
    public static final Block DARK_OAK_STAIRS = reg("dark_oak_stairs", new StairBlock(p(2F)));
    public static final Block MANGROVE_STAIRS = reg("mangrove_stairs", new StairBlock(p(2F)));
    public static final Block CHERRY_STAIRS = reg("cherry_stairs", new StairBlock(p(2F)));
    public static final Block BAMBOO_STAIRS = reg("bamboo_stairs", new StairBlock(p(2F)));
    public static final Block PALE_OAK_STAIRS = reg("pale_oak_stairs", new StairBlock(p(2F)));
    public static final Block CRIMSON_STAIRS = reg("crimson_stairs", new StairBlock(p(2F)));
    public static final Block WARPED_STAIRS = reg("warped_stairs", new StairBlock(p(2F)));
    public static final Block STONE_STAIRS = reg("stone_stairs", new StairBlock(p(1.5F).tool()));
    public static final Block COBBLESTONE_STAIRS = reg("cobblestone_stairs", new StairBlock(p(2F).tool()));
    public static final Block MOSSY_COBBLESTONE_STAIRS = reg("mossy_cobblestone_stairs", new StairBlock(p(2F).tool()));
    public static final Block COBBLED_DEEPSLATE_STAIRS = reg("cobbled_deepslate_stairs", new StairBlock(p(3.5F).tool()));
    public static final Block POLISHED_DEEPSLATE_STAIRS = reg("polished_deepslate_stairs", new StairBlock(p(3.5F).tool()));
    public static final Block POLISHED_GRANITE_STAIRS = reg("polished_granite_stairs", new StairBlock(p(1.5F).tool()));
    public static final Block POLISHED_DIORITE_STAIRS = reg("polished_diorite_stairs", new StairBlock(p(1.5F).tool()));
    public static final Block POLISHED_ANDESITE_STAIRS = reg("polished_andesite_stairs", new StairBlock(p(1.5F).tool()));

    // ---- farming
    public static final Block WHEAT = reg("wheat", new CropBlock(p(0F).item("wheat_seeds"), BlockStateProperties.AGE_7, "wheat", "wheat_seeds"));
    public static final Block CARROTS = reg("carrots", new CropBlock(p(0F).item("carrot"), BlockStateProperties.AGE_7, "carrot", "carrot"));
    public static final Block POTATOES = reg("potatoes", new CropBlock(p(0F).item("potato"), BlockStateProperties.AGE_7, "potato", "potato"));
    public static final Block BEETROOTS = reg("beetroots", new CropBlock(p(0F).item("beetroot_seeds"), BlockStateProperties.AGE_3, "beetroot", "beetroot_seeds"));
    public static final Block PUMPKIN = reg("pumpkin", new Block(p(1F)));
    public static final Block CARVED_PUMPKIN = reg("carved_pumpkin", new Block(p(1F)));
    public static final Block MELON = reg("melon", new Block(p(1F).loot((s, r, f) -> List.of(Loot.stack("melon_slice", Math.min(9, 3 + r.nextInt(5 + f)))))));
    public static final Block PUMPKIN_STEM = reg("pumpkin_stem", new StemBlock(p(0F).item("pumpkin_seeds"), "pumpkin", "attached_pumpkin_stem", "pumpkin_seeds"));
    public static final Block MELON_STEM = reg("melon_stem", new StemBlock(p(0F).item("melon_seeds"), "melon", "attached_melon_stem", "melon_seeds"));
    public static final Block ATTACHED_PUMPKIN_STEM = reg("attached_pumpkin_stem", new AttachedStemBlock(p(0F).item("pumpkin_seeds"), "pumpkin", "pumpkin_stem", "pumpkin_seeds"));
    public static final Block ATTACHED_MELON_STEM = reg("attached_melon_stem", new AttachedStemBlock(p(0F).item("melon_seeds"), "melon", "melon_stem", "melon_seeds"));
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush", new SweetBerryBushBlock(p(0F).item("sweet_berries")));
    public static final Block SUGAR_CANE = reg("sugar_cane", new ColumnPlantBlock(p(0F).noCollision(), 3, false, null));
    public static final Block BAMBOO = reg("bamboo", new ColumnPlantBlock(p(1F).seeThrough(), 16, true, null));
    public static final Block KELP = reg("kelp", new ColumnPlantBlock(p(0F).noCollision().waterlogged(), 26, true, "kelp_plant"));
    public static final Block KELP_PLANT = reg("kelp_plant", new Block(p(0F).noCollision().waterlogged().item("kelp")));

    // ---- light, climbing
    public static final Block TORCH = reg("torch", new TorchBlock(p(0F).noCollision().light(14)));
    public static final Block WALL_TORCH = reg("wall_torch", new WallTorchBlock(p(0F).noCollision().light(14).item("torch")));
    public static final Block LANTERN = reg("lantern", new Block(p(3.5F).tool().seeThrough().light(15)));
    public static final Block LADDER = reg("ladder", new LadderBlock(p(0.4F)));

    // ---- containers and work blocks
    public static final Block CHEST = reg("chest", new ChestBlock(p(2.5F)));
    public static final Block TRAPPED_CHEST = reg("trapped_chest", new ChestBlock(p(2.5F)));
    public static final Block BARREL = reg("barrel", new BarrelBlock(p(2.5F)));
    public static final Block HOPPER = reg("hopper", new HopperBlock(p(3F).tool()));
    public static final Block CRAFTER = reg("crafter", new Block(p(1.5F)));
    public static final Block CRAFTING_TABLE = reg("crafting_table", new Block(p(2.5F)));
    public static final Block BOOKSHELF = reg("bookshelf", new Block(p(1.5F).loot((s, r, f) -> List.of(Loot.stack("book", 3)))));
    public static final Block SPAWNER = reg("spawner", new Block(p(5F).tool().seeThrough().lootAlways(NOTHING)));
    public static final Block COMPOSTER = reg("composter", new Block(p(0.6F).seeThrough()));
    public static final Block LECTERN = reg("lectern", new Block(p(2.5F).seeThrough()));
    public static final Block BLAST_FURNACE = reg("blast_furnace", new Block(p(3.5F).tool()));
    public static final Block SMOKER = reg("smoker", new Block(p(3.5F).tool()));
    public static final Block CARTOGRAPHY_TABLE = reg("cartography_table", new Block(p(2.5F)));
    public static final Block FLETCHING_TABLE = reg("fletching_table", new Block(p(2.5F)));
    public static final Block GRINDSTONE = reg("grindstone", new Block(p(2F).tool().seeThrough()));
    public static final Block LOOM = reg("loom", new Block(p(2.5F)));
    public static final Block BREWING_STAND = reg("brewing_stand", new Block(p(0.5F).tool().seeThrough().light(1)));
    public static final Block SMITHING_TABLE = reg("smithing_table", new Block(p(2.5F)));
    public static final Block STONECUTTER = reg("stonecutter", new Block(p(3.5F).tool().seeThrough()));
    public static final Block CAULDRON = reg("cauldron", new CauldronBlock(p(2F).tool()));
    public static final Block WATER_CAULDRON = reg("water_cauldron", new Block(p(2F).tool().seeThrough().item("cauldron"), BlockStateProperties.LEVEL_CAULDRON));
    public static final Block LAVA_CAULDRON = reg("lava_cauldron", new Block(p(2F).tool().seeThrough().light(15).item("cauldron")));
    public static final Block POWDER_SNOW_CAULDRON = reg("powder_snow_cauldron", new Block(p(2F).tool().seeThrough().item("cauldron"), BlockStateProperties.LEVEL_CAULDRON));

    // ---- fluids
    public static final Block WATER = reg("water", new LiquidBlock(Fluids.WATER, Fluids.FLOWING_WATER, p(100F)));
    public static final Block LAVA = reg("lava", new LiquidBlock(Fluids.LAVA, Fluids.FLOWING_LAVA, p(100F).light(15)));

    /** A block by its minecraft: path (for blocks that name others, e.g. a stem its fruit). */
    static Block byId(String path) {
        Block b = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path));
        if (b == null) throw new IllegalStateException("No block minecraft:" + path);
        return b;
    }

    private static Props p(float hardness) { return Props.of(hardness); }

    /** Leaves: see-through; without silk touch they drop their sapling with chance 1/{@code oneIn} (fortune raises it). */
    private static Block leaves(String sapling, int oneIn) {
        return new Block(p(0.2F).seeThrough().loot((s, r, fortune) ->
                r.nextInt(Math.max(1, oneIn / (1 + fortune))) == 0 ? List.of(Loot.stack(sapling, 1)) : List.of()));
    }

    private static <B extends Block> B reg(String id, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
    }
}
