package com.zalneto.mininggolem.wand;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.ToolCategory;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.AABB;

/**
 * Auto-buys a fresh mining tool from villagers near any of the
 * golem's chests when the chests don't already have one.
 *
 * For each chest position in a job, this scans villagers within
 * {@link Config#toolBuyVillagerRadius} and checks if any sell a tool
 * (pick/axe/shovel) for emeralds. If a tool isn't already in any chest,
 * we buy one from the cheapest matching villager.
 *
 * The villager's trade list is read directly; no trading screen is opened.
 */
public final class ToolReplenisher {
    private ToolReplenisher() {}

    /** Cache to avoid re-prompting the owner about chests we already notified for. */
    private static final Set<BlockPos> CHESTS_NOTIFIED = ConcurrentHashMap.newKeySet();

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The interval must be positive, since a zero interval would make this modulo throw
            // ArithmeticException. A value of 20 runs a pass once every 20 server ticks.
            if (server.getTickCount() % Config.toolBuyScanIntervalTicks() != 0) return;
            tickAllJobs(server);
        });
    }

    /** For each active job, figure out which tool categories it needs and top up. */
    private static void tickAllJobs(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (GolemJob job : GolemJobManager.forLevel(level).all()) {
                Set<ToolCategory> needed = toolCategoriesFor(job);
                // Tasks with no tool categories are skipped here, before the pause check.
                if (needed.isEmpty()) continue;
                if (job.isPaused()) continue;
                tickJobReplenish(level, job, needed);
            }
        }
    }

    /** Returns the tool categories a job's task uses. Empty for tasks that don't need tools. */
    private static Set<ToolCategory> toolCategoriesFor(GolemJob job) {
        String t = job.getTaskType();
        if ("mining".equals(t) || "tunnel".equals(t)) {
            return EnumSet.of(ToolCategory.PICKAXE, ToolCategory.SHOVEL, ToolCategory.AXE);
        }
        if ("woodcutting".equals(t)) {
            return EnumSet.of(ToolCategory.AXE);
        }
        return EnumSet.noneOf(ToolCategory.class);
    }

    /**
     * Top up missing tool categories for one job. For each chest in the job,
     * check which tools the combined storage doesn't have. Try one villager
     * purchase per missing category per chest. Rate-limited implicitly by
     * the "needs a tool" check — once we deposit a tool, that category
     * stops registering as needy.
     */
    private static void tickJobReplenish(ServerLevel level, GolemJob job, Set<ToolCategory> needed) {
        // The chests are resolved once per pass. Purchases below deposit into and pay from this
        // combined list, even though villagers are searched per chest position.
        List<Container> chests = ChestRouter.resolveChests(level, job);
        if (chests.isEmpty()) return;

        // For each chest, walk nearby villagers (within radius of THAT chest, not the job).
        // Emeralds are paid from the job's combined chests.
        for (BlockPos chestPos : job.getChestPositions()) {
            List<Villager> villagers = villagersAroundChest(level, chestPos);
            // A chest position with no adult, living villager nearby contributes no purchases.
            if (villagers.isEmpty()) continue;

            for (ToolCategory cat : needed) {
                // The check covers every chest, not just this one. A tool bought near the first
                // chest therefore satisfies later chests in the same pass, so a stored tool allows
                // at most one purchase per category.
                if (chestHasUsableTool(chests, cat)) continue;
                tryBuyToolForCategory(level, job, chests, chestPos, cat, villagers);
            }
        }
    }

    /**
     * This is true if any chest holds a tool of the category that is not fully broken. A tool with
     * one durability point left still counts.
     */
    private static boolean chestHasUsableTool(List<Container> chests, ToolCategory cat) {
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty()) continue;
                if (toolCategoryOf(stack) != cat) continue;
                int max = stack.getMaxDamage();
                // A max damage of 0 means the item cannot be damaged, so it always counts as
                // usable.
                if (max == 0) return true;
                if (stack.getDamageValue() < max) return true; // not broken
            }
        }
        return false;
    }

    /** Classifies a tool stack into our categories, or null if it's not a tool we care about. */
    private static ToolCategory toolCategoryOf(ItemStack stack) {
        // Callers compare the result with a category using !=, so null never matches any category.
        if (stack.isEmpty()) return null;
        if (stack.is(ItemTags.PICKAXES)) return ToolCategory.PICKAXE;
        if (stack.is(ItemTags.SHOVELS)) return ToolCategory.SHOVEL;
        if (stack.is(ItemTags.AXES)) return ToolCategory.AXE;
        return null;
    }

    /**
     * Find the cheapest villager offering a tool matching {@code cat} for emeralds.
     * Pay it (deduct the cost from the chest), generate the result item, deposit it.
     */
    private static void tryBuyToolForCategory(ServerLevel level, GolemJob job, List<Container> chests,
                                              BlockPos chestPos,
                                              ToolCategory cat, List<Villager> villagers) {
        // Scan trades for cheapest matching offer
        Villager bestVillager = null;
        MerchantOffer bestOffer = null;
        // The comparison is strict, so on equal prices the first offer seen wins. That follows
        // villager order, then offer order within the villager's list.
        int bestPrice = Integer.MAX_VALUE;

        for (Villager v : villagers) {
            MerchantOffers offers = v.getOffers();
            // Villagers without offers are skipped.
            if (offers == null || offers.isEmpty()) continue;
            for (int oi = 0; oi < offers.size(); oi++) {
                MerchantOffer offer = offers.get(oi);
                if (offer.isOutOfStock()) continue;
                ItemStack result = offer.getResult();
                if (toolCategoryOf(result) != cat) continue;
                // Buy with emeralds only (skip barter / paper trades)
                ItemStack costA = offer.getCostA();
                if (!costA.is(Items.EMERALD)) continue;
                // The price is every emerald the offer asks, costA and costB together, both when
                // ranking offers and in the balance check below.
                int price = costA.getCount() + offer.getCostB().getCount();
                // A second cost, if present, must also be emeralds
                ItemStack costB = offer.getCostB();
                if (!costB.isEmpty() && !costB.is(Items.EMERALD)) continue;
                if (price < bestPrice) {
                    bestPrice = price;
                    bestVillager = v;
                    bestOffer = offer;
                }
            }
        }
        if (bestOffer == null) return;

        // Verify we actually have enough emeralds in chests
        int emeraldsAvailable = countEmeralds(chests);
        // This compares against the whole price. For example, an offer with costA 5 and costB 3
        // emeralds needs 8 in storage.
        if (emeraldsAvailable < bestPrice) return;

        // Pre-flight: predict if the tool would deposit using the same priority
        // rule (hopper-aware). Skip the purchase if it doesn't fit, so no
        // emeralds are spent on a tool that can't be stored.
        ItemStack previewTool = bestOffer.getResult().copy();
        ChestRouter.DepositResult preview =
            ChestRouter.checkDepositWithHopperPriority(
                List.of(previewTool),
                ChestRouter.resolveHoppers(level, job),
                chests);
        // Any outcome other than DEPOSITED aborts before anything is consumed.
        if (preview != ChestRouter.DepositResult.DEPOSITED) return;

        // Consume the cost
        if (!ChestRouter.consume(chests, Items.EMERALD, bestOffer.getCostA().getCount())) return;
        ItemStack costB = bestOffer.getCostB();
        if (!costB.isEmpty() && !ChestRouter.consume(chests, costB.getItem(), costB.getCount())) {
            // Refund the emeralds if the second cost wasn't available
            ChestRouter.refund(chests, Items.EMERALD, bestOffer.getCostA().getCount());
            return;
        }

        // Assemble BEFORE notifying the villager's trade state, since
        // notifyTrade() advances the offer's internal state.
        ItemStack reward = bestOffer.assemble();
        bestVillager.notifyTrade(bestOffer);

        // Hopper-priority deposit; the pre-flight check above predicted it fits.
        ChestRouter.depositWithHopperPriority(List.of(reward),
            ChestRouter.resolveHoppers(level, job), chests);

        // Particle + sound feedback at the chest
        double cx = chestPos.getX() + 0.5;
        double cy = chestPos.getY() + 1.0;
        double cz = chestPos.getZ() + 0.5;
        // The arguments after the position are count, spread on x/y/z, and speed.
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, cx, cy, cz, 12, 0.5, 0.3, 0.5, 0.0);
        level.sendParticles(ParticleTypes.ENCHANT, cx, cy + 0.5, cz, 18, 0.3, 0.4, 0.3, 0.4);
        level.playSound(null, chestPos.getX(), chestPos.getY(), chestPos.getZ(),
            SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 0.7f, 1.2f);
        // The owner is told after the trade is complete. An offline owner gets no message, but the
        // purchase stands.
        notifyOwner(level, job, chestPos, cat, reward, bestPrice, bestVillager);
        MiningGolemMod.LOGGER.info("[MiningGolem] Tool auto-buy: {} ({}) for {}E from villager {} → chest {} (job {})",
            reward.getItem(), cat, bestPrice, bestVillager.getUUID(), chestPos, job.getUuid());
    }

    private static List<Villager> villagersAroundChest(ServerLevel level, BlockPos chestPos) {
        // The box starts as the chest's single block and grows by the radius on every side. A
        // radius of 8 gives a 17×17×17 box.
        AABB box = new AABB(chestPos)
            .inflate(Config.toolBuyVillagerRadius());
        return level.getEntitiesOfClass(Villager.class, box,
            v -> !v.isBaby() && v.isAlive());
    }

    private static int countEmeralds(List<Container> chests) {
        int total = 0;
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (!stack.isEmpty() && stack.is(Items.EMERALD)) {
                    total += stack.getCount();
                }
            }
        }
        return total;
    }

    private static void notifyOwner(ServerLevel level, GolemJob job,
                                    BlockPos chestPos,
                                    ToolCategory cat, ItemStack reward, int price, Villager v) {
        if (level.getServer() == null) return;
        // The owner is looked up by stored name among online players only.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayerByName(job.getOwnerName());
        if (owner == null) return;

        // Notify ONCE per chest with the explanation, then per-purchase compact
        boolean firstTime = CHESTS_NOTIFIED.add(chestPos);
        if (firstTime) {
            owner.sendSystemMessage(Component.empty()
                .append(Component.literal("🔧 Auto-buy enabled ").withStyle(
                    ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal("on chest at (").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(
                    chestPos.getX() + ", " + chestPos.getY() + ", " + chestPos.getZ())
                    .withStyle(ChatFormatting.AQUA))
                .append(Component.literal("): I'll keep your tools stocked using emeralds from this chest.")
                    .withStyle(ChatFormatting.GRAY)));
        }
        owner.sendSystemMessage(Component.empty()
            .append(Component.literal("🔧 Bought ").withStyle(ChatFormatting.GREEN))
            .append(reward.getDisplayName().copy().withStyle(ChatFormatting.AQUA))
            .append(Component.literal(" for " + price + "E from villager near (")
                .withStyle(ChatFormatting.GRAY))
            .append(Component.literal(v.blockPosition().getX() + ", "
                + v.blockPosition().getY() + ", " + v.blockPosition().getZ())
                .withStyle(ChatFormatting.AQUA))
            .append(Component.literal(")").withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Headless one-shot replenish for a single job. Returns the change in
     * stocked tools of the job's categories, or 0 if the job is unknown or
     * its task needs no tools.
     */
    public static int tryReplenishHeadless(ServerLevel level, UUID jobUuid) {
        GolemJob job = GolemJobManager.forLevel(level).get(jobUuid);
        if (job == null) return 0;
        Set<ToolCategory> needed = toolCategoriesFor(job);
        if (needed.isEmpty()) return 0;
        int stockBefore = sumToolStock(ChestRouter.resolveChests(level, job), needed);
        tickJobReplenish(level, job, needed);
        // Chests are resolved again so the count reflects storage after the purchase.
        int stockAfter = sumToolStock(ChestRouter.resolveChests(level, job), needed);
        return stockAfter - stockBefore;
    }

    private static int sumToolStock(List<Container> chests, Set<ToolCategory> cats) {
        int n = 0;
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                ToolCategory cat = toolCategoryOf(stack);
                if (cat != null && cats.contains(cat)) n += stack.getCount();
            }
        }
        return n;
    }

    public static void resetCache() {
        // After clearing, every chest gets the first-time explanation again on its next purchase.
        CHESTS_NOTIFIED.clear();
    }
}
