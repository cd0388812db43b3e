package com.zalneto.mininggolem.mining;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;

/**
 * Static helpers for Mending handling: computes the XP a broken block drops and uses it to
 * repair a mending tool, each XP point restoring 2 points of durability.
 */
public final class MendingHelper {

    private MendingHelper() {}

    /**
     * @return XP that {@code block} would drop when broken by {@code tool} with
     * {@code random}. Returns 0 when silk touch is present or when the block is not a
     * {@link DropExperienceBlock}.
     */
    public static int blockXpDrop(Block block, ItemStack tool, RandomSource random) {
        if (!(block instanceof DropExperienceBlock xpBlock)) return 0;
        // Only the presence of silk touch matters here, not its level.
        boolean hasSilkTouch = tool.getEnchantments().keySet().stream()
                .anyMatch(h -> h.is(Enchantments.SILK_TOUCH));
        if (hasSilkTouch) return 0;
        // The sample is random, so repeated calls for the same block can differ.
        return xpBlock.xpRange.sample(random);
    }

    /** True iff {@code tool} is non-empty, damaged and has {@code minecraft:mending}. */
    public static boolean hasMending(ItemStack tool) {
        // An undamaged tool reports false, which makes applyMending a no-op for it.
        if (tool.isEmpty() || !tool.isDamaged()) return false;
        return tool.getEnchantments().keySet().stream()
                .anyMatch(h -> h.is(Enchantments.MENDING));
    }

    /**
     * Distributes {@code xp} toward repairing {@code tool}'s durability. Each XP applied
     * removes 2 points of damage. No-op when {@code xp <= 0} or when {@link #hasMending}
     * is false.
     */
    public static void applyMending(ItemStack tool, int xp) {
        if (xp <= 0 || !hasMending(tool)) return;
        int damage = tool.getDamageValue();
        if (damage <= 0) return;
        // Example: 3 XP on 5 damage heals min(6, 5) = 5, leaving 0. XP beyond what the damage
        // needs is not kept.
        int heal = Math.min(xp * 2, damage);
        tool.setDamageValue(damage - heal);
    }
}
