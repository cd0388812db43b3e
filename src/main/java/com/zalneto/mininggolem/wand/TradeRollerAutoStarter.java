package com.zalneto.mininggolem.wand;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.tasks.TaskRegistry;
import com.zalneto.mininggolem.tasks.TradeManifest;
import com.zalneto.mininggolem.tasks.TradeRollerStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Auto-detects free lecterns near a chest with trade papers and starts
 * a Trade Roller job. Per-tick scan is rate-limited to once every
 * {@link Config#autoStartScanIntervalTicks} to keep chunk iteration
 * cheap. Each chest is reconsidered at most once per
 * {@link Config#autoStartReconsiderIntervalTicks}.
 */
public final class TradeRollerAutoStarter {
    private TradeRollerAutoStarter() {}

    /** chestPos → game time the chest was last considered. Thread-safe for hot reads/writes. */
    private static final ConcurrentHashMap<BlockPos, Long> LAST_CONSIDERED = new ConcurrentHashMap<>();

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The interval must be positive, or this modulo throws.
            if (server.getTickCount() % Config.autoStartScanIntervalTicks() != 0) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Every online player is scanned each pass. Each player can start at most one job
                // per pass.
                tickPlayer(player);
            }
        });
    }

    /**
     * One sample check per pass: scan around a player for candidate
     * chests within the configured radius, then attempt the auto-start.
     * Bails after the first successful start.
     */
    private static void tickPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        long now = level.getGameTime();

        // Only chests within the configured radius of the player are considered.
        BlockPos pp = player.blockPosition();
        int radius = Config.autoStartPlayerChestRadius();
        // ">> 4" turns a block coordinate into a chunk coordinate and floors negatives. For
        // example, x = 100 with radius 24 covers chunks 4..7, and x = -1 falls in chunk -1.
        int minChunkX = (pp.getX() - radius) >> 4;
        int maxChunkX = (pp.getX() + radius) >> 4;
        int minChunkZ = (pp.getZ() - radius) >> 4;
        int maxChunkZ = (pp.getZ() + radius) >> 4;

        // Iterate nearby chunks; collect chest positions
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // With load set to false, unloaded chunks come back null instead of being loaded.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) continue; // unloaded — skip
                // Iterate block entities — cheaper than scanning every block
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                    BlockPos pos = be.getBlockPos();
                    // The radius is squared as a long to avoid int overflow. The test is
                    // spherical, so corners of the chunk range are dropped.
                    if (pos.distSqr(pp) > (long) radius * radius) continue;
                    BlockState state = level.getBlockState(pos);
                    if (!state.is(Blocks.CHEST)
                            && !state.is(Blocks.TRAPPED_CHEST)
                            && !state.is(Blocks.BARREL)) {
                        continue;
                    }
                    // Skip recently-considered chests (including previously-rejected ones)
                    Long lastSeen = LAST_CONSIDERED.get(pos);
                    if (lastSeen != null && (now - lastSeen) < Config.autoStartReconsiderIntervalTicks()) {
                        continue;
                    }
                    // Both outcomes record the time, so a rejected chest is not retried until the
                    // reconsider interval has passed.
                    if (tryAutoStart(level, pos, player, now)) {
                        // Successfully spawned a job for this chest — stop
                        // scanning until the next pass.
                        LAST_CONSIDERED.put(pos, now);
                        return;
                    }
                    LAST_CONSIDERED.put(pos, now);
                }
            }
        }
    }

    /**
     * Public entry point for headless callers. Same logic as the
     * per-player path but with a passed ownerName instead of a
     * ServerPlayer — the resulting job sets owner=ownerName. No chat
     * message is sent.
     */
    public static boolean tryAutoStartHeadless(ServerLevel level, BlockPos chestPos, String ownerName) {
        // This skips the LAST_CONSIDERED timer and sends no chat, since player is null.
        return tryAutoStart(level, chestPos, null, ownerName, level.getGameTime());
    }

    /**
     * Core logic. Returns true if a job was auto-started.
     *
     * <p>Requires at least one unfulfilled trade paper in the chest and
     * at least one lectern nearby that isn't profession-locked.
     */
    private static boolean tryAutoStart(ServerLevel level, BlockPos chestPos, ServerPlayer player, long now) {
        // "Server" is the owner name when no player triggered the start.
        return tryAutoStart(level, chestPos, player,
            player != null ? player.getGameProfile().name() : "Server",
            now);
    }

    private static boolean tryAutoStart(ServerLevel level, BlockPos chestPos, ServerPlayer player,
                                        String ownerName, long now) {
        // Skip if a trade roller job already targets this chest.
        for (GolemJob existing : GolemJobManager.forLevel(level).all()) {
            // Only Trade Roller jobs block a new start. A chest used by another task type can
            // still get one.
            if ("traderoller".equals(existing.getTaskType())
                    && existing.getChestPositions().contains(chestPos)) {
                return false;
            }
        }

        // Temporary probe job, used only to resolve the chest's containers.
        GolemJob probe = new GolemJob(UUID.randomUUID(), ownerName,
            new BoundingBox(
                chestPos.getX(), chestPos.getY(), chestPos.getZ(),
                chestPos.getX(), chestPos.getY(), chestPos.getZ()),
            new ArrayList<>(),
            List.of(chestPos));
        List<Container> probeChests = ChestRouter.resolveChests(level, probe);
        if (probeChests.isEmpty()) return false;

        int unfulfilledPapers = TradeManifest.countUnfulfilledWishlistPapers(probeChests);
        // A chest with no unfulfilled papers never starts a job, whatever lecterns exist.
        if (unfulfilledPapers <= 0) return false;

        // Find candidate lecterns within the configured scan radius around the chest.
        List<BlockPos> roomLecterns = scanRoomForLecterns(level, chestPos);
        List<BlockPos> unlocked = new ArrayList<>();
        int lockedSkipped = 0;
        for (BlockPos lp : roomLecterns) {
            // Locked lecterns are counted only for the chat and log message.
            if (TradeRollerStrategy.isLecternProfessionLocked(level, lp)) {
                lockedSkipped++;
                continue;
            }
            unlocked.add(lp);
        }
        if (unlocked.isEmpty()) return false;

        // Build a 16×4×16 work area centered on the first lectern, clamped to the level height.
        BlockPos firstLectern = unlocked.get(0);
        int rx = 16, ry = 4, rz = 16;
        BoundingBox box =
            new BoundingBox(
                firstLectern.getX() - rx, Math.max(level.getMinY(), firstLectern.getY() - ry), firstLectern.getZ() - rz,
                firstLectern.getX() + rx, Math.min(level.getMaxY(), firstLectern.getY() + ry), firstLectern.getZ() + rz
            );

        UUID jobUuid = UUID.randomUUID();
        GolemJob job = new GolemJob(jobUuid, ownerName, box,
            new ArrayList<>(unlocked),
            new ArrayList<>(List.of(chestPos)));
        job.setStatusText("Auto-started — looking for villagers");
        job.setTaskType("traderoller");
        // onJobCreated runs before the job is registered, so it sees the job before the manager
        // does.
        TaskRegistry.lookup("traderoller").onJobCreated(job, level);
        GolemJobManager.forLevel(level).add(job);

        if (player != null) {
            player.sendSystemMessage(Component.empty()
                .append(Component.literal("✨ Trade Roller auto-started ").withStyle(
                    ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("from chest at (").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(
                    chestPos.getX() + ", " + chestPos.getY() + ", " + chestPos.getZ())
                    .withStyle(ChatFormatting.AQUA))
                .append(Component.literal(") · ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(unlocked.size() + " lectern(s)")
                    .withStyle(ChatFormatting.GREEN))
                .append(Component.literal(lockedSkipped > 0
                    ? " (" + lockedSkipped + " locked, skipped)" : "")
                    .withStyle(ChatFormatting.GRAY)));
        }
        // Particle + sound feedback at the chest
        double px = chestPos.getX() + 0.5;
        double py = chestPos.getY() + 1.0;
        double pz = chestPos.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 20, 1.0, 0.5, 1.0, 0.0);
        level.sendParticles(ParticleTypes.ENCHANT, px, py + 0.5, pz, 30, 0.6, 0.6, 0.6, 0.5);
        level.playSound(null, chestPos.getX(), chestPos.getY(), chestPos.getZ(),
            SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.6f, 1.4f);

        MiningGolemMod.LOGGER.info("[MiningGolem] Auto-started TR job {} from chest {} (owner={}, {} lecterns, {} locked skipped)",
            jobUuid, chestPos, ownerName, unlocked.size(), lockedSkipped);
        return true;
    }

    private static List<BlockPos> scanRoomForLecterns(ServerLevel level, BlockPos center) {
        List<BlockPos> hits = new ArrayList<>();
        int rxz = Config.autoStartLecternScanRadiusXZ();
        int ry = Config.autoStartLecternScanRadiusY();
        // The scan checks every block in a cube. With radii 8 and 3 that is 17×7×17 = 2023 lookups
        // per call.
        for (int dx = -rxz; dx <= rxz; dx++) for (int dy = -ry; dy <= ry; dy++) for (int dz = -rxz; dz <= rxz; dz++) {
            BlockPos p = center.offset(dx, dy, dz);
            if (level.getBlockState(p).is(Blocks.LECTERN)) hits.add(p);
        }
        return hits;
    }

    /** Clears the considered cache. */
    public static void resetCache() {
        // After clearing, every chest is eligible again on the next pass.
        LAST_CONSIDERED.clear();
    }
}
