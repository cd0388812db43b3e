package com.zalneto.mininggolem.advancement;

import com.zalneto.mininggolem.MiningGolemMod;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the mod's advancements (data/mininggolem/advancement/). Each has a single
 * {@code minecraft:impossible} criterion that only this code grants.
 */
public final class GolemAdvancements {

    /** The one criterion name in both advancement files. */
    private static final String CRITERION = "granted";

    private GolemAdvancements() {}

    /** The player started their first golem job. */
    public static void firstCommit(ServerPlayer player) {
        award(player, "first_commit");
    }

    /** The player's golems mined a thousand blocks. */
    public static void mineFirstThousand(ServerPlayer player) {
        award(player, "mine_first_thousand");
    }

    /**
     * Awards the advancement unless it is already done. A missing advancement (data not loaded)
     * is logged and otherwise ignored.
     */
    private static void award(ServerPlayer player, String path) {
        Identifier id = Identifier.fromNamespaceAndPath(MiningGolemMod.MOD_ID, path);
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(id);
        if (holder == null) {
            MiningGolemMod.LOGGER.warn("[MiningGolem] Advancement {} not found; not granted to {}",
                    id, player.getGameProfile().name());
            return;
        }
        PlayerAdvancements advancements = player.getAdvancements();
        if (advancements.getOrStartProgress(holder).isDone()) return;
        advancements.award(holder, CRITERION);
    }
}
