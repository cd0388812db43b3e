package com.zalneto.mininggolem;

import com.zalneto.mininggolem.area.MarkerResolver;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.display.ChestDashboard;
import com.zalneto.mininggolem.display.GolemErrorNotifier;
import com.zalneto.mininggolem.item.ModItems;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.mining.BreakMechanics;
import com.zalneto.mininggolem.mining.ChestRouter;
import com.zalneto.mininggolem.mining.MiningTicker;
import com.zalneto.mininggolem.mining.WorkerDeathListener;
import com.zalneto.mininggolem.tasks.AfkLoopStrategy;
import com.zalneto.mininggolem.tasks.ExpeditionStrategy;
import com.zalneto.mininggolem.tasks.FarmingStrategy;
import com.zalneto.mininggolem.tasks.FishingStrategy;
import com.zalneto.mininggolem.tasks.LavaFarmStrategy;
import com.zalneto.mininggolem.tasks.MiningStrategy;
import com.zalneto.mininggolem.tasks.ProgrammableStrategy;
import com.zalneto.mininggolem.tasks.SellStrategy;
import com.zalneto.mininggolem.tasks.TaskRegistry;
import com.zalneto.mininggolem.tasks.TradeRollerStrategy;
import com.zalneto.mininggolem.tasks.TunnelStrategy;
import com.zalneto.mininggolem.tasks.WoodcuttingStrategy;
import com.zalneto.mininggolem.wand.JobRef;
import com.zalneto.mininggolem.wand.ManifestBookOpener;
import com.zalneto.mininggolem.wand.SellAutoStarter;
import com.zalneto.mininggolem.wand.ToolReplenisher;
import com.zalneto.mininggolem.wand.TradeRollerAutoStarter;
import com.zalneto.mininggolem.wand.WandImprint;
import com.zalneto.mininggolem.wand.WandInteractions;
import com.zalneto.mininggolem.wand.WandSelection;
import com.zalneto.mininggolem.wand.WandSelectionHighlighter;
import com.zalneto.mininggolem.web.WebIdeServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.HitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point.
 */
public class MiningGolemMod implements ModInitializer {

    public static final String MOD_ID = "mininggolem";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Container blocks the wand can link as job chests. */
    private static final Set<Block> LINKABLE_CONTAINERS = Set.of(
            Blocks.CHEST,
            Blocks.TRAPPED_CHEST,
            Blocks.BARREL,
            Blocks.HOPPER);

