/*
 * Declares block tag keys the mod looks up by name. The marker tag lives under the mod's own
 * namespace, and the log and ore tags point at the game's built-in tags through a small helper.
 * Each key is only a reference: which blocks belong to a tag comes from tag data loaded by the
 * game, not from this class.
 */
package com.zalneto.mininggolem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ModTags {

    private ModTags() {}

    /**
     * Only this key uses the "mininggolem" namespace, so its members come from the mod's own tag
     * data rather than the game's.
     */
    public static final TagKey<Block> MARKER_BLOCKS = TagKey.create(
            Registries.BLOCK, Identifier.fromNamespaceAndPath("mininggolem", "marker_blocks"));

    /**
     * withDefaultNamespace places the name under the game's default namespace, so "oak_logs"
     * resolves to the built-in tag and not to a mod tag.
     */
    private static TagKey<Block> vanillaBlockTag(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }

    public static final TagKey<Block> OAK_LOGS = vanillaBlockTag("oak_logs");
    public static final TagKey<Block> BIRCH_LOGS = vanillaBlockTag("birch_logs");
    public static final TagKey<Block> SPRUCE_LOGS = vanillaBlockTag("spruce_logs");
    public static final TagKey<Block> ACACIA_LOGS = vanillaBlockTag("acacia_logs");
    public static final TagKey<Block> DARK_OAK_LOGS = vanillaBlockTag("dark_oak_logs");
    public static final TagKey<Block> CHERRY_LOGS = vanillaBlockTag("cherry_logs");

    public static final TagKey<Block> COAL_ORES = vanillaBlockTag("coal_ores");
    public static final TagKey<Block> DIAMOND_ORES = vanillaBlockTag("diamond_ores");
    public static final TagKey<Block> REDSTONE_ORES = vanillaBlockTag("redstone_ores");
    public static final TagKey<Block> LAPIS_ORES = vanillaBlockTag("lapis_ores");
    public static final TagKey<Block> EMERALD_ORES = vanillaBlockTag("emerald_ores");
}
