/*
 * Drives golem workers that dig a straight tunnel between the job's first two markers, one block
 * at a time. perTick runs a fixed chain of gates: pause, loaded chunk, tunnel state, carry
 * cooldown, break cooldown, oxidation, tools and light. It then maps the job's shared cursor index
 * to a block, builds up this worker's break progress over ticks, and on the final tick checks
 * sealing and deposit space before breaking the block, routing drops and advancing the cursor.
 * Carry counts and carry-cooldown deadlines live in static maps keyed by worker UUID, which
 * onJobCompleted clears. Job state changes are followed by marking the level's job manager dirty.
 */
package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.area.MarkerResolver;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.CursorQueue;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.lighting.TorchPlanner;
import com.zalneto.mininggolem.mining.BreakMechanics;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MendingHelper;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.mining.OxidationMaintenance;
import com.zalneto.mininggolem.mining.SkipPredicate;
import com.zalneto.mininggolem.mining.ToolCategory;
import com.zalneto.mininggolem.mining.ToolRouter;
import com.zalneto.mininggolem.sealing.SealHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class TunnelStrategy implements TaskStrategy {
    public static final String ID = "tunnel";

    // Carry tracking: how many drop stacks this worker has deposited since its last
    // carry trip. Each worker carries independently.
    private static final Map<UUID, Integer> WORKER_CARRY = new HashMap<>();
    // Tick at which the carry-trip cooldown expires (absent = no cooldown active).
    private static final Map<UUID, Long> WORKER_CARRY_RESUME_TICK = new HashMap<>();

    @Override public String taskTypeId() { return ID; }

    @Override public String displayLabel(GolemJob job) { return "Tunnel"; }

    /**
     * Reports 0 while paused and 1 when no chest resolves; otherwise 1 only if the resolved chests
     * hold at least one torch.
     */
    @Override
    public int pendingActions(GolemJob job, ServerLevel level) {
        if (job.isPaused()) return 0;
        List<Container> chests = ChestRouter.resolveChests(level, job);
        if (chests.isEmpty()) return 1;
        int torches = ChestRouter.countItem(chests, Items.TORCH);
        return torches > 0 ? 1 : 0;
    }

    @Override public void onJobCreated(GolemJob job, ServerLevel level) { initTunnelState(job); }

    @Override
    public void onJobCompleted(GolemJob job, ServerLevel level) {
        // Only the workers still listed on the job are cleared; entries for UUIDs no longer on it
        // stay in both maps.
        for (UUID uuid : job.getWorkerUuids()) {
            WORKER_CARRY.remove(uuid);
            WORKER_CARRY_RESUME_TICK.remove(uuid);
        }
    }

    @Override
    public void perTick(Entity worker, UUID workerUuid, GolemJob job, ServerLevel level, List<Container> chests, CursorQueue queue) {
        if (job.isPaused()) {
            job.setStatusText("⏸ PAUSED — shift-right-click the linked chest to resume");
            return;
        }
        // Nothing runs while the worker's own chunk is unloaded, so cooldown deadlines keep
        // counting down in game time.
        if (!level.hasChunkAt(worker.blockPosition())) return;

        // State is resolved lazily in case the markers were not complete at creation; a second
        // null means resolution still failed, so the worker stops here every tick.
        if (job.getTunnelDirection() == null) initTunnelState(job);
        if (job.getTunnelDirection() == null) {
            job.setStatusText("Tunnel: invalid marker config");
            return;
        }

        // ── Carry cooldown ────────────────────────────────────────────────────────
        Long resumeAt = WORKER_CARRY_RESUME_TICK.get(workerUuid);
        if (resumeAt != null) {
            if (level.getGameTime() < resumeAt) {
                long remaining = resumeAt - level.getGameTime();
                // The deadline is set on the break tick as now plus the cooldown, so the next call
                // sees cooldown minus 1. Example: with a 40-tick cooldown, the walk to the chest
                // starts at remaining 39, the walk back starts at 20, and the thought switches
                // from "To chest" to "Back to work" once remaining drops to 20.
                boolean firstTick = remaining == Config.tunnelCarryCooldownTicks() - 1;
                // Midpoint: the return trip starts at the halfway mark.
                long midpoint = Config.tunnelCarryCooldownTicks() / 2;
                // Only an AI-enabled Mob is sent walking; any other worker waits out the same
                // cooldown in place.
                if (worker instanceof Mob m && !m.isNoAi()) {
                    if (firstTick && !job.getChestPositions().isEmpty()) {
                        // First tick of cooldown: walk to depot.
                        BlockPos chestPos = job.getChestPositions().get(0);
                        m.getNavigation().moveTo(chestPos.getX() + 0.5, chestPos.getY(), chestPos.getZ() + 0.5, 0.55);
                    } else if (remaining == midpoint && !job.getMarkerPositions().isEmpty()) {
                        // Midpoint: walk back to the spawn/marker position.
                        BlockPos spawnPos = job.getMarkerPositions().get(0);
                        m.getNavigation().moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, 0.55);
                    }
                    job.setStatusText("Walking back…");
                    MiningTicker.LAST_THOUGHT.put(workerUuid, remaining > midpoint ? "To chest" : "Back to work");
                } else {
                    job.setStatusText("Deposit cooldown…");
                    MiningTicker.LAST_THOUGHT.put(workerUuid, "Heading back to deposit");
                }
                return;
            }
            // Cooldown expired: resume and reset carry counter.
            WORKER_CARRY_RESUME_TICK.remove(workerUuid);
            WORKER_CARRY.put(workerUuid, 0);
        }

        // Break cooldown check.
        Long readyAt = MiningTicker.NEXT_BREAK_TICK.get(workerUuid);
        // The deadline is written after every break, so this spaces consecutive breaks by the
        // configured minimum cooldown.
        if (readyAt != null) {
            if (level.getGameTime() < readyAt) return;
            MiningTicker.NEXT_BREAK_TICK.remove(workerUuid);
        }

        // Oxidation speed multiplier.
        WeatheringCopper.WeatherState oxStage = OxidationMaintenance.readStage(worker);
        float speedMul = (float) Config.baseSpeedMultiplier() * OxidationMaintenance.speedMultiplier(oxStage);
        // Wax overrides the oxidation penalty and restores the plain base multiplier.
        if (OxidationMaintenance.isWaxed(worker)) speedMul = (float) Config.baseSpeedMultiplier();
        // A zero multiplier makes the worker a statue: it only resumes if a scrape succeeds, and
        // then the stage and multiplier are read again.
        if (speedMul == 0f) {
            if (!OxidationMaintenance.tryScrape(level, job, worker, chests)) {
                job.setStatusText("Statue — no axe in chest");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Getting rusty...");
                return;
            }
            oxStage = OxidationMaintenance.readStage(worker);
            speedMul = (float) Config.baseSpeedMultiplier() * OxidationMaintenance.speedMultiplier(oxStage);
        }
        OxidationMaintenance.tickAxeWear(level, job, worker, chests);
        OxidationMaintenance.tickChestMirror(level, job, worker, chests);

        // Tool slots are refilled for every category before mining; with chests present but no
        // usable tool, the worker releases its queue claim and idles. Without chests this check is
        // skipped and hand mining is still possible.
        if (!chests.isEmpty()) {
            for (ToolCategory cat : ToolCategory.values()) {
                ToolRouter.ensureToolFor(level, job, workerUuid, cat, chests);
            }
            if (ToolRouter.availableCategories(job, workerUuid).isEmpty()) {
                queue.release(workerUuid);
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Need a tool!");
                job.setStatusText("Worker idle — no tools in chest");
                return;
            }
        }

        // Light check — place torches as needed.
        BlockPos workerPos = worker.blockPosition();
        int lightLevel = TorchPlanner.lightAt(level, workerPos);
        // Below the threshold a torch is tried. Only total darkness with no torch placed blocks
        // work; otherwise light is re-read and only slows mining.
        if (lightLevel < Config.lightThresholdForTorch()) {
            boolean torchPlaced = TorchPlanner.tryPlaceTorch(level, workerPos, job, chests);
            if (!torchPlaced && lightLevel == 0) {
                job.setStatusText("Too dark — add torches to chest to continue");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Too dark");
                return;
            }
            lightLevel = TorchPlanner.lightAt(level, workerPos);
        }
        final float LIGHT_FLOOR = 0.10f;
        // Light maps linearly onto 0..1 with a floor of 0.10. Example: light 6 gives 0.40, and
        // light 1 gives 0.067, which is raised to 0.10.
        float lightMul = Math.max(LIGHT_FLOOR, Math.min(1.0f, lightLevel / 15.0f));
        if (lightMul < 1.0f) {
            job.setStatusText(String.format("Light %d/15 — %.2f× speed", lightLevel, lightMul));
        }

        // A null block means the index has gone past the slice at the second marker, so the whole
        // job completes.
        BlockPos cursor = nextTunnelBlock(job, level);
        if (cursor == null) {
            // Tunnel complete.
            MiningTicker.completeJob(level, job);
            return;
        }
        // Progress belongs to one block: a worker whose block was broken by another worker, or
        // skipped, starts the next block from nothing.
        if (!cursor.equals(job.getPerWorkerCursor().put(workerUuid, cursor))) job.getPerWorkerProgress().remove(workerUuid);
        GolemJobManager.forLevel(level).setDirty();

        // Turns the body and head to face the block centre: yaw from atan2 on the horizontal
        // offsets, shifted by 90 degrees; pitch is the negated elevation angle from eye height.
        if (worker instanceof LivingEntity lie) {
            double dx = (cursor.getX() + 0.5) - worker.getX();
            double dy = (cursor.getY() + 0.5) - (worker.getY() + lie.getEyeHeight());
            double dz = (cursor.getZ() + 0.5) - worker.getZ();
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            double horiz = Math.sqrt(dx * dx + dz * dz);
            float pitch = (float) -(Math.atan2(dy, horiz) * (180.0 / Math.PI));
            lie.setYRot(yaw);
            lie.setYHeadRot(yaw);
            lie.setXRot(pitch);
        }

        // Torches that depend on the target block are taken back before it is broken.
        TorchPlanner.reclaimSupportedTorches(level, cursor, job, chests);

        BlockState state = level.getBlockState(cursor);
        ToolCategory requiredCategory = ToolRouter.categoryFor(state);
        // Staggers re-evaluation per worker: the low five bits of the UUID hash (0–31) shift game
        // time, so each worker re-checks its tools once every 20 ticks, at its own offset.
        if (!chests.isEmpty() && ((level.getGameTime() + (workerUuid.hashCode() & 0x1FL)) % 20L) == 0L) {
            for (ToolCategory cat : ToolCategory.values()) {
                ToolRouter.reevaluateTool(level, job, workerUuid, cat, chests);
            }
        }
        Set<ToolCategory> availableCategories = ToolRouter.availableCategories(job, workerUuid);
        SkipPredicate.SkipResult skip = SkipPredicate.check(level, cursor, job, availableCategories);
        // A missing tool keeps the worker on this block; any other skip advances the shared cursor
        // and leaves the next block for the next tick.
        if (skip != SkipPredicate.SkipResult.NO_SKIP) {
            if (skip == SkipPredicate.SkipResult.TOOL_REQUIRED_BUT_MISSING) {
                job.setStatusText("Need a " + capitalize(requiredCategory.name()) + " in the chest");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for tool");
                return;
            }
            advanceCursor(job, level);
            return;
        }
        ItemStack tool = ToolRouter.ensureToolFor(level, job, workerUuid, requiredCategory, chests);
        boolean handMining = false;
        float handPenalty = 1.0f;
        // No tool for the required category: blocks that need the correct tool wait; others are
        // mined by hand, at half speed, or at full speed when hardness is zero or below.
        if (tool.isEmpty()) {
            if (state.requiresCorrectToolForDrops()) {
                job.setStatusText("Need a " + capitalize(requiredCategory.name()) + " in the chest");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Waiting for tool");
                return;
            }
            handMining = true;
            float rawHardness = state.getDestroySpeed(level, cursor);
            handPenalty = (rawHardness <= 0.0f) ? 1.0f : 0.5f;
        }
        if (!handMining) ToolRouter.syncMainhand(job, workerUuid, requiredCategory, worker);

        float hardness = state.getDestroySpeed(level, cursor);
        float toolSpeed = handMining ? handPenalty : BreakMechanics.getMiningSpeed(tool, state);
        boolean canHarvest = handMining ? true : BreakMechanics.canHarvest(tool, state);

        // Multipliers combine. Workers share the job at 1/sqrt(n), so 4 workers each run at 0.5. A
        // player within 32 blocks gives ×1.2 and a custom name ×1.1, so both give ×1.32.
        float baseSpeedMul = speedMul > 0f ? speedMul : 1.0f;
        int workerCount = Math.max(1, job.getWorkerUuids().size());
        float diminishingMul = 1.0f / (float) Math.sqrt(workerCount);
        float engagementMul = 1.0f;
        if (level.getNearestPlayer(worker.getX(), worker.getY(), worker.getZ(), 32.0, false) != null) engagementMul *= 1.2f;
        if (worker.hasCustomName()) engagementMul *= 1.1f;
        float effectiveSpeed = baseSpeedMul * lightMul * diminishingMul * engagementMul;
        // When an axe is the required tool, its speed is capped at 1.0; hand mining keeps its
        // penalty value.
        float effectiveToolSpeed = (requiredCategory == ToolCategory.AXE && !handMining)
                ? Math.min(toolSpeed, 1.0f)
                : toolSpeed;
        // Base break ticks are divided by the combined speed, rounded up and kept at least 1.
        // Example: 30 base ticks at speed 0.5 gives 60.
        int breakTicks = Math.max(1, (int) Math.ceil(BreakMechanics.ticksToBreak(hardness, effectiveToolSpeed, canHarvest) / effectiveSpeed));
        if (lightMul < 1.0f) {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Too dark");
        } else {
            MiningTicker.LAST_THOUGHT.put(workerUuid, "Tunnelling…");
        }

        // Progress accumulates across ticks on one block and is cleared when it breaks.
        int progress = job.getPerWorkerProgress().getOrDefault(workerUuid, 0) + 1;
        job.getPerWorkerProgress().put(workerUuid, progress);
        // Maps progress onto crack stages 0–9. Example: progress 30 of 60 gives 4.5, truncated to
        // 4. The worker's entity id keys the overlay.
        int stage = Math.min(9, (int) ((progress * 9.0) / breakTicks));
        level.destroyBlockProgress(worker.getId(), cursor, stage);

        if (worker instanceof LivingEntity swinger) {
            // Swings get sparser as speed drops. Example: speed 0.5 gives an interval of 12, so
            // entity event 4 is broadcast at progress 1, 13, 25 and so on.
            int swingInterval = Math.max(1, (int) Math.round(6.0 / Math.max(0.1, effectiveSpeed)));
            if ((progress - 1) % swingInterval == 0) {
                level.broadcastEntityEvent(swinger, (byte) 4);
            }
        }

        // Drops are computed while the block state is still in the world, before any of the checks
        // below.
        if (progress >= breakTicks) {
            level.destroyBlockProgress(worker.getId(), cursor, -1);
            List<ItemStack> drops = BreakMechanics.getDrops(
                    level, cursor, state, handMining ? ItemStack.EMPTY : tool, worker);
            // Each failed pre-break check restores the crack stage and keeps progress, so the
            // break is retried on every following tick until the check passes.
            if (!SealHandler.canSealNeighbors(level, cursor, job, chests)) {
                job.setStatusText("Need building block to seal");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Out of cobble");
                level.destroyBlockProgress(worker.getId(), cursor, stage);
                return;
            }
            List<Container> hoppers = ChestRouter.resolveHoppers(level, job);
            ChestRouter.DepositResult preCheck = ChestRouter.checkDepositWithHopperPriority(drops, hoppers, chests);
            if (preCheck == ChestRouter.DepositResult.HOPPERS_FULL) {
                job.setStatusText("⏸ Hoppers full — waiting for space");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Hoppers full");
                level.destroyBlockProgress(worker.getId(), cursor, stage);
                return;
            }
            if (preCheck == ChestRouter.DepositResult.CHESTS_FULL) {
                job.setStatusText("⏸ Tunnelling — chests full, empty to resume");
                MiningTicker.LAST_THOUGHT.put(workerUuid, "Chests full");
                level.destroyBlockProgress(worker.getId(), cursor, stage);
                return;
            }
            // The world spawns no drops here; with no chest and no hopper they are popped at the
            // block, otherwise routed with hoppers first.
            level.destroyBlock(cursor, false, null);
            if (chests.isEmpty() && hoppers.isEmpty()) {
                for (ItemStack drop : drops) if (!drop.isEmpty()) Block.popResource(level, cursor, drop);
            } else {
                ChestRouter.depositWithHopperPriority(drops, hoppers, chests);
                // Count deposited non-empty stacks, ignoring torches and ladders.
                int depositedStacks = 0;
                for (ItemStack drop : drops) {
                    if (drop.isEmpty()) continue;
                    Item item = drop.getItem();
                    if (item != Items.TORCH && item != Items.LADDER) depositedStacks++;
                }
                int carried = WORKER_CARRY.getOrDefault(workerUuid, 0) + depositedStacks;
                if (carried >= Config.tunnelCarryLimit()) {
                    WORKER_CARRY_RESUME_TICK.put(workerUuid, level.getGameTime() + Config.tunnelCarryCooldownTicks());
                    WORKER_CARRY.put(workerUuid, 0);
                } else {
                    WORKER_CARRY.put(workerUuid, carried);
                }
            }
            // Block XP feeds mending on the tool before the tool takes its wear.
            if (!handMining && !tool.isEmpty()) {
                int xpDrop = MendingHelper.blockXpDrop(state.getBlock(), tool, level.getRandom());
                if (xpDrop > 0) MendingHelper.applyMending(tool, xpDrop);
            }
            if (!handMining && worker instanceof LivingEntity lew) {
                BreakMechanics.damageTool(tool, lew, level);
            }
            // A tool that breaks empties its stack, so the job's slot for that category is cleared
            // and the next call has to fetch a new one.
            if (tool.isEmpty()) {
                GolemJob.ToolSlots slots = job.getWorkerTools().get(workerUuid);
                if (slots != null) job.getWorkerTools().put(workerUuid, clearSlot(slots, requiredCategory));
            }
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, cursor, Block.getId(state));
            level.gameEvent(worker, GameEvent.BLOCK_DESTROY, cursor);
            // Sealing runs after the block is gone, over the neighbours that are now exposed.
            SealHandler.sealExposedNeighbors(level, cursor, job, chests);
            job.setTotalBlocksMined(job.getTotalBlocksMined() + 1);
            job.setStatusText("Tunnelling… " + job.getTotalBlocksMined() + " blocks done");
            // The cursor is shared, so advancing it moves every worker on. This worker's cursor
            // and progress are cleared, and the break cooldown starts.
            advanceCursor(job, level);
            job.getPerWorkerCursor().remove(workerUuid);
            job.getPerWorkerProgress().remove(workerUuid);
            MiningTicker.NEXT_BREAK_TICK.put(workerUuid, level.getGameTime() + Config.minBreakCooldownTicks());
            GolemJobManager.forLevel(level).setDirty();
        }
    }

    /**
     * The cursor index walks the tunnel slice by slice. For example, with width 3 and height 3,
     * index 10 falls in slice 1 (two steps from origin) at position 1. steps starts at 1, so the
     * origin block itself is never mined. The sign of heading picks the direction along the axis.
     * Past the slice of the second marker there is no block left, and null is returned.
     */
    private static BlockPos nextTunnelBlock(GolemJob job, ServerLevel level) {
        Direction dir = job.getTunnelDirection();
        int heading = job.getTunnelHeading();
        BlockPos origin = job.getTunnelOrigin();
        int width = Math.max(1, Config.tunnelDefaultWidth());
        int height = Math.max(1, Config.tunnelDefaultHeight());
        int sliceSize = width * height;
        int index = job.getNextCursorIndex();
        int sliceIndex = index / sliceSize;
        int posInSlice = index % sliceSize;
        int steps = sliceIndex + 1;
        // The second marker is the far end. Direction is only set after at least two markers
        // resolved, so index 1 exists once perTick gets here.
        BlockPos end = job.getMarkerPositions().get(1);
        // Only one axis differs between the markers, so this sum is the tunnel's length.
        if (steps > Math.abs(end.getX() - origin.getX()) + Math.abs(end.getY() - origin.getY()) + Math.abs(end.getZ() - origin.getZ())) return null;
        BlockPos sliceCenter;
        // EAST and SOUTH tunnels run along x and z; any other direction is treated as vertical
        // along y. The heading sign picks the way along that axis.
        if (dir == Direction.EAST) {
            sliceCenter = origin.offset(heading * steps, 0, 0);
        } else if (dir == Direction.SOUTH) {
            sliceCenter = origin.offset(0, 0, heading * steps);
        } else {
            sliceCenter = origin.offset(0, heading * steps, 0);
        }
        return blockInSlice(sliceCenter, dir, posInSlice, width, height);
    }

    /**
     * Orders blocks row by row across the width, then upward. Horizontal tunnels centre the width
     * on the slice and stack height upward from its y; vertical tunnels centre both x and z.
     * Example: width 3 gives offsets −1, 0, 1; width 4 gives −2 to 1.
     */
    private static BlockPos blockInSlice(BlockPos sliceCenter, Direction dir, int posInSlice, int width, int height) {
        int wIdx = posInSlice % width;
        int hIdx = posInSlice / width;
        int halfW = width / 2;
        if (dir == Direction.EAST) {
            int dz = wIdx - halfW;
            int dy = hIdx;
            return sliceCenter.offset(0, dy, dz);
        } else if (dir == Direction.SOUTH) {
            int dx = wIdx - halfW;
            int dy = hIdx;
            return sliceCenter.offset(dx, dy, 0);
        } else {
            int dx = wIdx - halfW;
            int halfH = height / 2;
            int dz = hIdx - halfH;
            return sliceCenter.offset(dx, 0, dz);
        }
    }

    /**
     * The tunnel dug so far, from the origin slice through the slice being dug. The job's area is
     * only the one-block stub at the origin, so sealing reads this box instead.
     */
    public static BoundingBox dugBox(GolemJob job) {
        int width = Math.max(1, Config.tunnelDefaultWidth());
        int height = Math.max(1, Config.tunnelDefaultHeight());
        Direction dir = job.getTunnelDirection();
        // The far slice is the current slice, found as the step for the cursor index. The box
        // spans from block 0 of the origin slice to the last block of that slice.
        BlockPos far = job.getTunnelOrigin().relative(dir, job.getTunnelHeading() * (job.getNextCursorIndex() / (width * height) + 1));
        return BoundingBox.fromCorners(blockInSlice(job.getTunnelOrigin(), dir, 0, width, height),
                blockInSlice(far, dir, width * height - 1, width, height));
    }

    /**
     * One index serves all workers; the job manager is marked dirty so the change is saved with
     * the job.
     */
    private static void advanceCursor(GolemJob job, ServerLevel level) {
        job.setNextCursorIndex(job.getNextCursorIndex() + 1);
        GolemJobManager.forLevel(level).setDirty();
    }

    /**
     * Resolves the tunnel origin, direction and heading from the job's marker
     * positions. Needs at least two markers; otherwise the job is left unchanged.
     */
    public static void initTunnelState(GolemJob job) {
        List<BlockPos> markers = job.getMarkerPositions();
        if (markers.size() < 2) return;
        MarkerResolver.Result res =
                MarkerResolver.resolveBox(markers, Direction.UP, Config.get());
        // Any result other than a tunnel leaves the direction null, which perTick then reports as
        // an invalid marker config.
        if (res instanceof MarkerResolver.Result.Tunnel t) {
            job.setTunnelOrigin(t.origin());
            job.setTunnelDirection(t.direction());
            job.setTunnelHeading(t.heading());
        }
    }

    /**
     * Turns an enum name into a label, for example PICKAXE into Pickaxe. Null or empty input is
     * returned as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a new slot record with only the given category emptied, keeping the other two stacks.
     */
    private static GolemJob.ToolSlots clearSlot(GolemJob.ToolSlots slots, ToolCategory cat) {
        return switch (cat) {
            case PICKAXE -> new GolemJob.ToolSlots(ItemStack.EMPTY, slots.shovel(), slots.axe());
            case SHOVEL  -> new GolemJob.ToolSlots(slots.pickaxe(), ItemStack.EMPTY, slots.axe());
            case AXE     -> new GolemJob.ToolSlots(slots.pickaxe(), slots.shovel(), ItemStack.EMPTY);
        };
    }
}
