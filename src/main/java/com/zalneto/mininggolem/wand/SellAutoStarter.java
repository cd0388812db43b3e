package com.zalneto.mininggolem.wand;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.tasks.SellStrategy;
import com.zalneto.mininggolem.tasks.TaskRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Periodically scans for chests that contain items villagers are willing to buy, then
 * auto-creates a "sell" job anchored to that chest — no UI interaction required.
 *
 * <h3>Per-player scan</h3>
 *
 * <p>Online players are the trigger, not a global chunk sweep: chests within
 * {@link Config#autoStartPlayerChestRadius()} of each player are scanned. With no players
 * online, nothing is scanned.
 *
 * <p>For every chest, trapped chest or barrel found, we start a sell job if all of the
 * following hold:
 *
 * <ol>
 *   <li>There is <strong>no existing sell job</strong> already anchored to the same chest
 *       position.</li>
 *   <li>{@link ChestRouter} resolves at least one container for the chest.</li>
 *   <li>At least one workstation near the chest has a villager with a non-out-of-stock
 *       offer whose non-emerald cost the chest can actually satisfy.</li>
 * </ol>
 *
 * <p>A created job is handed to {@link TaskRegistry#lookup(String)}{@code .onJobCreated()},
 * followed by a chat message, a particle burst and a sound at the chest.
 *
 * <h3>Throttling</h3>
 *
 * <p>Recently-considered positions are remembered in memory and skipped for
 * {@link Config#autoStartReconsiderIntervalTicks()}. The map clears on server
 * restart, which is fine — the check over existing jobs still holds.
 */
public final class SellAutoStarter {

    private SellAutoStarter() {}

    /** Chest positions already considered, mapped to the game tick they were last checked. */
    private static final ConcurrentHashMap<BlockPos, Long> LAST_CONSIDERED = new ConcurrentHashMap<>();

    // ---- Registration --------------------------------------------------

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Scans only every autoStartScanIntervalTicks server ticks; a value of 0 makes the
            // modulo throw ArithmeticException.
            if (server.getTickCount() % Config.autoStartScanIntervalTicks() != 0) return;
            // Players are scanned in list order; a chest marked by one player's scan is also
            // throttled for the players after them.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                tickPlayer(player);
            }
        });
    }

    /**
     * Scans chests near {@code player} and auto-starts a sell job for the first eligible
     * one found.
     */
    private static void tickPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        BlockPos pp = player.blockPosition();
        int radius = Config.autoStartPlayerChestRadius();

        // The arithmetic shift floors to chunk coordinates, negatives included: x = -5 with radius
        // 16 gives chunks -2 through 0.
        int minChunkX = (pp.getX() - radius) >> 4;
        int maxChunkX = (pp.getX() + radius) >> 4;
        int minChunkZ = (pp.getZ() - radius) >> 4;
        int maxChunkZ = (pp.getZ() + radius) >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Passing false does not load chunks; unloaded ones return null and are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) continue;

                // Snapshot block entities so we don't get a ConcurrentModificationException.
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                    BlockPos pos = be.getBlockPos();
                    // Spherical distance check that includes Y; the long cast keeps radius *
                    // radius from overflowing int.
                    if (pos.distSqr(pp) > (long) radius * radius) continue;

                    BlockState state = level.getBlockState(pos);
                    if (!state.is(Blocks.CHEST) && !state.is(Blocks.TRAPPED_CHEST) && !state.is(Blocks.BARREL)) continue;

                    Long lastSeen = LAST_CONSIDERED.get(pos);
                    // A position checked less than autoStartReconsiderIntervalTicks ago is
                    // skipped, whether or not that check started a job.
                    if (lastSeen != null && now - lastSeen < Config.autoStartReconsiderIntervalTicks()) continue;

                    // Stop scanning for this player once a job has been started.
                    if (tryAutoStart(level, pos, player, player.getGameProfile().name(), now)) {
                        LAST_CONSIDERED.put(pos, now);
                        return;
                    }
                    // Failed checks are recorded too, so a chest that does not qualify is not
                    // re-examined on every interval.
                    LAST_CONSIDERED.put(pos, now);
                }
            }
        }
    }

    /**
     * Entry point without a player: runs the same checks for a single chest and creates
     * the job without sending a chat message.
     *
     * @param level      the level containing the chest
     * @param chestPos   the chest position to anchor the job to
     * @param ownerName  used as the job's ownerName
     * @return true if a sell job was created
     */
    public static boolean tryAutoStartHeadless(ServerLevel level, BlockPos chestPos, String ownerName) {
        return tryAutoStart(level, chestPos, null, ownerName, level.getGameTime());
    }

    private static boolean tryAutoStart(ServerLevel level, BlockPos chestPos,
                                         ServerPlayer player,
                                         String ownerName, long now) {
        // (1) Bail if a sell job already anchors to this chest. This is the
        // cheapest check; runs before any chest inventory scan.
        for (GolemJob existing : GolemJobManager.forLevel(level).all()) {
            if ("sell".equals(existing.getTaskType())) {
                // Any sell job in this level that lists this position blocks a second one.
                if (existing.getChestPositions().contains(chestPos)) return false;
            }
        }

        // (2) The chest must resolve to at least one container.
        List<Container> probeChests = ChestRouter.resolveChests(level, new GolemJob(
                UUID.randomUUID(), ownerName,
                new BoundingBox(
                        chestPos.getX(), chestPos.getY(), chestPos.getZ(),
                        chestPos.getX(), chestPos.getY(), chestPos.getZ()
                ),
                new ArrayList<>(), List.of(chestPos)
        ));
        // The probe job uses a throwaway UUID and a one-block box on the chest, and it is never
        // added to the manager.
        if (probeChests.isEmpty()) return false;

        // (3) Find workstations around this chest.
        List<BlockPos> roomWorkstations = scanRoomForWorkstations(level, chestPos);
        if (roomWorkstations.isEmpty()) return false;

        // (4) Cross-reference — at least one workstation has a villager whose offer is
        //     something our chest can actually satisfy.
        List<BlockPos> usefulWorkstations = new ArrayList<>();
        for (BlockPos ws : roomWorkstations) {
            // A workstation with no matching villager, or whose villager has no satisfiable offer,
            // is left out of the job.
            Villager v = findVillagerAtWorkstation(level, ws);
            if (v == null) continue;
            if (!chestHasMatchingBuyOffer(probeChests, v)) continue;
            usefulWorkstations.add(ws);
        }
        if (usefulWorkstations.isEmpty()) return false;

        // All gates passed — create the job.
        int radius = Config.sellingVillagerSearchRadius();
        // Horizontal reach is sellingVillagerSearchRadius and vertical reach is ±4, clamped to the
        // level's height. Radius 8 at (100, 64, -20) gives x 92..108, y 60..68, z -28..-12.
        BoundingBox box = new BoundingBox(
                chestPos.getX() - radius, Math.max(level.getMinY(), chestPos.getY() - 4), chestPos.getZ() - radius,
                chestPos.getX() + radius, Math.min(level.getMaxY(), chestPos.getY() + 4), chestPos.getZ() + radius
        );
        UUID jobUuid = UUID.randomUUID();
        // Workstations and chests go into fresh mutable lists.
        GolemJob job = new GolemJob(
                jobUuid, ownerName, box,
                new ArrayList<>(usefulWorkstations),
                new ArrayList<>(List.of(chestPos))
        );
        job.setStatusText("Auto-started Sell — looking for villagers");
        job.setTaskType("sell");

        // Hand off to the task registry before registering the job.
        TaskRegistry.lookup("sell").onJobCreated(job, level);

        GolemJobManager.forLevel(level).add(job);

        // Notify the player whose scan found the chest.
        if (player != null) {
            player.sendSystemMessage(Component.empty()
                    .append(Component.literal("💰 Sell auto-started ").withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("from chest at (").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(chestPos.getX() + ", " + chestPos.getY() + ", " + chestPos.getZ())
                            .withStyle(ChatFormatting.AQUA))
                    .append(Component.literal(") · ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(usefulWorkstations.size() + " workstation(s)")
                            .withStyle(ChatFormatting.GREEN)));
        }

        // The particles centre just above the chest's top face: 20 of them, spread 1.0 / 0.5 / 1.0
        // blocks around that point.
        double px = chestPos.getX() + 0.5;
        double py = chestPos.getY() + 1.0;
        double pz = chestPos.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                px, py, pz,
                20, 1.0, 0.5, 1.0, 0.0);
        // With a null player nobody is excluded from hearing the sound. Volume 0.7, pitch 1.
        level.playSound(null, chestPos.getX(), chestPos.getY(), chestPos.getZ(),
                SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 0.7f, 1f);

        MiningGolemMod.LOGGER.info(
                "[MiningGolem] Auto-started Sell job {} from chest {} (owner={}, {} workstations)",
                jobUuid, chestPos, ownerName, usefulWorkstations.size());
        return true;
    }

    // ---- Helpers --------------------------------------------------------

    /**
     * Box scan: finds every block within {@link Config#autoStartWorkstationScanRadiusXZ()} /
     * {@link Config#autoStartWorkstationScanRadiusY()} around the chest that
     * {@link SellStrategy#isWorkstationBlock} accepts as a workstation.
     */
    private static List<BlockPos> scanRoomForWorkstations(ServerLevel level, BlockPos center) {
        // Checks (2·rxz+1)² × (2·ry+1) positions, the chest itself included; rxz 8 and ry 3 give
        // 17 × 17 × 7 = 2023 checks.
        List<BlockPos> hits = new ArrayList<>();
        int rxz = Config.autoStartWorkstationScanRadiusXZ();
        int ry  = Config.autoStartWorkstationScanRadiusY();
        for (int dx = -rxz; dx <= rxz; dx++) {
            for (int dy = -ry; dy <= ry; dy++) {
                for (int dz = -rxz; dz <= rxz; dz++) {
                    BlockPos p = center.offset(dx, dy, dz);
                    if (SellStrategy.isWorkstationBlock(level, p)) hits.add(p);
                }
            }
        }
        return hits;
    }

    /**
     * Two-pass lookup among adult, living villagers near the block. First pass checks
     * JOB_SITE memory (villagers that have already claimed this workstation). Second pass
     * picks a villager whose
     * {@link net.minecraft.world.entity.npc.villager.VillagerProfession} is known to work at
     * this specific block ID.
     */
    private static Villager findVillagerAtWorkstation(ServerLevel level, BlockPos ws) {
        // The search box is the workstation block inflated by sellWorkstationSearchRadius on every
        // side.
        AABB box = new AABB(ws).inflate(Config.sellWorkstationSearchRadius());
        List<Villager> nearby = level.getEntitiesOfClass(Villager.class, box,
                v -> !v.isBaby() && v.isAlive());

        // Pass 1 — villagers already claimed via JOB_SITE memory.
        for (Villager v : nearby) {
            var site = v.getBrain().getMemory(MemoryModuleType.JOB_SITE);
            if (site.isEmpty()) continue;
            // JOB_SITE holds a global position, so a claim in another dimension at the same
            // coordinates is ignored.
            if (!site.get().dimension().equals(level.dimension())) continue;
            if (site.get().pos().equals(ws)) return v;
        }

        // Pass 2 — villagers whose profession maps to this block.
        String wsId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(ws).getBlock()).toString();
        String expectedProf = professionForWorkstation(wsId);
        if (expectedProf != null) {
            // Returns the first nearby villager with that profession, which need not have claimed
            // this particular block.
            for (Villager v : nearby) {
                String actualProf = v.getVillagerData().profession().unwrapKey()
                        .map(k -> k.identifier().getPath()).orElse("");
                // Only key paths are compared; a villager whose profession has no key gets "" and
                // never matches.
                if (expectedProf.equals(actualProf)) return v;
            }
        }
        return null;
    }

    /**
     * Maps a workstation block ID to the vanilla {@link net.minecraft.world.entity.npc.villager.VillagerProfession}
     * key that claims it. Returns {@code null} for any other block, which is then only
     * matched by the JOB_SITE-memory pass.
     */
    private static String professionForWorkstation(String blockId) {
        // Cases are full block IDs with a namespace, while the returned professions are key paths
        // without one.
        return switch (blockId) {
            case "minecraft:lectern"            -> "librarian";
            case "minecraft:smithing_table"     -> "toolsmith";
            case "minecraft:blast_furnace"      -> "armorer";
            case "minecraft:grindstone"         -> "weaponsmith";
            case "minecraft:loom"               -> "shepherd";
            case "minecraft:brewing_stand"      -> "cleric";
            case "minecraft:stonecutter"        -> "mason";
            case "minecraft:smoker"             -> "butcher";
            case "minecraft:cauldron"           -> "leatherworker";
            case "minecraft:fletching_table"    -> "fletcher";
            case "minecraft:cartography_table"  -> "cartographer";
            case "minecraft:composter"          -> "farmer";
            case "minecraft:barrel"             -> "fisherman";
            default                             -> null;
        };
    }

    /**
     * An offer matches if (a) it's not out of stock AND (b) its first cost (when not
     * emerald) is present in at least its required count across the chest set.
     */
    private static boolean chestHasMatchingBuyOffer(List<Container> chests, Villager v) {
        var offers = v.getOffers();
        // A null or empty offer list never matches.
        if (offers == null || offers.isEmpty()) return false;
        for (int oi = 0; oi < offers.size(); oi++) {
            var offer = offers.get(oi);
            if (offer.isOutOfStock()) continue;
            var costA = offer.getCostA();
            // Only the first cost is checked. Offers paid in emeralds or with no first cost are
            // skipped, and the second cost is ignored.
            if (costA.isEmpty() || costA.is(Items.EMERALD)) continue;
            // Counts are pooled across all chests, so an offer wanting 24 paper matches slots
            // holding 16 and 10.
            if (countItem(chests, costA) >= costA.getCount()) return true;
        }
        return false;
    }

    private static int countItem(List<Container> chests,
                                  ItemStack template) {
        int total = 0;
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                // Matches on item type only; components such as enchantments or custom names are
                // not compared.
                if (stack.isEmpty() || !stack.is(template.getItem())) continue;
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Clears the dedupe cache so the next scan re-evaluates every chest. */
    public static void resetCache() {
        // After clearing, the existing-job check in tryAutoStart still prevents duplicate jobs.
        LAST_CONSIDERED.clear();
    }
}
