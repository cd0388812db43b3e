// Part of the Minecraft/Fabric stand-in (stubs/): block tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> JUNGLE_LOGS = create("jungle_logs");
    public static final TagKey<Block> PALE_OAK_LOGS = create("pale_oak_logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> GRASS_BLOCKS = create("grass_blocks");
    public static final TagKey<Block> IRON_ORES = create("iron_ores");
    public static final TagKey<Block> GOLD_ORES = create("gold_ores");
    public static final TagKey<Block> COPPER_ORES = create("copper_ores");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        // Each call makes a new record, so equal keys match only by equals; Minecraft interns tag
        // keys, so they are one object.
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
