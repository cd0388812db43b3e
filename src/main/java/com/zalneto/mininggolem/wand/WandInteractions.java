/*
 * Turns a wand's stored selection into a golem job, and later finds, checks or cancels the jobs
 * the wand is imprinted with. startJob reads the markers, linked chests and task anchor from
 * WandSelection and tests the modes in a fixed order, then hands off to one start*Job method. On
 * success that method builds the job's area box, registers a GolemJob with the level's
 * GolemJobManager, and imprints the job id, world key and owner on the wand. It then clears the
 * selection and gives chat, particle, sound and advancement feedback. decommission,
 * findJobForChest, isTradeRollerJob and isLinkedChestForDecommission work in the other direction:
 * each resolves a JobRef's world key to a loaded level and looks up its job by id. Chests match by
 * exact position or as the two halves of a double chest, so either half stands for the same link.
 */
package com.zalneto.mininggolem.wand;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.advancement.GolemAdvancements;
import com.zalneto.mininggolem.area.MarkerResolver;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.tasks.AfkLoopStrategy;
import com.zalneto.mininggolem.tasks.LavaFarmStrategy;
import com.zalneto.mininggolem.tasks.SellStrategy;
import com.zalneto.mininggolem.tasks.TaskRegistry;
import com.zalneto.mininggolem.tasks.TradeManifest;
import com.zalneto.mininggolem.tasks.golem_lang.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no state of its own: every method is static and works on the level, player and wand stack
 * passed in, while job data lives in GolemJobManager and in the wand's item components.
 */
public final class WandInteractions {

    private WandInteractions() {}

