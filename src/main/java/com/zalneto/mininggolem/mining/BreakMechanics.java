package com.zalneto.mininggolem.mining;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-breaking math: how fast a tool mines a block, whether it can harvest its drops, how many
 * ticks the break takes, what the break drops, and the durability the break costs.
 *
 * <p>{@link #baselineFor(ToolCategory)} gives the destroy speed of an unenchanted copper tool of
 * each category.
 */
public final class BreakMechanics {
    private BreakMechanics() {}

    // Baseline destroy speeds (no enchants) per category, computed once on first use.
    private static volatile float baselinePickaxe = 5.0F;
    private static volatile float baselineShovel = 5.0F;
    private static volatile float baselineAxe = 1.0F;
    /**
     * Volatile, so a thread that sees the flag set also sees the speeds written before it.
     * Concurrent first calls may both compute, but they write the same values.
     */
    private static volatile boolean baselinesComputed = false;

    /** Computes the baseline speeds from copper tools on stone and dirt. Runs only once. */
    public static void computeBaselines() {
        if (baselinesComputed) return;
        try {
            BlockState stone = Blocks.STONE.defaultBlockState();
            BlockState dirt = Blocks.DIRT.defaultBlockState();
            float p = new ItemStack(Items.COPPER_PICKAXE).getDestroySpeed(stone);
            float sh = new ItemStack(Items.COPPER_SHOVEL).getDestroySpeed(dirt);
            // A zero speed from the lookup keeps the fallback instead of producing a zero
            // baseline.
            if (p > 0F) baselinePickaxe = p;
            if (sh > 0F) baselineShovel = sh;
            // The axe baseline is fixed at 1.0 and never measured.
            baselineAxe = 1.0F;
        } catch (Throwable ignored) { /* leave the fallbacks in place if the lookup fails */ }
        // The flag is set even after a failed lookup, so the fallbacks then stand for the rest of
        // the run and the lookup is not retried.
        baselinesComputed = true;
    }

    /** Baseline (no-enchant) destroy speed for the given category. */
    public static float baselineFor(ToolCategory category) {
        if (!baselinesComputed) computeBaselines();
        return switch (category) {
            case AXE -> baselineAxe;
            case SHOVEL -> baselineShovel;
            case PICKAXE -> baselinePickaxe;
        };
    }

    /**
     * The tool's destroy speed on the block, plus an efficiency bonus of {@code level^2 + 1}
     * when the tool is effective (speed above 1); efficiency IV adds +17.
     */
    public static float getMiningSpeed(ItemStack tool, BlockState state) {
        float speed = tool.getDestroySpeed(state);
        // Efficiency applies only when the tool is effective, and a speed of 1.0 or below is
        // returned unchanged. For example, speed 5 with efficiency II gives 5 + 4 + 1 = 10.
        if (speed > 1.0F) {
            // The first efficiency entry wins, and a tool without one reads level 0 and gains
            // nothing.
            int efficiencyLevel = tool.getEnchantments().keySet().stream()
                    .filter(h -> h.is(Enchantments.EFFICIENCY))
                    .mapToInt(h -> tool.getEnchantments().getLevel(h))
                    .findFirst().orElse(0);
            if (efficiencyLevel > 0) speed += (efficiencyLevel * efficiencyLevel) + 1;
        }
        return speed;
    }

    /**
     * Whether the break drops its block: true when the block doesn't require a correct tool or
     * the tool is correct for it.
     */
    public static boolean canHarvest(ItemStack tool, BlockState state) {
        return !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
    }

    /**
     * Ticks to break a block at the given {@code toolSpeed}: hardness times 30 when the tool can
     * harvest the block, or times 100 otherwise, divided by the speed. Never returns less than 1.
     */
    public static int ticksToBreak(float hardness, float toolSpeed, boolean canHarvest) {
        float divisor = canHarvest ? 30F : 100F;
        // For example, hardness 1.5 at speed 5 gives 1.5 * 30 / 5 = 9 ticks when harvestable and
        // 30 when not. A speed of 0 divides to infinity, which the int cast turns into
        // Integer.MAX_VALUE.
        int ticks = (int) Math.ceil(hardness * divisor / toolSpeed);
        // Zero hardness gives 0 ticks, and this floor keeps every break at least one tick long.
        return Math.max(1, ticks);
    }

    /** What a break at {@code pos} would drop, via loot tables ({@link Block#getDrops}). */
    public static List<ItemStack> getDrops(ServerLevel level, BlockPos pos, BlockState state, ItemStack tool, Entity breaker) {
        return Block.getDrops(state, level, pos, level.getBlockEntity(pos), breaker, tool);
    }

    /** Charges one point of durability to the main-hand tool; empty stacks are skipped. */
    public static void damageTool(ItemStack tool, LivingEntity wielder, ServerLevel level) {
        if (tool.isEmpty()) return;
        // This call can break the tool, which leaves the stack empty so later calls return early.
        tool.hurtAndBreak(1, wielder, EquipmentSlot.MAINHAND);
    }
}
