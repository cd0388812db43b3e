package com.zalneto.mininggolem.display;

import com.mojang.math.Transformation;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Attaches a TextDisplay nameplate (front and back face) above the first linked
 * chest of a registered job. There is one plate per job.
 *
 * <p>Updates are batched: we only call {@link Display.TextDisplay#setText(Component)}
 * when the displayed text would actually change.
 */
public final class ChestDashboard {
    private ChestDashboard() {}

    public enum HeaderType {
        QUARRY, TUNNEL, BOX;
        /**
         * The larger horizontal span is compared against the height with a 1.5 ratio, and ties
         * fall through to BOX. For example, x=4, z=6, y=10 gives hSpan 6 and 10 > 9, so QUARRY;
         * x=20, z=3, y=5 gives 20 > 7.5, so TUNNEL; 6, 6, 8 gives BOX.
         */
        public static HeaderType fromArea(int xSpan, int ySpan, int zSpan) {
            int hSpan = Math.max(xSpan, zSpan);
            if (ySpan > hSpan * 1.5) return QUARRY;
            if (hSpan > ySpan * 1.5) return TUNNEL;
            return BOX;
        }
    }

    /** Last text pushed onto the dashboard displays, keyed by job UUID. */
    private static final Map<UUID, Component> LAST_PUSHED = new ConcurrentHashMap<>();

    /**
     * Runs when the job is flagged dirty, and also every dashboardRefreshTicks game ticks, because
     * the live worker count and the death-note expiry change without setting the flag. The refresh
     * interval must be positive, since a zero divisor throws ArithmeticException.
     */
    public static void refresh(ServerLevel level, GolemJob job) {
        boolean dirty = job.isDashboardDirty();
        boolean periodic = (level.getGameTime() % Config.dashboardRefreshTicks()) == 0L;
        if (!dirty && !periodic) return;

        List<BlockPos> chestPositions = job.getChestPositions();
        // With no chest there is nowhere to anchor, so both plates are removed. The flag is
        // cleared so the next tick does not repeat this.
        if (chestPositions.isEmpty()) {
            despawn(level, job);
            job.clearDashboardDirty();
            return;
        }
        // Plates standing over another chest than the first are removed, to be spawned above it.
        Display.TextDisplay placed = findExisting(level, job.getDashboardEntityUuid());
        if (placed != null && !placed.blockPosition().equals(chestPositions.get(0).above())) despawn(level, job);

        Component text = buildText(level, job);
        Component lastPushed = LAST_PUSHED.get(job.getUuid());
        // Identical text returns before the lookups below, so a plate removed by other means is
        // only respawned once the text changes or despawn has dropped the cache entry.
        if (lastPushed != null && lastPushed.equals(text)) {
            job.clearDashboardDirty();
            return;
        }

        // Anchor on first chest.
        BlockPos anchor = chestPositions.get(0).above();
        // Front and back are resolved separately, so only a missing one is respawned. The new
        // UUIDs are stored on the job so later refreshes and despawn can find them.
        Display.TextDisplay frontDisplay = findExisting(level, job.getDashboardEntityUuid());
        if (frontDisplay == null) {
            frontDisplay = spawnDashboard(level, anchor, false /* front-facing */);
            job.setDashboardEntityUuid(frontDisplay.getUUID());
        }
        Display.TextDisplay backDisplay = findExisting(level, job.getDashboardEntityUuidBack());
        if (backDisplay == null) {
            backDisplay = spawnDashboard(level, anchor, true /* back-facing */);
            job.setDashboardEntityUuidBack(backDisplay.getUUID());
        }
        frontDisplay.setText(text);
        backDisplay.setText(text);
        // The cache is updated only after both plates hold the new text.
        LAST_PUSHED.put(job.getUuid(), text);
        job.clearDashboardDirty();
    }

    /**
     * The UUIDs are cleared even when the entity is not found or already dead, so the next refresh
     * spawns fresh plates. Dropping the cache makes that refresh push its text unconditionally.
     */
    public static void despawn(ServerLevel level, GolemJob job) {
        UUID frontUuid = job.getDashboardEntityUuid();
        if (frontUuid != null) {
            Entity entity = level.getEntity(frontUuid);
            if (entity != null && entity.isAlive()) entity.discard();
            job.setDashboardEntityUuid(null);
        }
        UUID backUuid = job.getDashboardEntityUuidBack();
        if (backUuid != null) {
            Entity entity = level.getEntity(backUuid);
            if (entity != null && entity.isAlive()) entity.discard();
            job.setDashboardEntityUuidBack(null);
        }
        LAST_PUSHED.remove(job.getUuid());
    }

    /**
     * Spawn a chest dashboard TextDisplay. When {@code back} is true the display is
     * given a 180° Y-rotation transformation so its text reads correctly from behind the chest.
     */
    private static Display.TextDisplay spawnDashboard(ServerLevel level, BlockPos anchor, boolean back) {
        Display.TextDisplay display = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.MOB_SUMMONED);
        // create can return null, so the entity is constructed directly in that case.
        if (display == null) display = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
        // Centres the plate in the block one above the chest.
        display.setPos(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        // A fixed plate does not turn toward the viewer, which is why a second, back-facing plate
        // is spawned.
        display.setBillboardConstraints(Display.BillboardConstraints.FIXED);
        // Translucent black background = readable plate over the world.
        display.setBackgroundColor(0x80000000);

        // TextDisplay flag byte: set bit 0x08, clear bits 0x10 and 0x02.
        byte currentFlags = display.getFlags();
        currentFlags = (byte)((currentFlags | 0x08) & ~0x10);
        currentFlags = (byte)(currentFlags & ~0x02);
        display.setFlags(currentFlags);

        display.setLineWidth(300);
        // Half the default view range.
        display.setViewRange(0.5F);
        // The front plate keeps the default transformation.
        if (back) {
            // Rotate 180° around Y so the text face faces backward — readable from the chest's far side.
            Quaternionf rot180y = new Quaternionf().rotateY((float) Math.PI);
            Quaternionf identityQ = new Quaternionf();
            Vector3f zeroT = new Vector3f(0f, 0f, 0f);
            Vector3f oneS  = new Vector3f(1f, 1f, 1f);
            // Translation zero, left rotation 180° about Y, scale one, right rotation identity.
            // Only the orientation differs, so both plates share the same position.
            display.setTransformation(new Transformation(zeroT, rot180y, oneS, identityQ));
        }
        level.addFreshEntity(display);
        return display;
    }

    /** Returns {@code true} if the raw status string describes an error or paused state. */
    static boolean isErrorStatus(String statusText) {
        if (statusText == null || statusText.isBlank()) return false;
        if (statusText.startsWith("⏸")) return true;
        if (statusText.startsWith("Need ")) return true;
        if (statusText.startsWith("No ")) return true;
        if (statusText.startsWith("Waiting for copper")) return true;
        if (statusText.startsWith("Too dark")) return true;
        if (statusText.startsWith("Locked")) return true;
        if (statusText.startsWith("No villager")) return true;
        if (statusText.startsWith("Blocked")) return true;
        if (statusText.startsWith("Statue")) return true;
        if (statusText.startsWith("Missing tool")) return true;
        if (statusText.startsWith("AFK target not mineable")) return true;
        if (statusText.startsWith("Farming — no farmland")) return true;
        if (statusText.startsWith("Respawn cooldown")) return true;
        if (statusText.startsWith("Returning to base")) return true;
        return false;
    }

    /** Human-readable label for a raw error status string. */
    static String toShortLabel(String statusText) {
        if (statusText == null || statusText.isBlank()) return "Error";
        // These exact pause texts are checked before the general pause branch. Both casings of
        // "chests full" are tested because contains is case-sensitive.
        if (statusText.startsWith("⏸ PAUSED") || statusText.startsWith("⏸ Program — PAUSED"))
            return "Paused";
        if (statusText.startsWith("⏸") && statusText.contains("chests full"))
            return "Chests full";
        if (statusText.startsWith("⏸") && statusText.contains("Chests full"))
            return "Chests full";
        if (statusText.startsWith("⏸")) {
            // e.g. "⏸ AFK — Need a Stone Axe in linked chest" → strip up to the dash
            String rest = statusText.substring(1).trim();
            int dash = rest.indexOf('—');
            return dash >= 0 ? rest.substring(dash + 1).trim() : rest;
        }
        // Must stay ahead of the generic "Need " branch. Only the first word is kept, lowercased,
        // then capitalised: "Need a IRON Pickaxe" gives "No Iron".
        if (statusText.startsWith("Need a ")) {
            // e.g. "Need a Stone Axe in linked chest" → "No Stone"
            String rest = statusText.substring("Need a ".length());
            // tool word up to the first space
            int space = rest.indexOf(' ');
            String tool = space >= 0 ? rest.substring(0, space) : rest;
            return "No " + capitalize(tool.toLowerCase());
        }
        if (statusText.startsWith("Need ")) {
            // Generic "Need X in linked chest" (non-tool)
            String rest = statusText.substring("Need ".length());
            int paren = rest.indexOf('(');
            int inIdx = rest.indexOf(" in");
            // Cuts at whichever of "(" or " in" comes first, otherwise keeps everything: "Need 4
            // Copper (have 1)" gives "Need 4 Copper".
            int end = paren >= 0 && inIdx >= 0 ? Math.min(paren, inIdx)
                      : paren >= 0 ? paren : inIdx >= 0 ? inIdx : rest.length();
            return "Need " + rest.substring(0, end).trim();
        }
        if (statusText.startsWith("No ")) {
            // "No Oak Log — vein done. Place four..." → "No Oak Log"
            int dash = statusText.indexOf('—');
            // Without a dash, the full status is returned.
            return dash >= 0 ? statusText.substring(0, dash).trim() : statusText;
        }
        if (statusText.startsWith("Waiting for copper")) return "No materials";
        if (statusText.startsWith("Too dark")) return "Too dark";
        if (statusText.startsWith("Locked")) return "Locked villager";
        if (statusText.startsWith("No villager")) return "No villager";
        if (statusText.startsWith("Blocked")) return "Path blocked";
        if (statusText.startsWith("Statue")) return "No axe";
        if (statusText.startsWith("Missing tool")) return "Missing tool";
        if (statusText.startsWith("AFK target not mineable")) return "Bad target";
        if (statusText.startsWith("Farming — no farmland")) return "No farmland";
        // Index 18 lies past "Respawn cooldown ", so the next word is kept: "Respawn cooldown 12s
        // left" gives "Respawn cooldown 12s".
        if (statusText.startsWith("Respawn cooldown")) {
            // cut at the first space found from index 18 onward
            int space = statusText.indexOf(' ', 18);
            return space >= 0 ? statusText.substring(0, space) : statusText;
        }
        if (statusText.startsWith("Returning to base")) return "No pickaxe";
        // fallback: first 20 chars
        return statusText.length() > 20 ? statusText.substring(0, 20) : statusText;
    }

    private static String capitalize(String s) {
        // Only the first character changes; null and empty are returned as is.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Priority is an unexpired death note, then paused, then an error status. A healthy job yields
     * an empty component, so the plate stays but shows nothing. An expired death note is cleared
     * on the job here.
     */
    private static Component buildText(ServerLevel level, GolemJob job) {
        int liveWorkers = 0;
        for (UUID uid : job.getWorkerUuids()) {
            // Counts only worker UUIDs that resolve to an entity in this level.
            if (level.getEntity(uid) != null) liveWorkers++;
        }
        String deathNote = job.getLastDeathNote();
        if (deathNote != null) {
            if (level.getGameTime() < job.getDeathNoteExpiryTick()) {
                // The death note is shown alone, without the worker count.
                return Component.empty().append(Component.literal(deathNote)
                    .withStyle(Style.EMPTY.withColor(ChatFormatting.RED)));
            } else {
                job.setLastDeathNote(null);
            }
        }
        if (job.isPaused()) {
            // Only exactly 1 is singular; 0 gives "0 golems".
            String golemWord = liveWorkers == 1 ? "golem" : "golems";
            return Component.empty()
                .append(Component.literal(liveWorkers + " " + golemWord + " · ")
                    .withStyle(Style.EMPTY.withColor(ChatFormatting.YELLOW)))
                .append(Component.literal("Paused")
                    .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.YELLOW).withBold(false)));
        }
        String statusText = job.getStatusText();
        if (isErrorStatus(statusText)) {
            String label = toShortLabel(statusText);
            String golemWord = liveWorkers == 1 ? "golem" : "golems";
            return Component.empty()
                .append(Component.literal(liveWorkers + " " + golemWord + " · ")
                    .withStyle(Style.EMPTY.withColor(ChatFormatting.RED)))
                .append(Component.literal(label)
                    .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.RED).withBold(false)));
        }
        return Component.empty();
    }

    /**
     * Returns null for a null UUID, a non-TextDisplay entity or a dead one; the caller then spawns
     * a replacement.
     */
    private static Display.TextDisplay findExisting(ServerLevel level, UUID uuid) {
        if (uuid == null) return null;
        Entity entity = level.getEntity(uuid);
        return (entity instanceof Display.TextDisplay td && entity.isAlive()) ? td : null;
    }
}