    /** Returns true if commit succeeded; false on any validation failure. */
    public static boolean startJob(ServerLevel level, Player player, ItemStack wand) {
        // Both selections are read once up front; markers may be replaced below for the
        // single-marker AFK case, chests never are.
        List<BlockPos> markers = WandSelection.getMarkers(wand);
        List<BlockPos> chests  = WandSelection.getChests(wand);

        // ── Programmable mode check (single-block: lectern anchor + chest with program book) ──
        BlockPos taskAnchor = WandSelection.getTaskAnchor(wand);
        // A lectern clicked with the wand is stored as a marker, so the first lectern marker
        // stands in when no anchor is set.
        BlockPos programAnchor = taskAnchor != null ? taskAnchor : markers.stream()
                .filter(p -> level.getBlockState(p).is(Blocks.LECTERN)).findFirst().orElse(null);
        // Programmable mode is tested first, so a lectern plus a chest holding a program book wins
        // over Trade Roller, which uses the same lectern-plus-chest layout. The anchor's block is
        // tested again here because an explicit task anchor need not be a lectern.
        if (programAnchor != null && !chests.isEmpty() && level.getBlockState(programAnchor).is(Blocks.LECTERN)) {
            // Check if a chest contains a "Program" book — if so, this is programmable mode
            GolemJob tempJob = new GolemJob(UUID.randomUUID(), "",
                new BoundingBox(programAnchor.getX(), programAnchor.getY(), programAnchor.getZ(),
                                programAnchor.getX(), programAnchor.getY(), programAnchor.getZ()),
                new ArrayList<>(), new ArrayList<>(chests));
            // The throwaway job, with a one-block box at the anchor, exists only so
            // ChestRouter.resolveChests can turn the chest positions into containers; it is never
            // added to the manager and its random id is discarded.
            List<Container> resolvedChests = ChestRouter.resolveChests(level, tempJob);
            // Without a program book the selection falls through and is classified by the later
            // checks, most often as a Trade Roller.
            if (Parser.findProgramBook(resolvedChests) != null) {
                return startProgrammableJob(level, player, wand, programAnchor, chests);
            }
        }

        // Mixed sell mode: workstations + at least one composter/lectern + chest.
        if (!chests.isEmpty()) {
            // The task anchor is folded in so a composter or lectern anchor counts alongside
            // workstation markers; the add goes to a copy rather than to markers, which later
            // checks still read.
            List<BlockPos> mixed = new ArrayList<>(markers);
            if (taskAnchor != null) mixed.add(taskAnchor);
            boolean anyBoundingBlock = false;
            boolean anyPlainWorkstation = false;
            // An empty list starts out invalid, so a chest on its own never reaches the sell path
            // here.
            boolean allValid = !mixed.isEmpty();
            // One block of any other kind ends the loop with allValid false and rules mixed mode
            // out for the whole selection.
            for (BlockPos p : mixed) {
                var s = level.getBlockState(p);
                // Composter and lectern are tested before isWorkstationBlock, so they count as the
                // bounding kind even if that method would also accept them. Example: a composter
                // anchor plus one marker that isWorkstationBlock accepts sets both flags and
                // starts a Sell job; a composter anchor alone leaves anyPlainWorkstation false and
                // falls through to Farming.
                if (s.is(Blocks.COMPOSTER) || s.is(Blocks.LECTERN)) { anyBoundingBlock = true; }
                else if (SellStrategy.isWorkstationBlock(level, p)) {
                    anyPlainWorkstation = true;
                } else { allValid = false; break; }
            }
            // From here on each branch returns its start method's result directly, so a branch
            // whose own checks fail reports false instead of trying a later mode.
            if (allValid && anyBoundingBlock && anyPlainWorkstation) {
                return startSellJob(level, player, wand, mixed, chests);
            }
        }

        // ── Trade Roller: single-block anchor (lectern) + chest ──
        if (taskAnchor != null && !chests.isEmpty() && level.getBlockState(taskAnchor).is(Blocks.LECTERN)) {
            // Reached only when no program book was found; the explicit anchor is passed as the
            // only lectern, and any markers the player selected are not used.
            return startTradeRollerJob(level, player, wand, List.of(taskAnchor), chests);
        }

        // ── Single-block job detection ──
        // All markers are lecterns + chest → trade roller
        if (!markers.isEmpty() && !chests.isEmpty() && allMarkersAreLecterns(level, markers)) {
            // The markers are copied so the job gets its own list of lecterns.
            return startTradeRollerJob(level, player, wand, new ArrayList<>(markers), chests);
        }
        // Single-block composter anchor + chest → Farming
        if (taskAnchor != null && !chests.isEmpty() && level.getBlockState(taskAnchor).is(Blocks.COMPOSTER)) {
            // The composter itself becomes the anchor, so the farming box centres on it.
            return startFarmingJob(level, player, wand, taskAnchor, chests);
        }
        // Farmable crop/soil block as marker + chest → Farming
        if (!chests.isEmpty() && !markers.isEmpty() && containsFarmableBlock(level, markers)) {
            // The first marker becomes the anchor whether or not it is the farmable one, since
            // containsFarmableBlock needs only one match anywhere in the list.
            return startFarmingJob(level, player, wand, markers.get(0), chests);
        }
        // All markers are cauldrons + chest → Lava Farm
        if (!chests.isEmpty() && !markers.isEmpty() && allMarkersAreCauldrons(level, markers)) {
            // Every marker must be a cauldron; one non-cauldron marker sends the selection on to
            // the later checks.
            return startLavaFarmJob(level, player, wand, markers, chests);
        }
        // All markers are workstation blocks + chest → Sell,
        // unless the first chest is a Barrel, which falls through to Fishing.
        if (!chests.isEmpty() && !markers.isEmpty() && allMarkersAreWorkstations(level, markers)) {
            // Only the first linked container decides: a barrel there turns an all-workstation
            // selection into a Fishing job, and the workstation markers are then not used.
            boolean firstChestIsBarrel = level.getBlockState(chests.get(0)).is(Blocks.BARREL);
            if (!firstChestIsBarrel) {
                return startSellJob(level, player, wand, markers, chests);
            }
        }
        // Fishing: first linked container is a barrel
        if (!chests.isEmpty() && level.getBlockState(chests.get(0)).is(Blocks.BARREL)) {
            // Markers play no part in Fishing; any selection not matched above whose first
            // container is a barrel ends here, even with zero markers.
            return startFishingJob(level, player, wand, chests);
        }

        // Single marker + chest: on what an AFK loop farms, the marker is both corners of the
        // 1×1×1 box below (AFK Loop); anything else is Woodcutting → auto 16-radius box
        if (markers.size() == 1 && !chests.isEmpty()) {
            // Example: a single marker on cobblestone with lava and water beside it becomes an AFK
            // Loop; a marker on a block that is neither a column plant nor a generator block
            // starts Woodcutting.
            if (!isAfkLoopTarget(level, markers.get(0))) return startWoodcuttingJob(level, player, wand, markers, chests);
            // Doubling the single marker lets it pass the two-marker check below; the one-block
            // box it yields is what the commit recognises as AFK Loop, by its volume of 1.
            markers = List.of(markers.get(0), markers.get(0));
        }

        // ── Standard validation ──
        if (markers.size() < 2) {
            // Reached with zero markers, or with one marker and no chest.
            chatError(player, "Job not started — need ≥2 markers");
            return false;
        }
        if (chests.isEmpty()) {
            chatError(player, "Job not started — need ≥1 linked chest");
            return false;
        }

        // UP is the side hint for every standard selection; what it changes is decided inside
        // MarkerResolver.
        Direction golemSideHint = Direction.UP;
        MarkerResolver.Result resolveResult = MarkerResolver.resolveBox(markers, golemSideHint, Config.get());

        // ── Tunnel mode ──
        if (resolveResult instanceof MarkerResolver.Result.Tunnel tunnelResult) {
            // Tunnel jobs return here, before the size, volume, distance, loaded-chunk and overlap
            // checks of the Ok case.
            return startTunnelJob(level, player, wand, markers, chests, tunnelResult);
        }

        // Pattern switch over the resolver's result; Tunnel has already returned above, so default
        // only runs for a result type not listed here.
        switch (resolveResult) {
            case MarkerResolver.Result.Ok ok -> {
                BoundingBox box = ok.box();

                // Determine golem span (xSpan/ySpan/zSpan are endpoint-inclusive)
                int xSpan = box.getXSpan();
                int ySpan = box.getYSpan();
                int zSpan = box.getZSpan();
                // Per axis, a span of 1 is a flat axis worth 1, a span of 2 leaves no interior and
                // gives 0, and a span n of 3 or more gives n − 2. Example: a 5×1×7 box gives 3·1·5
                // = 15 and passes; a 2×6×6 box gives 0 and is rejected.
                long ix = Math.max(0, xSpan > 1 ? xSpan - 2 : 1);
                long iy = Math.max(0, ySpan > 1 ? ySpan - 2 : 1);
                long iz = Math.max(0, zSpan > 1 ? zSpan - 2 : 1);
                long interiorVolume = ix * iy * iz;

                // interior volume must be non-zero
                if (interiorVolume == 0) {
                    chatError(player, "Job not started — box too small (need at least 3 blocks on any non-flat axis, or use a flat selection)");
                    return false;
                }

                // total box volume ceiling
                long actualVolume = (long) box.getXSpan() * box.getYSpan() * box.getZSpan();
                int maxVolume = Config.maxBoxVolume();
                if (actualVolume > maxVolume) {
                    // %,d prints both volumes with the default locale's digit grouping, for
                    // example 1,200,000 > 1,000,000.
                    chatError(player, "Job not started — box too large (%,d > %,d blocks)".formatted(actualVolume, maxVolume));
                    return false;
                }

                // all 4 XZ corners within distance from chest
                BlockPos firstChest = chests.get(0);
                int maxDist = Config.maxBoxDistanceFromSpawn();
                // Example: chest at x=0, z=0 with maxDist 32 and a box spanning x -10 to 40 fails
                // at the two x=40 corners, since 40 > 32. Height is not part of this test.
                if (!allCornersWithinDistance(box, firstChest, maxDist)) {
                    chatError(player, "Job not started — area is more than %d blocks from the chest (move the chest closer or shrink the selection)".formatted(maxDist));
                    return false;
                }

                // chunk loading — all 8 corners must have loaded chunks
                if (!allCornersLoaded(level, box)) {
                    chatError(player, "Job not started — box is in unloaded chunks");
                    return false;
                }

                // overlap with existing jobs (bounding-box intersection + chest/double-chest aliasing)
                GolemJobManager manager = GolemJobManager.forLevel(level);
                // The first clash returns false; no job has been created yet at this point, so a
                // rejection leaves nothing behind in the manager or on the wand.
                for (GolemJob existing : manager.all()) {
                    // boxesIntersect is inclusive, so a box that only shares a single block layer
                    // with an existing job already counts as overlapping.
                    if (boxesIntersect(box, existing.getArea())) {
                        // Determine midpoint of the clashing job for the error message
                        BoundingBox ea = existing.getArea();
                        // Integer division truncates toward zero; for example minX -5 and maxX 0
                        // give -2 as the reported centre.
                        int cx = (ea.minX() + ea.maxX()) / 2;
                        int cy = (ea.minY() + ea.maxY()) / 2;
                        int cz = (ea.minZ() + ea.maxZ()) / 2;
                        chatError(player, "Job not started — overlaps existing job centred at (%d,%d,%d)".formatted(cx, cy, cz));
                        return false;
                    }
                    // Also check double-chest aliasing: the new chest B is part of an existing chest A's job
                    for (BlockPos existingChest : existing.getChestPositions()) {
                        for (BlockPos newChest : chests) {
                            // Both argument orders are tried because the partner is derived from
                            // the second position's block state; whichever of the two positions
                            // currently reads as a double-chest half can reveal the match.
                            if (isDoubleChestPairMatch(level, existingChest, newChest)
                                    || isDoubleChestPairMatch(level, newChest, existingChest)) {
                                chatError(player, "Job not started — chest at (%d,%d,%d) is already linked to an existing job"
                                        .formatted(existingChest.getX(), existingChest.getY(), existingChest.getZ()));
                                return false;
                            }
                        }
                    }
                }

                // ── Commit ──
                UUID jobUuid = UUID.randomUUID();
                // The owner is the player's profile name and the world key is the dimension
                // identifier as text; resolveLevel parses that text back whenever the wand's refs
                // are used later.
                String ownerName = player.getGameProfile().name();
                String worldKey = level.dimension().identifier().toString();

                GolemJob job = new GolemJob(
                    jobUuid,
                    ownerName,
                    box,
                    new ArrayList<>(markers),
                    new ArrayList<>(chests)
                );
                job.setStatusText("Ready — waiting for materials");

                // A single-block box becomes an AFK Loop job; anything larger is mining.
                long boxVolume = (long) box.getXSpan() * box.getYSpan() * box.getZSpan();
                // A volume of 1 comes from the doubled single marker above, or from two markers
                // placed on the same block.
                if (boxVolume == 1) {
                    job.setTaskType("afk_loop");
                } else {
                    job.setTaskType("mining");
                }

                // The job is registered before the wand is imprinted, so the id written to the
                // wand refers to a job the manager already holds.
                manager.add(job);

                WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
                // The selection is cleared after the imprint, so the wand keeps its new job
                // reference while the markers and chests used for this commit are gone.
                WandSelection.clear(wand);

                // Success chat message
                int w = box.getXSpan();
                int h = box.getYSpan();
                int d = box.getZSpan();
                // Same figure as actualVolume, recomputed here for the message.
                long vol = (long) w * h * d;

                String modeName = (boxVolume == 1) ? "AFK Loop" : "Mining";
                chat(player, ("Job started: %s (%d×%d×%d) · %,d blocks · %d chest(s)"
                                + " · add copper block + carved pumpkin + tools to chest")
                        .formatted(modeName, w, h, d, vol, chests.size()));

                // Particle burst above the first chest
                double px = firstChest.getX() + 0.5;
                double py = firstChest.getY() + 1.0;
                double pz = firstChest.getZ() + 0.5;
                // Fifteen particles spread by 1.0, 0.5 and 1.0 blocks on X, Y and Z around the
                // centre of the chest's top face, with zero speed.
                level.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    px, py, pz,
                    15,
                    1.0, 0.5, 1.0,
                    0.0
                );
                // A null player argument makes the server send the sound to every nearby player,
                // including the one who committed.
                level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

                MiningGolemMod.LOGGER.info("[MiningGolem] Job {} started by {} in {} — box {}x{}x{}",
                    jobUuid, ownerName, worldKey, w, h, d);
                // The advancement trigger takes a ServerPlayer; the instanceof guard skips it for
                // any other Player type.
                if (player instanceof ServerPlayer sp) {
                    GolemAdvancements.firstCommit(sp);
                }
                return true;
            }

            case MarkerResolver.Result.NeedMore nm -> {
                // The resolver's reason text is appended as given, so the player sees why more
                // markers are needed.
                chatError(player, "Job not started — need more markers: " + nm.reason());
                return false;
            }

            case MarkerResolver.Result.Invalid inv -> {
                chatError(player, "Job not started — markers form invalid box: " + inv.reason());
                return false;
            }

            default -> {
                // Should not reach here (Tunnel already handled above)
                chatError(player, "Job not started — unexpected resolver state");
                return false;
            }
        }
    }

    // ---------- Fishing job commit path ----------

    /** Fishing job: barrel anchor, water within the configured radius, ±4 box around the barrel. */
    private static boolean startFishingJob(ServerLevel level, Player player, ItemStack wand,
                                          List<BlockPos> chests) {
        // The barrel is the first linked container, which startJob has already found to be a
        // barrel; any further linked containers are stored on the job as well.
        BlockPos barrel = chests.get(0);

        // ── Water check: any water within the configured search radius ──
        int waterSearchRadius = Config.fishingWaterSearchRadius();
        boolean foundWater = false;
        // One mutable position is reused for every probe instead of allocating a new BlockPos per
        // offset.
        var cursor = new BlockPos.MutableBlockPos();
        outer:
        for (int dy = -waterSearchRadius; dy <= waterSearchRadius; dy++) {
            for (int dx = -waterSearchRadius; dx <= waterSearchRadius; dx++) {
                for (int dz = -waterSearchRadius; dz <= waterSearchRadius; dz++) {
                    // The same sphere the fishing worker searches for its spots.
                    if (dx * dx + dy * dy + dz * dz > waterSearchRadius * waterSearchRadius) continue;
                    cursor.set(barrel.getX() + dx, barrel.getY() + dy, barrel.getZ() + dz);
                    if (level.getFluidState(cursor).is(Fluids.WATER)) {
                        foundWater = true;
                        break outer;
                    }
                }
            }
        }
        if (!foundWater) {
            chatError(player, "Job not started — need water within " + waterSearchRadius + " blocks of the barrel");
            return false;
        }

        // ── Fixed ±4 box around the barrel, clamped to world height ──
        int r = 4; // (9-1)/2 = 4
        int minX = barrel.getX() - r;
        // X and Z are not clamped; only Y is held inside the level's height range. Example: a
        // barrel two blocks above getMinY() gets minY = getMinY() instead of four blocks lower, so
        // the box is 9×7×9.
        int minY = Math.max(level.getMinY(), barrel.getY() - r);
        int minZ = barrel.getZ() - r;
        int maxX = barrel.getX() + r;
        int maxY = Math.min(level.getMaxY(), barrel.getY() + r);
        int maxZ = barrel.getZ() + r;
        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            box,
            new ArrayList<>(),          // no markers for fishing jobs
            new ArrayList<>(chests)
        );
        job.setStatusText("Ready — waiting for fishing rod");
        job.setTaskType("fishing");

        // The fishing strategy's creation hook runs on the finished job before it is registered
        // with the manager.
        TaskRegistry.lookup("fishing").onJobCreated(job, level);

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // Success chat
        chat(player, ("Job started: Fishing · anchor (%d,%d,%d) · %d barrel(s)"
                        + " · add copper block + carved pumpkin + fishing rod to barrel")
                .formatted(barrel.getX(), barrel.getY(), barrel.getZ(), chests.size()));

        // Particle burst
        double px = barrel.getX() + 0.5;
        double py = barrel.getY() + 1.0;
        double pz = barrel.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 15, 1.0, 0.5, 1.0, 0.0);
        level.playSound(null, barrel.getX(), barrel.getY(), barrel.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Fishing job {} started by {} in {} — anchor {}",
            jobUuid, ownerName, worldKey, barrel);
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

    // ---------- Woodcutting job commit path ----------

    /** Woodcutting job: single marker + chest, auto 16-radius box. */
    private static boolean startWoodcuttingJob(ServerLevel level, Player player, ItemStack wand,
                                               List<BlockPos> markers, List<BlockPos> chests) {
        // Only the first marker is read; startJob calls this only when exactly one marker is
        // selected.
        BlockPos marker = markers.get(0);

        // ── Auto 16-radius box: marker ±16 horizontally, ±16 vertically ──
        int r = 16;
        // A 33×33 footprint, 16 blocks each side of the marker; vertically the box is clamped to
        // the world like the other radius boxes, so near the floor or roof it is shorter than 33.
        int minX = marker.getX() - r;
        int minY = Math.max(level.getMinY(), marker.getY() - r);
        int minZ = marker.getZ() - r;
        int maxX = marker.getX() + r;
        int maxY = Math.min(level.getMaxY(), marker.getY() + r);
        int maxZ = marker.getZ() + r;
        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        // The single marker is stored on the job as well as defining its box.
        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            box,
            new ArrayList<>(markers),
            new ArrayList<>(chests)
        );
        job.setStatusText("Ready — waiting for trees");
        job.setTaskType("woodcutting");

        // The woodcutting strategy's creation hook sees the job before it is added to the manager.
        TaskRegistry.lookup("woodcutting").onJobCreated(job, level);

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // Success chat
        BlockPos firstChest = chests.get(0);
        chat(player, ("Job started: Wood-cutting · anchor (%d,%d,%d) · 16-block radius · %d chest(s)"
                        + " · add copper block + carved pumpkin + axe to chest")
                .formatted(marker.getX(), marker.getY(), marker.getZ(), chests.size()));

        // Particle burst
        double px = firstChest.getX() + 0.5;
        double py = firstChest.getY() + 1.0;
        double pz = firstChest.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 15, 1.0, 0.5, 1.0, 0.0);
        level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Woodcutting job {} started by {} in {} — anchor {}",
            jobUuid, ownerName, worldKey, marker);
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

    // ---------- Farming job commit path ----------

    /** Farming job: composter or farmland anchor, fixed ±16/4/16 box. */
    private static boolean startFarmingJob(ServerLevel level, Player player, ItemStack wand,
                                           BlockPos anchor, List<BlockPos> chests) {
        // ── Build a standard radius box from the anchor.
        int rx = 16, ry = 4, rz = 16;

        int minX = anchor.getX() - rx;
        int minY = Math.max(level.getMinY(), anchor.getY() - ry);
        int minZ = anchor.getZ() - rz;
        int maxX = anchor.getX() + rx;
        int maxY = Math.min(level.getMaxY(), anchor.getY() + ry);
        int maxZ = anchor.getZ() + rz;
        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            box,
            new ArrayList<>(),          // no markers for farming jobs
            new ArrayList<>(chests)
        );
        job.setStatusText("Ready — waiting for crops");
        job.setTaskType("farming");

        // The farming strategy's creation hook runs before registration, with the anchor only
        // reflected as the box centre since no markers are stored.
        TaskRegistry.lookup("farming").onJobCreated(job, level);

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // Success chat
        BlockPos firstChest = chests.get(0);
        chat(player, ("Job started: Farming · anchor (%d,%d,%d) · %d chest(s)"
                        + " · add copper block + carved pumpkin + hoe to chest")
                .formatted(anchor.getX(), anchor.getY(), anchor.getZ(), chests.size()));

        // Particle burst
        double px = firstChest.getX() + 0.5;
        double py = firstChest.getY() + 1.0;
        double pz = firstChest.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 15, 1.0, 0.5, 1.0, 0.0);
        level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Farming job {} started by {} in {} — anchor {}",
            jobUuid, ownerName, worldKey, anchor);
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

    // ---------- Trade Roller job commit path ----------

    /** Trade Roller job: all selected lecterns as markers + chest, fixed ±16/4/16 box. */
    private static boolean startTradeRollerJob(ServerLevel level, Player player, ItemStack wand,
                                              List<BlockPos> lecterns, List<BlockPos> chests) {
        // The box below needs a first element, so an empty list is refused before anything is
        // built.
        if (lecterns.isEmpty()) {
            chatError(player, "Job not started — need ≥1 lectern");
            return false;
        }

        // ── Fixed ±16/4/16 box centered on the first lectern ──
        BlockPos firstLectern = lecterns.get(0);
        int rx = 16, ry = 4, rz = 16;
        int minX = firstLectern.getX() - rx;
        int minY = Math.max(level.getMinY(), firstLectern.getY() - ry);
        int minZ = firstLectern.getZ() - rz;
        int maxX = firstLectern.getX() + rx;
        int maxY = Math.min(level.getMaxY(), firstLectern.getY() + ry);
        int maxZ = firstLectern.getZ() + rz;
        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            box,
            new ArrayList<>(lecterns),    // all lecterns become markers
            new ArrayList<>(chests)
        );
        job.setStatusText("Ready — looking for villagers");
        job.setTaskType("traderoller");

        TaskRegistry.lookup("traderoller").onJobCreated(job, level);

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // ── Auto-drop Wishlist hint book if the chests hold no wishlist paper yet ──
        List<Container> resolvedChests = ChestRouter.resolveChests(level, job);
        // The book is only added when no chest holds wishlist paper, so a chest already stocked
        // with wishlist paper gets no extra book.
        if (!TradeManifest.hasAnyWishlistPaper(resolvedChests)) {
            ItemStack hintBook = buildWishlistHintBook();
            // ChestRouter.deposit chooses which of the resolved containers receives the book.
            ChestRouter.deposit(List.of(hintBook), resolvedChests);
            MiningGolemMod.LOGGER.info("[MiningGolem] Dropped Wishlist Format hint book into chest for job {}", jobUuid);
        }

        // Success chat
        BlockPos firstChest = chests.get(0);
        chat(player, ("Job started: Trade Roller · %d lectern(s) · %d chest(s)"
                        + " · add copper block + carved pumpkin + emeralds + axe to chest")
                .formatted(lecterns.size(), chests.size()));

        // Particle burst
        double px = firstChest.getX() + 0.5;
        double py = firstChest.getY() + 1.0;
        double pz = firstChest.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 15, 1.0, 0.5, 1.0, 0.0);
        level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Trade-roller job {} started by {} in {} — {} lectern(s)",
            jobUuid, ownerName, worldKey, lecterns.size());
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