    @Override
    public void onInitialize() {
        ModItems.register();

        // Register the task strategies.
        TaskRegistry.register(new MiningStrategy());
        TaskRegistry.register(new AfkLoopStrategy());
        TaskRegistry.register(new ExpeditionStrategy());
        TaskRegistry.register(new WoodcuttingStrategy());
        TaskRegistry.register(new FishingStrategy());
        TaskRegistry.register(new FarmingStrategy());
        TaskRegistry.register(new TradeRollerStrategy());
        TaskRegistry.register(new SellStrategy());
        TaskRegistry.register(new ProgrammableStrategy());
        TaskRegistry.register(new TunnelStrategy());
        TaskRegistry.register(new LavaFarmStrategy());

        // Right-click on a block with the wand: markers, anchors, chest
        // linking, job start and job pause toggling.
        registerWandCallbacks();

        // Right-click in air with the wand: clear selection, show job status
        // or selection summary.
        registerWandAirCallbacks();

        WandSelectionHighlighter.register();

        TradeRollerAutoStarter.register();

        SellAutoStarter.register();

        ToolReplenisher.register();

        ManifestBookOpener.register();

        MiningTicker.register();

        WorkerDeathListener.register();

        GolemErrorNotifier.register();

        // Despawns chest dashboards on server stop.
        registerServerStoppingCleanup();

        // Load config, compute break baselines and start the Web IDE once the
        // server is up.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Config is loaded on each server start, not in onInitialize, so Config values are
            // unavailable before SERVER_STARTED.
            Config.load(FabricLoader.getInstance().getGameDir());
            BreakMechanics.computeBaselines();
            WebIdeServer.start(server);
        });

        LOGGER.info("Mining Golem loaded");
    }

    /**
     * On {@code SERVER_STOPPING} walk every known {@link GolemJob} in every
     * level and despawn its chest dashboard and the death tags, reset the
     * {@link GolemErrorNotifier} state and stop the Web IDE server.
     */
    private static void registerServerStoppingCleanup() {
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (ServerLevel level : server.getAllLevels()) {
                GolemJobManager mgr = GolemJobManager.forLevel(level);
                // Iterate a copy of the job list.
                for (GolemJob job : new ArrayList<>(mgr.all())) {
                    ChestDashboard.despawn(level, job);
                }
                MiningTicker.despawnDeathTags(level);
            }
            GolemErrorNotifier.clear();
            LOGGER.info("[MiningGolem] SERVER_STOPPING: despawned all dashboards");
            // The Web IDE is stopped last, after the dashboards and notifier state are reset.
            WebIdeServer.stop();
        });
    }

    /**
     * Wand right-click on a block (server side only):
     *   - shift-click on a selected block with a pending selection → start the job
     *   - shift-click on a container linked to a job                → manifest book (Trade Roller) or pause toggle
     *   - composter                                                 → farming anchor
     *   - lectern                                                   → auto-discover lecterns in the room
     *   - cauldron                                                  → Lava Farm marker
     *   - chest/barrel/hopper                                       → link/unlink
     *   - workstation                                               → Sell anchor
     *   - any other non-air block                                   → area marker
     *
     * Returns {@link InteractionResult#PASS} when the wand isn't held or
     * nothing applies.
     */
    private static void registerWandCallbacks() {
        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Everything below casts level to ServerLevel, which is valid only because client-side
            // calls return here.
            if (level.isClientSide()) return InteractionResult.PASS;
            ItemStack held = player.getItemInHand(hand);
            if (!held.is(ModItems.GOLEM_WAND)) return InteractionResult.PASS;

            BlockPos clickedPos = hitResult.getBlockPos();
            BlockState clickedState = level.getBlockState(clickedPos);

            // ── Shift-click: start a job from the wand selection ──
            if (player.isShiftKeyDown()) {
                ServerLevel serverLevel = (ServerLevel) level;
                boolean isImprinted = WandImprint.isImprinted(held);
                boolean isSelected = WandInteractions.isSelectedComponent(serverLevel, held, clickedPos);
                boolean hasPending = WandSelection.hasSelection(held);
                LOGGER.debug("[wand] shift-RC at {}: imprinted={} selected={} pending={} jobRefs={}",
                        clickedPos, isImprinted, isSelected, hasPending,
                        WandImprint.getJobRefs(held).size());
                // Both conditions are needed. If startJob returns false, the click falls through
                // to the linked-container handling below.
                if (isSelected && hasPending) {
                    // Snapshot the linked chest/barrel/hopper positions before
                    // startJob clears the wand.
                    List<BlockPos> chestPositionsBefore = new ArrayList<>(
                            WandSelection.getChests(held));
                    boolean ok = WandInteractions.startJob(serverLevel, player, held);
                    if (ok) {
                        // Put a Golem Handbook into the linked chests unless
                        // one is already there.
                        if (!chestPositionsBefore.isEmpty()) {
                            List<Container> chests = new ArrayList<>();
                            for (BlockPos pos : chestPositionsBefore) {
                                BlockEntity be = serverLevel.getBlockEntity(pos);
                                // Positions that no longer hold a Container block entity are
                                // skipped. If none remain, no handbook is deposited.
                                if (be instanceof Container c) chests.add(c);
                            }
                            if (!chests.isEmpty() && !WandInteractions.chestsContainHandbook(chests)) {
                                ItemStack book = WandInteractions.buildGolemHandbook();
                                ChestRouter.deposit(List.of(book), chests);
                            }
                        }
                        return InteractionResult.SUCCESS;
                    }
                }

                // Clicked container is linked to an existing job.
                if (isImprinted && LINKABLE_CONTAINERS.contains(clickedState.getBlock())) {
                    JobRef ref = WandInteractions.findJobForChest(serverLevel, held, clickedPos);
                    if (ref != null) {
                        // Trade Roller chests open the manifest book and send the Web IDE link.
                        if (WandInteractions.isTradeRollerJob(serverLevel, ref)
                                && player instanceof ServerPlayer sp) {
                            ServerLevel jobLevel = WandInteractions.resolveLevel(serverLevel, ref.worldKey());
                            GolemJob tradeRollerJob = GolemJobManager.forLevel(jobLevel).get(ref.jobUuid());
                            if (tradeRollerJob != null) {
                                ManifestBookOpener.open(sp, serverLevel, tradeRollerJob);
                                ManifestBookOpener.sendWebIdeLink(sp, tradeRollerJob, serverLevel.dimension());
                                return InteractionResult.SUCCESS;
                            }
                        }

                        // Other jobs toggle their pause state.
                        ServerLevel targetLevel = WandInteractions.resolveLevel(serverLevel, ref.worldKey());
                        GolemJob job = GolemJobManager.forLevel(targetLevel).get(ref.jobUuid());
                        if (job != null) {
                            // The pause state flips even for a non-ServerPlayer; only the chat
                            // feedback needs a ServerPlayer.
                            boolean nowPaused = !job.isPaused();
                            job.setPaused(nowPaused);
                            if (player instanceof ServerPlayer sp) {
                                sp.sendSystemMessage(Component.literal(
                                        nowPaused ? "Job paused" : "Job resumed")
                                        .withStyle(ChatFormatting.YELLOW));
                                // Programmable jobs also get the Web IDE link.
                                if ("programmable".equals(job.getTaskType())) {
                                    ManifestBookOpener.sendWebIdeLink(sp, job, serverLevel.dimension());
                                }
                            }
                            return InteractionResult.SUCCESS;
                        }
                    }
                }
            }

            // ── Composter anchor: set wand.taskAnchor for Farming jobs ─────
            if (!player.isShiftKeyDown() && clickedState.is(Blocks.COMPOSTER)) {
                return handleComposterAnchor(
                        player, (ServerLevel) level, held, clickedPos);
            }

            // ── Lectern anchor: auto-discover all lecterns in the room ──
            // Scans around the clicked lectern and marks every unlocked
            // lectern found; profession-locked ones are skipped.
            if (!player.isShiftKeyDown() && clickedState.is(Blocks.LECTERN)) {
                return handleLecternAnchor(
                        player, (ServerLevel) level, held, clickedPos);
            }

            // ── Cauldron toggle: mark cauldrons for Lava Farm ─────
            if (!player.isShiftKeyDown()
                    && LavaFarmStrategy.isCauldronBlock(
                            (ServerLevel) level, clickedPos)) {
                return handleCauldronMarker(
                        player, (ServerLevel) level, held, clickedPos);
            }

            // ── Chest / linkable container toggle (non-shift right-click) ──
            if (!player.isShiftKeyDown() && LINKABLE_CONTAINERS.contains(clickedState.getBlock())) {
                return handleChestToggle(
                        player, (ServerLevel) level, held, clickedPos);
            }

            // ── Marker toggle (non-shift right-click on any other block) ──────
            // Workstations become Sell anchors; everything else is an area
            // marker that the resolver interprets as box or tunnel.
            if (!player.isShiftKeyDown() && !clickedState.isAir()) {
                checkFarmModeHint(player, clickedState);
                if (SellStrategy.isWorkstationBlock(
                        (ServerLevel) level, clickedPos)) {
                    return handleWorkstationMarker(
                            player, (ServerLevel) level, held, clickedPos);
                }
                return handleMarkerToggle(
                        player, (ServerLevel) level, held, clickedPos);
            }

            // ── Anything else passes through ────────────
            return InteractionResult.PASS;
        });

    }

    /**
     * Air-click handler for the wand:
     *   - shift + right-click-air: clear the wand's selection.
     *   - imprinted wand + right-click-air: print a per-job status line.
     *   - blank wand + right-click-air: print the selection count and help.
     */
    private static void registerWandAirCallbacks() {
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (level.isClientSide()) return InteractionResult.PASS;
            ItemStack held = player.getItemInHand(hand);
            if (!held.is(ModItems.GOLEM_WAND)) return InteractionResult.PASS;

            // Only act when the client isn't aiming at a block (UseBlockCallback
            // already fired if there was one). Approximate via player.pick.
            HitResult aim =
                    player.pick(player.blockInteractionRange(), 0f, false);
            if (aim != null && aim.getType()
                    == HitResult.Type.BLOCK) {
                return InteractionResult.PASS;
            }

            boolean imprinted = WandImprint.isImprinted(held);
            if (player.isShiftKeyDown()) {
                // Shift+RC in air clears the selection — works whether the
                // wand is blank or imprinted.
                boolean hadAny = !WandSelection.getMarkers(held).isEmpty()
                        || !WandSelection.getChests(held).isEmpty()
                        || WandSelection.getTaskAnchor(held) != null;
                WandSelection.clear(held);
                player.sendSystemMessage(Component.literal(
                        hadAny ? "Selection cleared" : "Nothing to clear"));
                return InteractionResult.SUCCESS;
            }

            if (imprinted && !player.isShiftKeyDown()) {
                // Plain RC-air on an imprinted wand prints job status.
                return handleShowJobStatus(player, (ServerLevel) level, held);
            }

            // Blank-wand RC-air prints the current selection count.
            if (!imprinted) {
                int markers = WandSelection.getMarkers(held).size();
                int chests = WandSelection.getChests(held).size();
                player.sendSystemMessage(Component.literal(
                        "Selection: " + markers + " marker" + (markers == 1 ? "" : "s") +
                        ", " + chests + " chest" + (chests == 1 ? "" : "s"))
                        .withStyle(ChatFormatting.AQUA));

                // Contextual help text.
                List<String> helpLines = List.of(
                    "Right-click any block → mark a corner of your work area",
                    "Right-click chest/barrel → link it",
                    "Shift-right-click linked chest → start the job",
                    "Shift-right-click in air → clear selection");
                for (String line : helpLines) {
                    player.sendSystemMessage(Component.literal("  " + line)
                            .withStyle(ChatFormatting.GRAY,
                                    ChatFormatting.ITALIC));
                }

                return InteractionResult.SUCCESS;
            }

            // Falls through to nothing — let normal item behaviour play.
            return InteractionResult.PASS;
        });
    }

    /**
     * Show status for all jobs linked to this wand. For each linked
     * {@link JobRef}, resolve the target world's {@link GolemJobManager} and
     * emit one line: {@code "[Dimension] Type — Workers N/M — X%"}.
     * Refs whose job no longer exists are pruned; if none survive, the wand
     * is cleared.
     */
    private static InteractionResult handleShowJobStatus(
            Player player, ServerLevel level, ItemStack wand) {

        List<JobRef> refs = WandImprint.getJobRefs(wand);
        // An imprinted wand with no refs left is reset here, before any lookups.
        if (refs.isEmpty()) {
            WandImprint.clear(wand);
            player.sendSystemMessage(Component.literal(
                    "The job this wand was tracking no longer exists. "
                            + "Wand cleared — right-click your anchor blocks to start a new job."));
            return InteractionResult.SUCCESS;
        }

        int cap = Config.maxWorkersPerJob();
        List<JobRef> surviving = new ArrayList<>();
        List<String> lines = new ArrayList<>();

        for (JobRef ref : refs) {
            // Resolve the world referenced by the JobRef.
            ServerLevel targetLevel = WandInteractions.resolveLevel(level, ref.worldKey());
            // A world key that no longer resolves counts the same as a deleted job, so its ref is
            // pruned below.
            GolemJob job = targetLevel != null
                    ? GolemJobManager.forLevel(targetLevel).get(ref.jobUuid())
                    : null;

            if (job == null) {
                // Job no longer exists — drop from list.
                continue;
            }

            surviving.add(ref);

            // Dimension label: "minecraft:overworld" → "Overworld"
            String rawKey = ref.worldKey();
            // Only the part after the first ':' is kept, '/' becomes '_', and only its first
            // letter is capitalised. "minecraft:overworld" gives "Overworld" and
            // "minecraft:the_nether" gives "The_nether". A key with no ':' is shown unchanged and
            // is not capitalised.
            String dimLabel = rawKey.contains(":")
                    ? capitalize(rawKey.substring(rawKey.indexOf(':') + 1).replace('/', '_'))
                    : rawKey;

            String typeLabel = job.getHeaderType().toString();
            int workers = job.getWorkerUuids().size();
            long mined = job.getTotalBlocksMined();
            BoundingBox area = job.getArea();
            // Casting the first span to long makes the whole product long, so large areas cannot
            // overflow int. Example: a 64×128×64 area is 524,288 blocks.
            long total = (long) area.getXSpan() * area.getYSpan() * area.getZSpan();
            // Integer percentage, truncated. Example: 250 mined of a 10×5×10 box (500) gives 50. A
            // zero-volume area reports 0 instead of dividing by zero.
            int pct = total > 0 ? (int) (mined * 100L / total) : 0;

            lines.add("[" + dimLabel + "] " + typeLabel
                    + " — Workers " + workers + "/" + cap
                    + " — " + pct + "%");
        }

        // Sync the surviving list back to the wand if any refs were pruned.
        if (surviving.size() != refs.size()) {
            if (surviving.isEmpty()) {
                WandImprint.clear(wand);
                player.sendSystemMessage(Component.literal("All jobs lost — wand reset"));
                return InteractionResult.SUCCESS;
            }
            WandImprint.setJobRefs(wand, surviving);
        }

        if (lines.isEmpty()) {
            player.sendSystemMessage(Component.literal("No active jobs found"));
        } else {
            player.sendSystemMessage(Component.literal(
                    "Wand: " + lines.size() + " job(s)"));
            // Lines follow the order of the wand's surviving refs.
            for (String line : lines) {
                player.sendSystemMessage(Component.literal("  " + line));
            }
            // Clickable dashboard link when the Web IDE is enabled.
            if (Config.webIdeEnabled() && player instanceof ServerPlayer sp) {
                // URI.create throws IllegalArgumentException on a malformed string, so the issued
                // URL must be a valid URI.
                String url = WebIdeServer.issueDashboardUrl(sp.getUUID());
                Component clickable = Component.literal(
                        "→ Dashboard: " + url)
                        .withStyle(s -> s
                                .withColor(ChatFormatting.AQUA)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(
                                        URI.create(url))));
                sp.sendSystemMessage(clickable);
            }
        }

        return InteractionResult.SUCCESS;
    }

    /** Title-case the first character of a string. */
    private static String capitalize(String s) {
        // null and "" are returned unchanged.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Non-shift right-click on a non-air block. Toggles a marker and
     * recomputes the resolver live so the message tells the player what
     * they've built (or what's still missing).
     */
    private static InteractionResult handleMarkerToggle(
            Player player, ServerLevel serverLevel, ItemStack wand, BlockPos clickedPos) {
        WandSelection.toggleMarker(wand, clickedPos);
        List<BlockPos> markers = WandSelection.getMarkers(wand);
        int n = markers.size();

        // Live resolver-state preview: box, tunnel, or the reason the shape
        // couldn't be classified yet.
        Direction golemSideHint = Direction.UP;
        MarkerResolver.Result result =
                MarkerResolver.resolveBox(
                        markers, golemSideHint, Config.get());

        String msg = buildMarkerMessage(n, result);
        player.sendSystemMessage(Component.literal(msg));

        // One-shot hint once the selection has ≥2 markers and ≥1 chest.
        maybeSendReadyHint(player, wand);

        // Aims at the centre of the block's top face. The particles spread only vertically (0.5).
        double cx = clickedPos.getX() + 0.5, cy = clickedPos.getY() + 1, cz = clickedPos.getZ() + 0.5;
        serverLevel.sendParticles(ParticleTypes.END_ROD, cx, cy, cz, 5, 0, 0.5, 0, 0.05);
        return InteractionResult.SUCCESS;
    }

    /** Emit a farm-mode hint toast for farmable block types.
     *  Purely informational — no state change. */
    private static void checkFarmModeHint(Player player, BlockState clickedState) {
        boolean isFarmable = clickedState.is(Blocks.FARMLAND)
                || clickedState.is(Blocks.WHEAT)
                || clickedState.is(Blocks.CARROTS)
                || clickedState.is(Blocks.POTATOES)
                || clickedState.is(Blocks.BEETROOTS)
                || clickedState.is(Blocks.MELON_STEM)
                || clickedState.is(Blocks.PUMPKIN_STEM)
                || clickedState.is(Blocks.ATTACHED_MELON_STEM)
                || clickedState.is(Blocks.ATTACHED_PUMPKIN_STEM)
                || clickedState.is(Blocks.SWEET_BERRY_BUSH);
        if (isFarmable && player instanceof ServerPlayer sp) {
            // The second argument true shows the text on the action bar instead of chat.
            sp.sendSystemMessage(Component.literal("Farm mode detected — needs hoe + seeds in chest")
                    .withStyle(ChatFormatting.GREEN), true);
        }
    }

    /** Non-shift wand RC on a cauldron block. Toggles the cauldron's
     *  position as a marker for LavaFarmStrategy. */
    private static InteractionResult handleCauldronMarker(
            Player player, ServerLevel serverLevel, ItemStack wand, BlockPos clickedPos) {
        boolean added = WandSelection.toggleMarker(wand, clickedPos);
        List<BlockPos> markers = WandSelection.getMarkers(wand);
        int n = markers.size();

        // n is read after the toggle, so it already includes or excludes this cauldron.
        String msg = added
                ? "Lava Farm cauldron at (%d,%d,%d) added (%d total) — link a chest and shift-RC to start"
                        .formatted(clickedPos.getX(), clickedPos.getY(), clickedPos.getZ(), n)
                : "Lava Farm cauldron removed (" + n + " remaining)";
        player.sendSystemMessage(Component.literal(msg));

        serverLevel.sendParticles(ParticleTypes.LAVA,
                clickedPos.getX() + 0.5, clickedPos.getY() + 1.1, clickedPos.getZ() + 0.5,
                6, 0.3, 0.3, 0.3, 0.0);
        return InteractionResult.SUCCESS;
    }

    /** Non-shift wand RC on a Sell workstation block. Each workstation is
     *  marked individually; re-clicking a marked workstation un-marks it. */
    private static InteractionResult handleWorkstationMarker(
            Player player, ServerLevel serverLevel, ItemStack wand, BlockPos clickedPos) {
        boolean added = WandSelection.toggleMarker(wand, clickedPos);
        List<BlockPos> markers = WandSelection.getMarkers(wand);
        int n = markers.size();

        // The description id is cut after its last '.', and underscores become spaces. For
        // example, "block.minecraft.smithing_table" becomes "smithing table".
        String blockName = serverLevel.getBlockState(clickedPos).getBlock()
                .getDescriptionId().replaceFirst(".*\\.", "").replace('_', ' ');
        String msg = added
                ? "Sell anchor: " + blockName
                        + " at (%d,%d,%d) added (%d total) — link a chest and shift-RC to start"
                                .formatted(clickedPos.getX(), clickedPos.getY(), clickedPos.getZ(), n)
                : "Sell anchor removed (" + n + " remaining)";
        player.sendSystemMessage(Component.literal(msg));

        double cx = clickedPos.getX() + 0.5, cy = clickedPos.getY() + 1, cz = clickedPos.getZ() + 0.5;
        serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, cx, cy, cz, 6, 0.3, 0.3, 0.3, 0.0);
        return InteractionResult.SUCCESS;
    }

    /** Non-shift wand RC on a lectern. Auto-discovers every other lectern
     *  in the surrounding room (see {@link #scanRoomForLecterns}) and marks
     *  them all.
     *
     *  Profession-locked lecterns are skipped and shown with an angry
     *  villager particle; they are never added to the selection.
     *
     *  Re-clicking a lectern that is already in the selection toggles
     *  only that marker off, without re-running the discovery scan. */
    private static InteractionResult handleLecternAnchor(
            Player player, ServerLevel serverLevel, ItemStack wand, BlockPos clickedPos) {
        List<BlockPos> existingMarkers = WandSelection.getMarkers(wand);

        // Re-click on an already-selected lectern toggles it off only.
        if (existingMarkers.contains(clickedPos)) {
            WandSelection.toggleMarker(wand, clickedPos);
            int after = WandSelection.getMarkers(wand).size();
            player.sendSystemMessage(Component.literal(
                    "Trade Roller lectern removed (" + after + " remaining)"));
            return InteractionResult.SUCCESS;
        }

        // The scan includes the clicked lectern itself. If it is unlocked, the loop below adds it
        // like any other.
        List<BlockPos> roomLecterns = scanRoomForLecterns(serverLevel, clickedPos);

        int newAdds = 0;
        int locked = 0;
        int alreadyHad = 0;
        List<BlockPos> lockedPositions = new ArrayList<>();

        for (BlockPos pos : roomLecterns) {
            // Membership is tested against the marker list read before any toggles in this call.
            if (existingMarkers.contains(pos)) { alreadyHad++; continue; }
            if (TradeRollerStrategy.isLecternProfessionLocked(serverLevel, pos)) {
                locked++;
                lockedPositions.add(pos);
                continue;
            }
            WandSelection.toggleMarker(wand, pos);
            newAdds++;
            // Feedback for newly-added unlocked lecterns: HAPPY_VILLAGER + ENCHANT.
            serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    8, 0.3, 0.3, 0.3, 0.0);
            serverLevel.sendParticles(ParticleTypes.ENCHANT,
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    10, 0.3, 0.3, 0.3, 0.5);
        }

        // Locked lecterns get a separate "skipped" pop.
        for (BlockPos pos : lockedPositions) {
            serverLevel.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    6, 0.3, 0.3, 0.3, 0.0);
        }

        // Reached when every lectern the scan found was either locked or already selected, the
        // clicked one included. The clicked lectern cannot already be selected, because that case
        // returned above, so it is locked and is not added.
        if (newAdds == 0) {
            int after = WandSelection.getMarkers(wand).size();
            player.sendSystemMessage(Component.literal(
                    "Trade Roller lectern not added — its villager is profession-locked (%d total; %d locked)"
                            .formatted(after, locked)));
            serverLevel.sendParticles(ParticleTypes.ENCHANT,
                    clickedPos.getX() + 0.5, clickedPos.getY() + 1.1, clickedPos.getZ() + 0.5,
                    12, 0.3, 0.3, 0.3, 0.5);
        } else {
            int after = WandSelection.getMarkers(wand).size();
            player.sendSystemMessage(Component.literal(
                    "Auto-discovered %d unlocked lecterns in this room (%d locked, %d already selected) → %d total. Link a chest with a wishlist + shift-RC to start."
                            .formatted(newAdds, locked, alreadyHad, after)));
        }
        return InteractionResult.SUCCESS;
    }

    /** Scan a 33x7x33 volume (±16 horizontally, ±3 vertically) centered on
     *  {@code center} for lecterns. Includes the clicked block itself.
     *  Returns absolute positions. */
    private static List<BlockPos> scanRoomForLecterns(ServerLevel level, BlockPos center) {
        List<BlockPos> hits = new ArrayList<>();
        final int rx = 16, ry = 3, rz = 16;
        for (int dx = -rx; dx <= rx; dx++) {
            for (int dy = -ry; dy <= ry; dy++) {
                for (int dz = -rz; dz <= rz; dz++) {
                    BlockPos p = center.offset(dx, dy, dz);
                    if (level.getBlockState(p).is(Blocks.LECTERN)) {
                        hits.add(p);
                    }
                }
            }
        }
        return hits;
    }

    /** Non-shift wand RC on a composter.
     *  Sets (or clears) the wand's taskAnchor for Farming jobs. */
    private static InteractionResult handleComposterAnchor(
            Player player, ServerLevel serverLevel, ItemStack wand, BlockPos clickedPos) {
        BlockPos existing = WandSelection.getTaskAnchor(wand);
        // BlockPos.equals returns false for a null anchor, so the first composter click always
        // sets the anchor. Clicking the same composter again clears it.
        if (clickedPos.equals(existing)) {
            WandSelection.setTaskAnchor(wand, null);
            player.sendSystemMessage(Component.literal("Farming anchor cleared"));
        } else {
            WandSelection.setTaskAnchor(wand, clickedPos);
            player.sendSystemMessage(Component.literal(
                    "Farming anchor set ✓  Composter at (%d,%d,%d) — now link chest(s) and shift+click a chest to start"
                            .formatted(clickedPos.getX(), clickedPos.getY(), clickedPos.getZ())));
            serverLevel.sendParticles(ParticleTypes.COMPOSTER,
                    clickedPos.getX() + 0.5, clickedPos.getY() + 1, clickedPos.getZ() + 0.5,
                    8, 0.3, 0.3, 0.3, 0.0);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Non-shift wand right-click on a chest, trapped chest, barrel or hopper. In priority order it
     * merges pending lecterns into a running Trade Roller job, shows the manifest-book hint for
     * Trade Roller chests, or links or unlinks the container. Double chests are linked or unlinked
     * as a pair.
     */
    private static InteractionResult handleChestToggle(
            Player player, ServerLevel serverLevel, ItemStack wand, BlockPos clickedPos) {

        // ── Trade Roller anchor extension ─────────────────────────────────
        // When the wand has pending markers AND the clicked chest is already
        // linked to a running Trade Roller job, merge the pending markers into
        // that job instead of creating a new one.
        if (WandImprint.isImprinted(wand)
                && !WandSelection.getMarkers(wand).isEmpty()) {
            List<BlockPos> pendingMarkers = WandSelection.getMarkers(wand);
            JobRef ref =
                    WandInteractions.findJobForChest(
                            serverLevel, wand, clickedPos);
            if (ref != null
                    && WandInteractions.isTradeRollerJob(
                            serverLevel, ref)) {
                // Refuse to splice non-lectern markers into a Trade Roller
                // job; consume the click without modifying the job.
                if (!WandInteractions.allMarkersAreLecterns(
                        serverLevel, pendingMarkers)) {
                    player.sendSystemMessage(Component.literal(
                            "Job not extended — only lecterns can be added to a Trade Roller job")
                            .withStyle(ChatFormatting.RED));
                    return InteractionResult.SUCCESS;
                }
                GolemJob targetJob =
                        GolemJobManager.forLevel(
                                WandInteractions.resolveLevel(
                                        serverLevel, ref.worldKey()))
                                .get(ref.jobUuid());
                // If the job lookup fails, this block is skipped. The hint block below then finds
                // the same Trade Roller ref and consumes the click.
                if (targetJob != null) {
                    int added = 0;
                    for (BlockPos lecternPos : pendingMarkers) {
                        // The contains check skips positions already in the job, so re-merging the
                        // same lecterns adds 0.
                        if (!targetJob.getMarkerPositions().contains(lecternPos)) {
                            targetJob.getMarkerPositions().add(lecternPos);
                            // A newly added lectern is no longer treated as exhausted.
                            targetJob.getExhaustedLecterns().remove(lecternPos);
                            added++;
                        }
                    }
                    // Clear pending markers (consumed into existing job).
                    WandSelection.clear(wand);
                    player.sendSystemMessage(Component.literal(
                            "Anchor added to running job — "
                                    + added + " lectern(s) merged ("
                                    + targetJob.getMarkerPositions().size() + " total)"));
                    serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                            clickedPos.getX() + 0.5, clickedPos.getY() + 0.8, clickedPos.getZ() + 0.5,
                            8, 0.3, 0.3, 0.3, 0.0);
                    LOGGER.info("[MiningGolem] Extended TR job {} with {} lectern(s)",
                            ref.jobUuid(), added);
                    return InteractionResult.SUCCESS;
                }
            }
        }

        // ── Trade Roller chest: hint that shift-right-click opens the manifest book ──
        if (WandImprint.isImprinted(wand)) {
            JobRef tradeRollerRef =
                    WandInteractions.findJobForChest(
                            serverLevel, wand, clickedPos);
            if (tradeRollerRef != null
                    && WandInteractions.isTradeRollerJob(
                            serverLevel, tradeRollerRef)
                    && player instanceof ServerPlayer sp) {
                // Action bar hint so it doesn't clutter chat.
                sp.sendSystemMessage(Component.literal(
                        "Shift-right-click to open the manifest book")
                        .withStyle(ChatFormatting.AQUA), true);
                return InteractionResult.SUCCESS;
            }
        }

        // ── Chest/barrel toggle ────────────────────────────────────────
        // Double-chest handling: RC on one half toggles that half AND the
        // paired half together, so players can link a double chest with one
        // click.
        BlockState clickedState = serverLevel.getBlockState(clickedPos);
        BlockPos otherHalf = null;
        // hasProperty guards the getValue call. A single chest has no partner to follow.
        if (clickedState.getBlock() instanceof ChestBlock
                && clickedState.hasProperty(ChestBlock.TYPE)
                && clickedState.getValue(ChestBlock.TYPE)
                        != ChestType.SINGLE) {
            Direction connected =
                    ChestBlock.getConnectedDirection(clickedState);
            otherHalf = clickedPos.relative(connected);
        }

        // Toggle the clicked half first.
        boolean added = WandSelection.toggleChest(wand, clickedPos);
        boolean doubleLinked = false;
        if (otherHalf != null) {
            // The other half follows the new state of the clicked half:
            // added → add it too, removed → remove it too.
            List<BlockPos> current = WandSelection.getChests(wand);
            // The other half follows the clicked half's new state, so a partly linked double chest
            // always ends fully linked or fully unlinked. doubleLinked is set only when the other
            // half actually changed. If both halves were already in the new state, the plain
            // "Chest" message is used, and n still counts both positions.
            boolean otherPresent = current.contains(otherHalf);
            if (added && !otherPresent) {
                WandSelection.toggleChest(wand, otherHalf);
                doubleLinked = true;
            } else if (!added && otherPresent) {
                WandSelection.toggleChest(wand, otherHalf);
                doubleLinked = true;
            }
        }

        List<BlockPos> chests = WandSelection.getChests(wand);
        int n = chests.size();

        boolean isHopper = clickedState.is(Blocks.HOPPER);
        String msg;
        // Hopper text is chosen by the clicked block. A hopper has no ChestBlock TYPE property, so
        // it is never double-linked.
        if (added) {
            if (isHopper) {
                msg = "Hopper linked — shift-RC the chest to start (" + n + " total)";
            } else {
                msg = doubleLinked
                        ? "Double chest linked — shift-RC the chest to start (" + n + " positions total)"
                        : "Chest linked — shift-RC the chest to start (" + n + " total)";
            }
        } else {
            // n is the count after both halves were toggled.
            msg = isHopper
                    ? "Hopper unlinked (" + n + " remaining)"
                    : doubleLinked
                            ? "Double chest unlinked (" + n + " remaining)"
                            : "Chest unlinked (" + n + " remaining)";
        }
        player.sendSystemMessage(Component.literal(msg));

        // Linking a chest can also complete a ready selection.
        maybeSendReadyHint(player, wand);

        double cx = clickedPos.getX() + 0.5, cy = clickedPos.getY() + 0.8, cz = clickedPos.getZ() + 0.5;
        serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, cx, cy, cz, 8, 0.3, 0.3, 0.3, 0.0);
        return InteractionResult.SUCCESS;
    }

    /**
     * Ready-to-start hint. Fires once per blank wand when the player first
     * reaches ≥2 markers AND ≥1 chest position. The wand's flag prevents
     * re-firing; it is reset when the selection drops below the threshold
     * so the hint fires again once it is ready again.
     */
    private static void maybeSendReadyHint(Player player, ItemStack wand) {
        // Only blank wands get the hint. Only the generic marker and chest toggles call this, so
        // cauldron, workstation and lectern clicks never trigger it.
        if (WandImprint.isImprinted(wand)) return;

        boolean markersOk = WandSelection.getMarkers(wand).size() >= 2;
        boolean chestsOk  = WandSelection.getChests(wand).size() >= 1;
        boolean nowReady = markersOk && chestsOk;

        if (nowReady) {
            if (!WandSelection.isReadyHintShown(wand)) {
                WandSelection.setReadyHintShown(wand, true);
                player.sendSystemMessage(Component.literal("Ready to start! Shift-right-click any linked chest with the wand to start the job.")
                        .withStyle(ChatFormatting.GREEN));
            }
        } else if (WandSelection.isReadyHintShown(wand)) {
            // Dropped below threshold — the next ready state should fire
            // the hint again.
            WandSelection.setReadyHintShown(wand, false);
        }
    }

    /** Format the chat message for a non-shift marker placement based on
     *  the live resolver result. */
    private static String buildMarkerMessage(
            int markerCount, MarkerResolver.Result result) {
        String placed = "Marker " + markerCount + " placed";
        return switch (result) {
            case MarkerResolver.Result.Ok ok -> {
                String boxStr = boxDimensions(ok.box());
                String note = ok.note().isEmpty() ? "" : " (" + ok.note() + ")";
                yield placed + " · " + markerCount + " total · Box " + boxStr + note;
            }
            case MarkerResolver.Result.Tunnel t -> {
                // Only the positive axes have names. Any other direction prints its own name, e.g.
                // "west".
                String axisName = switch (t.direction()) {
                    case EAST  -> "X";
                    case SOUTH -> "Z";
                    case UP    -> "Y";
                    default    -> t.direction().getName();
                };
                yield placed + " · 2 total · Tunnel (" + axisName + "-axis, shift-RC to start)";
            }
            case MarkerResolver.Result.NeedMore nm ->
                placed + " · " + nm.reason();
            case MarkerResolver.Result.Invalid inv ->
                placed + " · ⚠ " + inv.reason();
        };
    }

    /** {@code "W×H×D"} format used in the marker message. */
    private static String boxDimensions(BoundingBox box) {
        // BoundingBox spans are inclusive. A box from x=0 to x=4 has an X span of 5.
        int w = box.getXSpan();
        int h = box.getYSpan();
        int d = box.getZSpan();
        return w + "×" + h + "×" + d;
    }

}
