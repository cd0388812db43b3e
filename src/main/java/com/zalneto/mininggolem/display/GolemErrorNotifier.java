package com.zalneto.mininggolem.display;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.job.StatusTransitionRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sends chat warnings to job owners when a job's status transitions into an
 * error status, and reports a golem's current state to players who crouch and
 * look at it.
 *
 * <p>Status transitions are drained from
 * {@link com.zalneto.mininggolem.job.StatusTransitionRegistry} once per server
 * tick; crouch-look detection runs on {@link ServerTickEvents#END_LEVEL_TICK}.
 */
public final class GolemErrorNotifier {
    private GolemErrorNotifier() {}

    /** Last status recorded per job UUID, used to detect transitions. */
    private static final Map<UUID, String> LAST_BROADCAST_STATUS = new HashMap<>();

    /**
     * Crouch-look state: maps player UUID → currently looked-at job-golem UUID (or absent if not looking).
     * Used to identify when the player is looking at the same golem for the required tick count.
     */
    private static final Map<UUID, UUID> CROUCHLOOK_TARGET = new HashMap<>();
    /**
     * Crouch-look state: maps player UUID → number of consecutive ticks looking at CROUCHLOOK_TARGET.
     */
    private static final Map<UUID, Integer> CROUCHLOOK_TICKS = new HashMap<>();
    /** 2 seconds at 20 TPS = 40 ticks. */
    private static final int CROUCH_LOOK_THRESHOLD = 40;
    /** Maximum range for the crouch-look raytrace. */
    private static final double CROUCH_LOOK_RANGE = 16.0;

    /** Register the tick handlers. */
    public static void register() {
        // Per-level tick: crouch-look detection.
        ServerTickEvents.END_LEVEL_TICK.register(GolemErrorNotifier::onLevelTick);
        // Per-server tick: status-transition drain.
        ServerTickEvents.END_SERVER_TICK.register(GolemErrorNotifier::drainStatusTransitions);
        MiningGolemMod.LOGGER.info("[MiningGolem] GolemErrorNotifier registered");
    }

    // ── Per-level tick ──────────────────────────────────────────────────────

    private static void onLevelTick(ServerLevel level) {
        tickCrouchLook(level);
    }

    // ── Per-server tick ─────────────────────────────────────────────────────

    /**
     * Drains {@link com.zalneto.mininggolem.job.StatusTransitionRegistry} once per server tick.
     * For each dirty UUID: looks up the job, broadcasts only if the error status changed.
     */
    private static void drainStatusTransitions(MinecraftServer server) {
        if (StatusTransitionRegistry.isEmpty()) return;
        // The registry is emptied here. Each UUID is announced in the first level whose manager
        // knows it, and a UUID found in no level is dropped, not requeued.
        Set<UUID> dirty = StatusTransitionRegistry.drainAll();
        for (UUID uuid : dirty) {
            for (ServerLevel level : server.getAllLevels()) {
                var job = GolemJobManager.forLevel(level).get(uuid);
                if (job != null) {
                    broadcastIfTransition(level, job);
                    break;
                }
            }
        }
    }

    /**
     * A healthy status never sends anything. Healthy to error, or one error to a different error,
     * sends once. Repeating the same error stays silent.
     */
    private static void broadcastIfTransition(ServerLevel level, GolemJob job) {
        String currentStatus = job.getStatusText();
        String lastBroadcast = LAST_BROADCAST_STATUS.get(job.getUuid());

        boolean currentIsError = ChestDashboard.isErrorStatus(currentStatus);
        boolean lastWasError = ChestDashboard.isErrorStatus(lastBroadcast);

        if (!currentIsError) {
            // Recovered — update tracked state, no announcement.
            if (lastWasError) {
                LAST_BROADCAST_STATUS.put(job.getUuid(), currentStatus);
            }
            return;
        }

        // Currently erroring — announce only on first entry into error
        // OR transition to a different error status.
        boolean transitioned;
        if (!lastWasError) {
            transitioned = true;                                     // healthy → error
        } else {
            transitioned = !Objects.equals(currentStatus, lastBroadcast);  // status changed
        }
        if (!transitioned) return;

        // Transition INTO error — broadcast.
        LAST_BROADCAST_STATUS.put(job.getUuid(), currentStatus);

        // The owner is found by exact name among all online players on the server, in any level.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayerByName(job.getOwnerName());
        if (owner == null) return;  // owner offline — skip

        // Find the first live worker's current block position for the chat message.
        BlockPos workerPos = findFirstWorkerPos(level, job);
        // Falls back to the first live worker, then the first marker, then the first chest; with
        // none of these the text reads "(unknown)".
        if (workerPos == null) {
            // Fall back to first marker or first chest.
            if (!job.getMarkerPositions().isEmpty()) workerPos = job.getMarkerPositions().get(0);
            else if (!job.getChestPositions().isEmpty()) workerPos = job.getChestPositions().get(0);
        }

        String shortLabel = ChestDashboard.toShortLabel(currentStatus);
        String detail = buildDetail(currentStatus, shortLabel);

        String coordStr = workerPos != null
            ? "(" + workerPos.getX() + ", " + workerPos.getY() + ", " + workerPos.getZ() + ")"
            : "(unknown)";

        String msg;
        // The detail is dropped when it equals the label. For example, "Too dark — place torches"
        // gives "Golem at (1, 64, 2) — Too dark: place torches".
        if (detail != null && !detail.equals(shortLabel)) {
            msg = "Golem at " + coordStr + " — " + shortLabel + ": " + detail;
        } else {
            msg = "Golem at " + coordStr + " — " + shortLabel;
        }

        owner.sendSystemMessage(Component.empty()
            .append(Component.literal(msg)
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED).withBold(false))));
    }

    // ── Crouch-look detection ───────────────────────────────────────────────

    /**
     * For each online player in the level: if crouching, raytrace up to
     * {@value #CROUCH_LOOK_RANGE} blocks along their look vector and check
     * for a job worker golem. If found, increment the player's tick counter
     * for that golem; once the counter reaches {@value #CROUCH_LOOK_THRESHOLD},
     * send the golem's current state to the player via chat and reset the counter.
     */
    private static void tickCrouchLook(ServerLevel level) {
        // Runs once per level over that level's players only, and at the end removes entries for
        // any player no longer online, so players in other levels keep their counts.
        List<ServerPlayer> players = level.players();
        Set<UUID> activePlayers = new HashSet<>();

        for (ServerPlayer player : players) {
            UUID pid = player.getUUID();
            activePlayers.add(pid);

            if (!player.isShiftKeyDown()) {
                // Not crouching — reset state for this player.
                CROUCHLOOK_TARGET.remove(pid);
                CROUCHLOOK_TICKS.remove(pid);
                continue;
            }

            // Crouching — sample which golem is in the look ray.
            CopperGolem looked = findLookedAtJobGolem(player, level);
            UUID lookedUuid = (looked != null) ? looked.getUUID() : null;

            UUID prevTarget = CROUCHLOOK_TARGET.get(pid);
            if (!Objects.equals(lookedUuid, prevTarget)) {
                // Changed target (including breaking gaze) — restart counter.
                CROUCHLOOK_TARGET.put(pid, lookedUuid);
                // A new target starts at 1, so the first message comes on the 40th consecutive
                // tick on the same golem.
                CROUCHLOOK_TICKS.put(pid, 1); // this tick counts as 1
            } else if (lookedUuid != null) {
                // Still looking at same golem — increment.
                int ticks = CROUCHLOOK_TICKS.getOrDefault(pid, 0) + 1;
                CROUCHLOOK_TICKS.put(pid, ticks);

                // Fires only at exactly the threshold. The reset to 0 makes the next message
                // arrive 40 ticks later.
                if (ticks == CROUCH_LOOK_THRESHOLD) {
                    sendGolemStateToPlayer(player, looked, level);
                    // Reset so it fires again after another 2 seconds if still looking.
                    CROUCHLOOK_TICKS.put(pid, 0);
                }
            } else {
                // Was null target both ticks — just store and reset.
                CROUCHLOOK_TARGET.put(pid, null);
                CROUCHLOOK_TICKS.put(pid, 0);
            }
        }

        // Evict stale entries for players no longer on the server.
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) activePlayers.add(p.getUUID());
        CROUCHLOOK_TARGET.keySet().retainAll(activePlayers);
        CROUCHLOOK_TICKS.keySet().retainAll(activePlayers);
    }

    /**
     * Raycasts up to {@value #CROUCH_LOOK_RANGE} blocks along the player's look vector.
     * Returns the nearest {@link CopperGolem} job worker hit, or {@code null} if none.
     * Entity search is limited to the player's bounding box inflated by the ray range.
     */
    private static CopperGolem findLookedAtJobGolem(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.getEyePosition(1.0f);
        Vec3 view = player.getViewVector(1.0f);

        // Build a bounding box covering the full ray range for entity lookup.
        AABB search = player.getBoundingBox().inflate(CROUCH_LOOK_RANGE + 1.0);
        List<CopperGolem> nearby = level.getEntitiesOfClass(CopperGolem.class, search,
            Entity::isAlive);

        CopperGolem best = null;
        double bestDist = Double.MAX_VALUE;

        for (CopperGolem golem : nearby) {
            if (!isJobWorker(golem)) continue;

            // Vector from eye to golem center; reject golems behind the player or out of range.
            Vec3 toGolem = golem.position().add(0, golem.getBbHeight() / 2.0, 0).subtract(eye);
            double dot = toGolem.dot(view);
            if (dot < 0) continue; // golem is behind the player
            double dist = toGolem.length();
            if (dist > CROUCH_LOOK_RANGE) continue;

            // Check whether the ray passes within the golem's hitbox (inflated slightly for leniency).
            AABB inflated = golem.getBoundingBox().inflate(0.3);
            if (inflated.clip(eye, eye.add(view.scale(CROUCH_LOOK_RANGE))).isPresent()) {
                if (dist < bestDist) {
                    bestDist = dist;
                    best = golem;
                }
            }
        }
        return best;
    }

    /**
     * Returns {@code true} if the given golem has a mininggolem.job.<jobUuid> tag,
     * meaning it belongs to some job as a worker.
     */
    private static boolean isJobWorker(CopperGolem golem) {
        for (String tag : golem.entityTags()) {
            if (tag.startsWith("mininggolem.job.")) return true;
        }
        return false;
    }

    /**
     * Sends a chat message to the player describing the current state
     * of the looked-at golem.
     */
    private static void sendGolemStateToPlayer(ServerPlayer player, CopperGolem golem, ServerLevel level) {
        // Find the job this golem belongs to.
        GolemJob job = findJobForGolem(golem, level);

        BlockPos pos = golem.blockPosition();
        String coordStr = "(" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")";

        Component msg;
        if (job == null) {
            msg = Component.empty().append(Component.literal("Golem at " + coordStr + " — no job found")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.YELLOW)));
        } else {
            String statusText = job.getStatusText();
            boolean isError = ChestDashboard.isErrorStatus(statusText);
            boolean isPaused = job.isPaused();

            String state;
            ChatFormatting colour;

            // Same priority as the dashboard: an unexpired death note, then paused, then an error,
            // then the raw status.
            if (job.getLastDeathNote() != null && level.getGameTime() < job.getDeathNoteExpiryTick()) {
                state = job.getLastDeathNote();
                colour = ChatFormatting.RED;
            } else if (isPaused) {
                state = "Paused";
                colour = ChatFormatting.YELLOW;
            } else if (isError) {
                state = ChestDashboard.toShortLabel(statusText) + ": " + buildDetail(statusText, ChestDashboard.toShortLabel(statusText));
                colour = ChatFormatting.RED;
            } else {
                // A healthy non-blank status is shown raw; blank shows "Working".
                state = (statusText != null && !statusText.isBlank()) ? statusText : "Working";
                colour = ChatFormatting.GREEN;
            }

            msg = Component.empty().append(Component.literal(
                "Golem at " + coordStr + " — " + state)
                .withStyle(Style.EMPTY.withColor(colour).withBold(false)));
        }

        player.sendSystemMessage(msg);
    }

    /**
     * Resolves the current block position of the first live worker in the job.
     * Returns {@code null} if no live worker is found.
     */
    private static BlockPos findFirstWorkerPos(ServerLevel level, GolemJob job) {
        for (UUID uid : job.getWorkerUuids()) {
            Entity e = level.getEntity(uid);
            if (e != null && e.isAlive()) return e.blockPosition();
        }
        return null;
    }

    /**
     * Finds the {@link GolemJob} the given golem belongs to by scanning entity tags
     * for {@code mininggolem.job.<jobUuid>} and looking it up in {@link GolemJobManager}.
     * Without a valid tag, falls back to scanning all jobs' worker lists.
     */
    private static GolemJob findJobForGolem(CopperGolem golem, ServerLevel level) {
        UUID golemUuid = golem.getUUID();
        // The first parseable tag decides the result. If that job is not in this level's manager,
        // null is returned without trying the worker-list scan.
        for (String tag : golem.entityTags()) {
            if (!tag.startsWith("mininggolem.job.")) continue;
            String uuidStr = tag.substring("mininggolem.job.".length());
            try {
                // A malformed UUID throws IllegalArgumentException, and the loop moves on to the
                // next tag.
                UUID jobUuid = UUID.fromString(uuidStr);
                return GolemJobManager.forLevel(level).get(jobUuid);
            } catch (IllegalArgumentException ignored) {
                // malformed tag — skip
            }
        }
        // Fallback: scan all jobs for this worker UUID.
        for (GolemJob job : GolemJobManager.forLevel(level).all()) {
            if (job.getWorkerUuids().contains(golemUuid)) return job;
        }
        return null;
    }

    /**
     * Returns a descriptive detail string for a raw error status.
     * Returns {@code shortLabel} when {@code statusText} is null or blank.
     */
    static String buildDetail(String statusText, String shortLabel) {
        // The prefixes here must stay in step with isErrorStatus and toShortLabel. "Need a"
        // returns the whole status, giving "No Stone: Need a Stone Axe in linked chest".
        if (statusText == null || statusText.isBlank()) return shortLabel;

        if (statusText.startsWith("Locked")) {
            return "this librarian has already completed a trade. " +
                   "Replace the lectern + villager.";
        }
        if (statusText.startsWith("No villager")) {
            return "no unemployed villager found near a selected lectern. " +
                   "Place a lectern adjacent to a villager.";
        }
        if (statusText.startsWith("Too dark")) {
            // extract the part after the em-dash
            int dash = statusText.indexOf('—');
            // dash + 2 skips the dash and the following space.
            if (dash >= 0) return statusText.substring(dash + 2).trim();
            return "light up the area to at least light level 8.";
        }
        if (statusText.startsWith("Need a ")) {
            // Already specific: "Need a Stone Axe in linked chest" — show in full.
            return statusText;
        }
        if (statusText.startsWith("⏸") && statusText.contains("chests full")) {
            return "empty the linked chest to resume.";
        }
        if (statusText.startsWith("⏸") && statusText.contains("Chests full")) {
            return "empty the linked chest to resume.";
        }
        if (statusText.startsWith("Statue")) {
            return "golem has oxidised into a statue. Add an axe to the chest to scrape it clean.";
        }
        // This matches any "Farming" status, a wider prefix than isErrorStatus checks.
        if (statusText.startsWith("Farming")) {
            return "no farmland found in the selected area. Hoe some dirt blocks first.";
        }
        if (statusText.startsWith("No ")) {
            // e.g. "No Iron Pickaxe — target chest unreachable..." keep full string.
            return statusText;
        }
        // fallback: the raw status text
        return statusText;
    }

    /** For tests / lifecycle hooks — clears all internal tracking state. */
    public static void clear() {
        LAST_BROADCAST_STATUS.clear();
        CROUCHLOOK_TARGET.clear();
        CROUCHLOOK_TICKS.clear();
    }
}