// ---------- Lava Farm job commit path ----------

    /** Lava Farm job: cauldron markers + chest, box centered on first cauldron. */
    private static boolean startLavaFarmJob(ServerLevel level, Player player, ItemStack wand,
                                            List<BlockPos> cauldrons, List<BlockPos> chests) {
        // Both guards refuse before any box is built, since the box is centred on the first
        // cauldron and the feedback on the first chest.
        if (cauldrons.isEmpty()) {
            chatError(player, "Job not started — need ≥1 cauldron marker");
            return false;
        }
        if (chests.isEmpty()) {
            chatError(player, "Job not started — need ≥1 linked chest");
            return false;
        }

        // ── ±4 box centered on first cauldron, clamped to world height ──
        BlockPos firstCauldron = cauldrons.get(0);
        int r = 4;
        int minX = firstCauldron.getX() - r;
        int minY = Math.max(level.getMinY(), firstCauldron.getY() - r);
        int minZ = firstCauldron.getZ() - r;
        int maxX = firstCauldron.getX() + r;
        int maxY = Math.min(level.getMaxY(), firstCauldron.getY() + r);
        int maxZ = firstCauldron.getZ() + r;
        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            box,
            new ArrayList<>(cauldrons),
            new ArrayList<>(chests)
        );
        // The status text names the items the golem needs in the chest before it can work.
        job.setStatusText("Ready — add empty bucket + copper block + carved pumpkin to chest");
        job.setTaskType("lavafarm");

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // Success chat
        BlockPos firstChest = chests.get(0);
        chat(player, ("Job started: Lava Farm · %d cauldron(s) · %d chest(s)"
                        + " · add copper block + carved pumpkin + empty bucket(s) to chest")
                .formatted(cauldrons.size(), chests.size()));

        // Particle burst
        double px = firstChest.getX() + 0.5;
        double py = firstChest.getY() + 1.0;
        double pz = firstChest.getZ() + 0.5;
        // Twelve lava particles and the bucket-fill sound take the place of the green burst and
        // orb sound the other modes use.
        level.sendParticles(ParticleTypes.LAVA, px, py, pz, 12, 0.5, 0.3, 0.5, 0.05);
        level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(),
            SoundEvents.BUCKET_FILL_LAVA, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Lava Farm job {} started by {} in {} — {} cauldron(s), {} chest(s)",
            jobUuid, ownerName, worldKey, cauldrons.size(), chests.size());
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

    /** All markers are cauldrons → Lava Farm mode auto-detect. */
    public static boolean allMarkersAreCauldrons(ServerLevel level, List<BlockPos> markers) {
        // An empty list returns false so a chest-only selection is never read as a Lava Farm; the
        // first non-cauldron marker also returns false.
        if (markers.isEmpty()) return false;
        for (BlockPos pos : markers) {
            if (!LavaFarmStrategy.isCauldronBlock(level, pos)) return false;
        }
        return true;
    }

    // ---------- Sell job commit path ----------

    /** Sell job: workstation markers + chest, box centered on the first chest. */
    public static boolean startSellJob(ServerLevel level, Player player, ItemStack wand,
                                       List<BlockPos> workstations, List<BlockPos> chests) {
        // Both guards matter because this method is public and can be reached with lists not
        // checked by startJob.
        if (workstations.isEmpty()) {
            chatError(player, "Job not started — need ≥1 workstation anchor");
            return false;
        }
        if (chests.isEmpty()) {
            chatError(player, "Job not started — need ≥1 linked chest");
            return false;
        }

        // ── Spatial constraint: every workstation must fall within the configured villager
        // search radius (Chebyshev) of at least one linked chest.
        int radius = Config.sellingVillagerSearchRadius();
        // Every out-of-range workstation is collected, but only the first one is named in the
        // error.
        List<BlockPos> rejected = new ArrayList<>();
        for (BlockPos ws : workstations) {
            boolean inRange = false;
            for (BlockPos chest : chests) {
                int cheb = Math.max(Math.max(
                    Math.abs(ws.getX() - chest.getX()),
                    Math.abs(ws.getZ() - chest.getZ())),
                    Math.abs(ws.getY() - chest.getY()));
                if (cheb <= radius) { inRange = true; break; }
            }
            if (!inRange) rejected.add(ws);
        }
        if (!rejected.isEmpty()) {
            BlockPos bad = rejected.get(0);
            chatError(player, "Job not started — workstation at (%d,%d,%d) is more than %d blocks from every linked chest"
                .formatted(bad.getX(), bad.getY(), bad.getZ(), radius));
            return false;
        }

        // ── Default box centered on FIRST CHEST ──
        BlockPos firstChest = chests.get(0);
        // The villager search radius also sets the box's X and Z reach, while Y is a fixed 4 each
        // way with clamping; a radius of 8 gives a 17×9×17 box.
        int minX = firstChest.getX() - radius;
        int minY = Math.max(level.getMinY(), firstChest.getY() - 4);
        int minZ = firstChest.getZ() - radius;
        int maxX = firstChest.getX() + radius;
        int maxY = Math.min(level.getMaxY(), firstChest.getY() + 4);
        int maxZ = firstChest.getZ() + radius;
        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        // The workstations are stored as the job's markers.
        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            box,
            new ArrayList<>(workstations),
            new ArrayList<>(chests)
        );
        job.setStatusText("Ready — add items to sell + copper block + carved pumpkin");
        job.setTaskType("sell");

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // Success chat
        chat(player, ("Job started: Sell · %d workstation(s) · %d chest(s)"
                        + " · add copper block + carved pumpkin + items to sell")
                .formatted(workstations.size(), chests.size()));

        // Particle burst
        double px = firstChest.getX() + 0.5;
        double py = firstChest.getY() + 1.0;
        double pz = firstChest.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 15, 1.0, 0.5, 1.0, 0.0);
        level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Sell job {} started by {} in {} — {} workstation(s), {} chest(s)",
            jobUuid, ownerName, worldKey, workstations.size(), chests.size());
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

    // ---------- Programmable job commit path ----------

    /** Programmable job: lectern anchor + chest with program book, box 16r x 4r y 16r. */
    private static boolean startProgrammableJob(ServerLevel level, Player player, ItemStack wand,
                                               BlockPos anchor, List<BlockPos> chests) {
        // ── Build a standard radius box from the anchor.
        int rx = 16, ry = 4, rz = 16;

        // Same 33×9×33 shape as Farming and Trade Roller, centred on the lectern anchor.
        int minX = anchor.getX() - rx;
        int minY = Math.max(level.getMinY(), anchor.getY() - ry);
        int minZ = anchor.getZ() - rz;
        int maxX = anchor.getX() + rx;
        int maxY = Math.min(level.getMaxY(), anchor.getY() + ry);
        int maxZ = anchor.getZ() + rz;
        BoundingBox box = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        // The job is created with no markers; the lectern enters it only as the centre of its box.
        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            box,
            new ArrayList<>(),
            new ArrayList<>(chests)
        );
        job.setStatusText("Ready — loading program from chest");
        job.setTaskType("programmable");

        // The programmable strategy's creation hook runs before registration.
        TaskRegistry.lookup("programmable").onJobCreated(job, level);

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // Success chat
        BlockPos firstChest = chests.get(0);
        chat(player, ("Job started: Programmable · lectern (%d,%d,%d) · %d chest(s)"
                        + " · place 'Program' book + copper block + carved pumpkin in chest")
                .formatted(anchor.getX(), anchor.getY(), anchor.getZ(), chests.size()));

        // Particle burst
        double px = firstChest.getX() + 0.5;
        double py = firstChest.getY() + 1.0;
        double pz = firstChest.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 15, 1.0, 0.5, 1.0, 0.0);
        level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Programmable job {} started by {} in {} — anchor {}",
            jobUuid, ownerName, worldKey, anchor);
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

// ---------- Tunnel job commit path ----------

    /** Tunnel job: origin, direction and heading come from the marker resolver. */
    private static boolean startTunnelJob(ServerLevel level, Player player, ItemStack wand,
                                          List<BlockPos> markers, List<BlockPos> chests,
                                          MarkerResolver.Result.Tunnel tunnelResult) {
        if (chests.isEmpty()) {
            chatError(player, "Job not started — need ≥1 linked chest");
            return false;
        }

        // ── Single-block placeholder box at the tunnel origin ──
        BlockPos origin = tunnelResult.origin();
        BoundingBox stubBox = new BoundingBox(
            origin.getX(), origin.getY(), origin.getZ(),
            origin.getX(), origin.getY(), origin.getZ());

        // ── Commit ──
        UUID  jobUuid   = UUID.randomUUID();
        String ownerName = player.getGameProfile().name();
        String worldKey  = level.dimension().identifier().toString();

        GolemJob job = new GolemJob(
            jobUuid,
            ownerName,
            stubBox,
            new ArrayList<>(markers),
            new ArrayList<>(chests)
        );
        job.setStatusText("Ready — waiting for materials");
        job.setTaskType("tunnel");
        // Origin, direction and heading are copied from the resolver result onto the job before
        // the creation hook runs, so the hook can read them.
        job.setTunnelOrigin(tunnelResult.origin());
        job.setTunnelDirection(tunnelResult.direction());
        job.setTunnelHeading(tunnelResult.heading());

        TaskRegistry.lookup("tunnel").onJobCreated(job, level);

        GolemJobManager.forLevel(level).add(job);

        WandImprint.imprint(wand, jobUuid, worldKey, ownerName);
        WandSelection.clear(wand);

        // Success chat
        String axisName = switch (tunnelResult.direction()) {
            case EAST -> "X"; case SOUTH -> "Z"; case UP -> "Y";
            default -> tunnelResult.direction().getName();
        };
        // Width and height in the message come from the config defaults, not from the markers.
        int w = Config.tunnelDefaultWidth();
        int h = Config.tunnelDefaultHeight();

        BlockPos firstChest = chests.get(0);
        chat(player, ("Job started: Tunnel (%d wide × %d tall, %s-axis) · %d chest(s)"
                        + " · add pickaxe + shovel + torches + copper block + carved pumpkin")
                .formatted(w, h, axisName, chests.size()));

        // Particle burst above chest
        double px = firstChest.getX() + 0.5;
        double py = firstChest.getY() + 1.0;
        double pz = firstChest.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, px, py, pz, 15, 1.0, 0.5, 1.0, 0.0);
        level.playSound(null, firstChest.getX(), firstChest.getY(), firstChest.getZ(),
            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 1.0F, 1.0F);

        MiningGolemMod.LOGGER.info("[MiningGolem] Tunnel job {} started by {} in {} — origin {} axis {} heading {}",
            jobUuid, ownerName, worldKey, origin, axisName, tunnelResult.heading());
        if (player instanceof ServerPlayer sp) {
            GolemAdvancements.firstCommit(sp);
        }
        return true;
    }

    /**
     * Decommission: cancels the wand's job that owns the clicked chest and removes its ref
     * from the wand. If no job owns the chest, the wand is reset.
     */
    public static void decommission(ServerLevel level, Player player, ItemStack wand, BlockPos chestPos) {
        // With no refs at all, the wand's imprint and selection are both wiped and no job is
        // touched.
        List<JobRef> refs = WandImprint.getJobRefs(wand);
        if (refs.isEmpty()) {
            WandImprint.clear(wand);
            WandSelection.clear(wand);
            chat(player, "Wand reset (no imprint found)");
            return;
        }

        // Find a ref whose job contains the clicked chest (or its double-chest partner).
        JobRef targetRef = null;
        GolemJob targetJob = null;
        ServerLevel targetLevel = null;
        // Refs whose world key doesn't resolve or whose job is gone are skipped; the first ref
        // whose job links the clicked chest, directly or through its double-chest partner, wins.
        for (JobRef ref : refs) {
            ServerLevel candidateLevel = resolveLevel(level, ref.worldKey());
            if (candidateLevel == null) continue;
            GolemJob job = GolemJobManager.forLevel(candidateLevel).get(ref.jobUuid());
            if (job == null) continue;
            for (BlockPos jobChest : job.getChestPositions()) {
                if (isDoubleChestPairMatch(candidateLevel, chestPos, jobChest)
                        || isDoubleChestPairMatch(candidateLevel, jobChest, chestPos)) {
                    targetRef = ref;
                    targetJob = job;
                    targetLevel = candidateLevel;
                    break;
                }
            }
            // Stops the outer loop once the inner loop has found a match.
            if (targetRef != null) break;
        }

        // When no ref matches, the whole imprint is cleared, not just one ref, even if other refs
        // still point at live jobs.
        if (targetRef == null || targetJob == null || targetLevel == null) {
            WandImprint.clear(wand);
            WandSelection.clear(wand);
            chat(player, "Previous job lost — wand reset");
            return;
        }
        // The job is completed on its own level, which can differ from the level the player
        // clicked in.
        MiningTicker.completeJob(targetLevel, targetJob);
        // The ref is removed after the job is completed; isImprinted then tells whether any other
        // refs remain on the wand.
        WandImprint.removeJob(wand, targetRef.jobUuid());
        if (!WandImprint.isImprinted(wand)) {
            WandSelection.clear(wand);
            chat(player, "Decommissioned. Job cleared. Wand is now free.");
        } else {
            // The count is read after the removal, so it excludes the job just decommissioned.
            int remaining = WandImprint.getJobRefs(wand).size();
            chat(player, "Decommissioned. Job cleared. Wand still holds " + remaining + " other job(s).");
        }
        MiningGolemMod.LOGGER.info("[MiningGolem] Job {} decommissioned by {} (wand has {} ref(s) remaining)",
            targetRef.jobUuid(), player.getGameProfile().name(), WandImprint.getJobRefs(wand).size());
    }

    /**
     * Looks up which job-ref on the wand owns a given chest.
     * Returns {@code null} if no ref owns {@code clickedPos}.
     */
    @Nullable
    public static JobRef findJobForChest(ServerLevel level, ItemStack wand, BlockPos clickedPos) {
        // Same search as decommission with a single argument order: the partner is derived from
        // the job's stored chest, so clicking either half of a stored double chest matches.
        for (JobRef ref : WandImprint.getJobRefs(wand)) {
            ServerLevel target = resolveLevel(level, ref.worldKey());
            if (target == null) continue;
            GolemJob job = GolemJobManager.forLevel(target).get(ref.jobUuid());
            if (job == null) continue;
            for (BlockPos cp : job.getChestPositions()) {
                if (isDoubleChestPairMatch(target, clickedPos, cp)) return ref;
            }
        }
        return null;
    }

    /**
     * True if the ref's job still exists and is a trade-roller job. Returns {@code false}
     * when the ref's world key does not resolve to a loaded level.
     */
    public static boolean isTradeRollerJob(ServerLevel level, JobRef ref) {
        // Returns false as well when the job id is no longer in that level's manager.
        ServerLevel target = resolveLevel(level, ref.worldKey());
        if (target == null) return false;
        GolemJob j = GolemJobManager.forLevel(target).get(ref.jobUuid());
        // The constant comes first so a null task type yields false instead of throwing.
        return j != null && "traderoller".equals(j.getTaskType());
    }

    // ---------- shared helpers ----------

    /** True if every position in markers is a workstation block. */
    public static boolean allMarkersAreWorkstations(ServerLevel level, List<BlockPos> markers) {
        // An empty list returns false; otherwise the first marker that isWorkstationBlock rejects
        // ends the loop.
        if (markers.isEmpty()) return false;
        for (BlockPos pos : markers) {
            if (!SellStrategy.isWorkstationBlock(level, pos)) return false;
        }
        return true;
    }

    /** True if every position in markers is a minecraft:lectern → Trade Roller mode auto-detect. */
    public static boolean allMarkersAreLecterns(ServerLevel level, List<BlockPos> markers) {
        // An empty list returns false, so a chest-only selection is never taken for a Trade
        // Roller.
        if (markers.isEmpty()) return false;
        for (BlockPos pos : markers) {
            if (!level.getBlockState(pos).is(Blocks.LECTERN)) return false;
        }
        return true;
    }

    /** True if markers contain at least one farmable block → Farming mode auto-detect. */
    public static boolean containsFarmableBlock(ServerLevel level, List<BlockPos> markers) {
        // An empty list returns false; the first farmable block found ends the scan, so one wheat
        // marker among stone markers is enough.
        for (BlockPos p : markers) {
            var s = level.getBlockState(p);
            if (s.is(Blocks.FARMLAND) || s.is(Blocks.WHEAT) || s.is(Blocks.CARROTS)
                    || s.is(Blocks.POTATOES) || s.is(Blocks.BEETROOTS)
                    || s.is(Blocks.MELON_STEM) || s.is(Blocks.PUMPKIN_STEM)
                    || s.is(Blocks.SWEET_BERRY_BUSH)) return true;
        }
        return false;
    }

    /** True if the block is a column plant, or the cobblestone or stone of a generator (lava and water beside it). */
    private static boolean isAfkLoopTarget(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // A column plant qualifies without any fluid check.
        if (AfkLoopStrategy.isColumnPlant(s)) return true;
        boolean lava = false, water = false;
        // All six neighbours are read and the flags only ever become true, so lava and water may
        // be on any two sides. Example: cobblestone with lava to the east and flowing water above
        // returns true; with only lava beside it, false.
        for (Direction d : Direction.values()) {
            var f = level.getFluidState(pos.relative(d));
            lava |= f.is(Fluids.LAVA) || f.is(Fluids.FLOWING_LAVA);
            water |= f.is(Fluids.WATER) || f.is(Fluids.FLOWING_WATER);
        }
        return (s.is(Blocks.COBBLESTONE) || s.is(Blocks.STONE)) && lava && water;
    }

    /** True if the clicked block is a selected marker, linked chest or task anchor. */
    public static boolean isSelectedComponent(ServerLevel level, ItemStack wand, BlockPos clickedPos) {
        // Markers and the anchor match only by exact position, while chests also match through the
        // other half of a double chest.
        for (BlockPos m : WandSelection.getMarkers(wand)) {
            if (m.equals(clickedPos)) return true;
        }
        if (isLinkedChestForCommit(level, wand, clickedPos)) return true;
        BlockPos anchor = WandSelection.getTaskAnchor(wand);
        if (anchor != null && anchor.equals(clickedPos)) return true;
        return false;
    }

    /**
     * Checks the chests of the current, uncommitted selection, not the chests of jobs already
     * imprinted on the wand.
     */
    public static boolean isLinkedChestForCommit(ServerLevel level, ItemStack wand, BlockPos clickedPos) {
        for (BlockPos chestPos : WandSelection.getChests(wand)) {
            if (isDoubleChestPairMatch(level, clickedPos, chestPos)) return true;
        }
        return false;
    }

    /**
     * For decommission. A chest is "linked" if ANY of the wand's
     * job-refs owns it — not just the most recent imprint.
     */
    public static boolean isLinkedChestForDecommission(ServerLevel level, ItemStack wand, BlockPos clickedPos) {
        // Unlike isLinkedChestForCommit, this reads the chests of committed jobs through every
        // ref, skipping refs whose level or job can't be found.
        List<JobRef> refs = WandImprint.getJobRefs(wand);
        for (JobRef ref : refs) {
            ServerLevel targetLevel = resolveLevel(level, ref.worldKey());
            if (targetLevel == null) continue;
            GolemJob job = GolemJobManager.forLevel(targetLevel).get(ref.jobUuid());
            if (job == null) continue;
            for (BlockPos chestPos : job.getChestPositions()) {
                if (isDoubleChestPairMatch(targetLevel, clickedPos, chestPos)) return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the dimension key from the text saved at imprint time and asks the server for that
     * level; returns null both when the dimension isn't loaded and when the text won't parse.
     */
    public static ServerLevel resolveLevel(ServerLevel anyLevel, String worldKey) {
        try {
            ResourceKey<Level> dimKey =
                ResourceKey.create(
                    Registries.DIMENSION,
                    Identifier.parse(worldKey));
            return anyLevel.getServer().getLevel(dimKey);
        } catch (Exception e) {
            // Malformed identifier — treat as lost
            return null;
        }
    }

    /**
     * True if clicked and linked are the same chest OR paired halves
     * of a double chest.
     */
    private static boolean isDoubleChestPairMatch(ServerLevel level, BlockPos clicked, BlockPos linked) {
        // An exact match is tested first, which also covers single chests and non-chest containers
        // such as barrels.
        if (clicked.equals(linked)) return true;
        BlockState state = level.getBlockState(linked);
        // Only linked's block state is read; if linked no longer holds a chest, only an exact
        // match can succeed.
        if (!(state.getBlock() instanceof ChestBlock)) return false;
        var blockType = ChestBlock.getBlockType(state);
        if (blockType == DoubleBlockCombiner.BlockType.SINGLE) return false;
        // The connected direction points from this half toward its partner, so one relative step
        // gives the partner's position; a half at (0, 64, 0) connected toward EAST has its partner
        // at (1, 64, 0).
        Direction connectedDir = ChestBlock.getConnectedDirection(state);
        BlockPos partnerPos = linked.relative(connectedDir);
        return clicked.equals(partnerPos);
    }

    /**
     * Builds a minimal Wishlist Format hint book for trade-roller chests.
     *
     * <p>Covers: format syntax, no-level/no-budget defaults, color legend, and a directive
     * to read-and-discard once understood. Pure server-side — no client screen forced open.
     */
    private static ItemStack buildWishlistHintBook() {
        // The text is laid out with explicit line breaks; each page becomes a single literal
        // Component below.
        String page1 = "Wishlist Format\n\n"
            + "Rename paper with an anvil:\n"
            + "  <enchant>[level] [price]\n\n"
            + "level = exact min level\n"
            + "  (omit = any level)\n"
            + "price = max emeralds\n"
            + "  (omit = 64 max)";

        String page2 = "Examples:\n"
            + "  mending\n"
            + "  mending 64\n"
            + "  unbreaking1 5\n"
            + "  protection4-32\n\n"
            + "White = pending\n"
            + "Red = invalid\n"
            + "Green = fulfilled\n\n"
            + "Read and discard\n"
            + "when done.";

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Title and pages are wrapped with Filterable.passThrough, giving the same text for
        // filtered and unfiltered readers; generation 0 marks the book as an original.
        WrittenBookContent content =
            new WrittenBookContent(
                Filterable.passThrough("Wishlist Format"),
                "Mining Golem",
                0,
                List.of(
                    Filterable.passThrough(Component.literal(page1)),
                    Filterable.passThrough(Component.literal(page2))
                ),
                true  // resolved — readable
            );
        // Setting the component directly yields a signed, readable book as an item stack without
        // opening any book screen.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        return book;
    }

    /**
     * Builds the "Golem Handbook" written book — explains how to use the mod.
     */
    public static ItemStack buildGolemHandbook() {
        String page1 = "Golem Handbook\n\n"
            + "Right-click blocks\n"
            + "with the wand to\n"
            + "select anchors.\n\n"
            + "Shift-right-click\n"
            + "any anchor to start.\n\n"
            + "Shift-right-click\n"
            + "air to clear.";

        // Page text is shown to players only; detection in chestsContainHandbook relies on the
        // title alone.
        String page2 = "Modes (auto-detected)\n\n"
            + "Mining: 2+ markers\n"
            + "  + chest (AABB)\n\n"
            + "Tunnel: 2 collinear\n"
            + "  markers, torches\n"
            + "  dictate length\n\n"
            + "Lava Farm: cauldrons\n"
            + "  + chest + buckets";

        String page3 = "More modes\n\n"
            + "Fishing: barrel +\n"
            + "  rod + water nearby\n\n"
            + "Farming: farmland\n"
            + "  or composter +\n"
            + "  hoe + chest\n\n"
            + "Trade Roller:\n"
            + "  lectern + chest +\n"
            + "  renamed papers";

        String page4 = "Sell Mode\n\n"
            + "Select one or more\n"
            + "villager\n"
            + "workstations +\n"
            + "chest. Workstations\n"
            + "filter what sells.\n\n"
            + "Mix composter or\n"
            + "lectern with other\n"
            + "workstations to\n"
            + "include farmers /\n"
            + "librarians.";

        String page5 = "Chest requirements\n\n"
            + "Always:\n"
            + "  1 copper block\n"
            + "  1 carved pumpkin\n"
            + "  1 tool per golem\n\n"
            + "Optional:\n"
            + "  torches, bonemeal\n"
            + "  bundle or shulker\n"
            + "  (carry upgrades)";

        String page6 = "Errors on the\n"
            + "dashboard above\n"
            + "the chest:\n\n"
            + "Healthy = hidden\n"
            + "Error = red line\n"
            + "Paused = yellow\n\n"
            + "Crouch + look at\n"
            + "a golem 2s for\n"
            + "full error detail\n"
            + "in chat.";

        String page7 = "Hoppers = redstone\n\n"
            + "Right-click a hopper\n"
            + "to link it as a\n"
            + "deposit target.\n"
            + "Hoppers receive\n"
            + "items before any\n"
            + "chest, so you can\n"
            + "feed sorters and\n"
            + "automation.\n\n"
            + "Read and discard.";

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // The title must stay exactly Golem Handbook, since chestsContainHandbook finds the book
        // by that raw title.
        WrittenBookContent content =
            new WrittenBookContent(
                Filterable.passThrough("Golem Handbook"),
                "Mining Golem",
                0,
                List.of(
                    Filterable.passThrough(Component.literal(page1)),
                    Filterable.passThrough(Component.literal(page2)),
                    Filterable.passThrough(Component.literal(page3)),
                    Filterable.passThrough(Component.literal(page4)),
                    Filterable.passThrough(Component.literal(page5)),
                    Filterable.passThrough(Component.literal(page6)),
                    Filterable.passThrough(Component.literal(page7))
                ),
                true  // resolved — readable
            );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        return book;
    }

    /**
     * Returns true if any chest in the list contains a written book titled "Golem Handbook".
     */
    public static boolean chestsContainHandbook(List<Container> chests) {
        // Every slot of every container is scanned; an empty list returns false.
        for (var chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || !stack.is(Items.WRITTEN_BOOK)) continue;
                var content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (content == null) continue;
                // raw() is the unfiltered title, so any written book with this exact title counts,
                // including one a player signed by hand.
                String title = content.title().raw();
                if ("Golem Handbook".equals(title)) return true;
            }
        }
        return false;
    }

    private static void chat(Player player, String text) {
        // Plain, unstyled system message for success and status text.
        player.sendSystemMessage(Component.literal(text));
    }

    private static void chatError(Player player, String text) {
        // Same as chat, but styled red for the refusal messages.
        player.sendSystemMessage(Component.literal(text).withStyle(ChatFormatting.RED));
    }

    // ---------- Box sanity helpers ----------

    private static boolean allCornersWithinDistance(BoundingBox box, BlockPos origin, int maxDist) {
        // Chebyshev distance on X and Z only, over the four top-view corners; the furthest point
        // of a rectangle is always one of its corners, so checking corners covers the whole
        // footprint.
        int[] xs = {box.minX(), box.maxX()};
        int[] zs = {box.minZ(), box.maxZ()};
        for (int x : xs) {
            for (int z : zs) {
                int cheb = Math.max(Math.abs(x - origin.getX()), Math.abs(z - origin.getZ()));
                if (cheb > maxDist) return false;
            }
        }
        return true;
    }

    private static boolean allCornersLoaded(ServerLevel level, BoundingBox box) {
        // All eight min and max combinations across the three axes.
        int[] xs = {box.minX(), box.maxX()};
        int[] ys = {box.minY(), box.maxY()};
        int[] zs = {box.minZ(), box.maxZ()};
        for (int x : xs) {
            for (int y : ys) {
                for (int z : zs) {
                    if (!level.hasChunkAt(new BlockPos(x, y, z))) return false;
                }
            }
        }
        return true;
    }

    private static boolean boxesIntersect(BoundingBox a, BoundingBox b) {
        // Inclusive on both ends of each axis, matching BoundingBox's inclusive max coordinates.
        // Example: a.maxX 10 with b.minX 10 intersect, a.maxX 10 with b.minX 11 do not, provided Y
        // and Z overlap too.
        return a.minX() <= b.maxX() && a.maxX() >= b.minX()
            && a.minY() <= b.maxY() && a.maxY() >= b.minY()
            && a.minZ() <= b.maxZ() && a.maxZ() >= b.minZ();
    }
}
