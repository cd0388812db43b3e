package com.zalneto.mininggolem.wand;

import com.zalneto.mininggolem.item.ModItems;
import com.zalneto.mininggolem.tasks.TradeRollerStrategy;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Server-side particle outliner for the wand selection. Every
 * {@value #INTERVAL_TICKS} ticks (0.5s) it scans online players for a wand in
 * the main or off hand and emits a green block-outline + a hover pop on
 * each marker / chest / task anchor position. Region previews and lectern hints
 * are sent only to the wand holder via {@link ServerLevel#sendParticles(net.minecraft.server.level.ServerPlayer,
 * net.minecraft.core.particles.ParticleOptions, boolean, boolean,
 * double, double, double, int, double, double, double, double)}; the block
 * outlines are broadcast in the level.
 *
 * <p>Outline colour: green {@code #4DFF4D} particles at the midpoints of all
 * 12 edges of each marked block.
 */
public final class WandSelectionHighlighter {

    /**
     * At 20 ticks per second, 10 ticks is 0.5s.
     */
    private static final int INTERVAL_TICKS = 10; // 0.5s
    private static final int GREEN_RGB = 0x4DFF4D;
    private static final int UNLOCKED_HINT_RGB = 0xFFE066;
    private static final int LOCKED_HINT_RGB = 0xFF5050;
    // Lectern discovery is a short-range scan around the player each wand tick.
    private static final int LECTERN_HINT_RADIUS_XZ = 16;
    private static final int LECTERN_HINT_RADIUS_Y = 3;
    // Outline dust for marked blocks, and warm / red hint dust above lecterns.
    private static final DustParticleOptions GREEN_DUST =
            new DustParticleOptions(GREEN_RGB, 1.4f);
    private static final DustParticleOptions UNLOCKED_HINT_DUST =
            new DustParticleOptions(UNLOCKED_HINT_RGB, 1.2f);
    private static final DustParticleOptions LOCKED_HINT_DUST =
            new DustParticleOptions(LOCKED_HINT_RGB, 1.2f);

    /**
     * Soft pale-cyan dust used for region previews (AABB edges between two
     * marker corners). Slightly smaller than {@link #GREEN_DUST} so committed
     * markers visually dominate and the preview reads as a lightweight overlay.
     */
    private static final DustParticleOptions PREVIEW_DUST =
            new DustParticleOptions(0xAADDFF, 1.0f);

    /**
     * Sample density along each preview edge: one dust dot roughly every
     * block, capped at {@link #MAX_PARTICLES_PER_EDGE} steps so long preview
     * edges don't flood particle counts.
     */
    private static final int MAX_PARTICLES_PER_EDGE = 32;

    private WandSelectionHighlighter() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Keying off the server tick count draws every player on the same ticks (0, 10, 20,
            // ...) rather than per-player phases.
            if (server.getTickCount() % INTERVAL_TICKS != 0) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                tickPlayer(player);
            }
        });
    }

    private static void tickPlayer(ServerPlayer player) {
        // Prefer the main-hand wand; fall back to the off-hand.
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // When both hands hold a wand, the main hand's selection is shown.
        ItemStack wand = main.is(ModItems.GOLEM_WAND) ? main
                : off.is(ModItems.GOLEM_WAND) ? off
                : ItemStack.EMPTY;
        if (wand.isEmpty()) return;

        ServerLevel level = player.level();
        List<BlockPos> markers = WandSelection.getMarkers(wand);
        List<BlockPos> chests = WandSelection.getChests(wand);
        BlockPos anchor = WandSelection.getTaskAnchor(wand);

        // A position that is in more than one list, for example both a marker and a chest, gets
        // its outline sent once per list.
        for (BlockPos p : markers) emitOutline(level, p);
        for (BlockPos p : chests) emitOutline(level, p);
        if (anchor != null) emitOutline(level, anchor);

        // Region preview: when the wand has 2+ markers, draw a preview of the
        // selected area using the soft preview dust.
        if (markers.size() >= 2) {
            // The preview only reads the markers. Chests and the anchor never shape a region
            // preview.
            emitRegionPreview(level, player, markers);
        }

        // Always-on lectern hints: a warm dot above lecterns whose profession
        // is not locked, red for locked ones. Player-local and short-range.
        emitLecternHints(level, player, markers);
    }

    /**
     * Render the region preview. With exactly two markers, pairs differing on
     * one axis get a tunnel preview, same-elevation pairs get a quarry
     * footprint preview, and other pairs get the full AABB. With more markers,
     * AABB edges are drawn between every adjacent pair.
     */
    private static void emitRegionPreview(
            ServerLevel level,
            ServerPlayer player,
            List<BlockPos> markers
    ) {
        int n = markers.size();
        if (n == 2) {
            BlockPos a = markers.get(0);
            BlockPos b = markers.get(1);
            int dx = Math.abs(a.getX() - b.getX());
            int dy = Math.abs(a.getY() - b.getY());
            int dz = Math.abs(a.getZ() - b.getZ());
            // Counts how many axes differ. Two markers on the same block give 0, fall through to
            // the dy == 0 branch, and show a one-block footprint.
            int diffAxes = (dx > 0 ? 1 : 0) + (dy > 0 ? 1 : 0) + (dz > 0 ? 1 : 0);
            if (diffAxes == 1) {
                // Tunnel preview: pair differs on exactly one axis.
                emitTunnelPreview(level, player, a, b, dx, dy, dz);
                return;
            }
            // Reached with X and Z both differing and the same Y, or with identical markers.
            if (dy == 0) {
                // Same-elevation pair = quarry footprint cue.
                emitQuarryFootprintPreview(level, player, a, b);
                return;
            }
            // General fallback: full AABB.
            emitAabbEdges(level, player, BoundingBox.fromCorners(a, b));
            return;
        }
        // With three or more markers, each consecutive pair in list order gets its own box. For
        // example, 3 markers give 2 boxes, not one box around all of them.
        for (int i = 0; i < n - 1; i++) {
            BlockPos a = markers.get(i);
            BlockPos b = markers.get(i + 1);
            emitAabbEdges(level, player, BoundingBox.fromCorners(a, b));
        }
    }

    /**
     * Render a single box's 12 edges as sparse preview dust samples. The box
     * covers whole blocks, so the max corner is extended by one.
     */
    private static void emitAabbEdges(
            ServerLevel level,
            ServerPlayer player,
            BoundingBox box
    ) {
        double x0 = box.minX();
        double y0 = box.minY();
        double z0 = box.minZ();
        // BoundingBox max is inclusive, so adding 1 puts the edges on the outer block faces. For
        // example, minX = maxX = 5 spans 5.0 to 6.0.
        double x1 = box.maxX() + 1.0;
        double y1 = box.maxY() + 1.0;
        double z1 = box.maxZ() + 1.0;

        // Bottom face
        emitEdge(level, player, x0, y0, z0, x1, y0, z0);
        emitEdge(level, player, x0, y0, z1, x1, y0, z1);
        emitEdge(level, player, x0, y0, z0, x0, y0, z1);
        emitEdge(level, player, x1, y0, z0, x1, y0, z1);
        // Top face
        emitEdge(level, player, x0, y1, z0, x1, y1, z0);
        emitEdge(level, player, x0, y1, z1, x1, y1, z1);
        emitEdge(level, player, x0, y1, z0, x0, y1, z1);
        emitEdge(level, player, x1, y1, z0, x1, y1, z1);
        // Vertical corners
        emitEdge(level, player, x0, y0, z0, x0, y1, z0);
        emitEdge(level, player, x1, y0, z0, x1, y1, z0);
        emitEdge(level, player, x0, y0, z1, x0, y1, z1);
        emitEdge(level, player, x1, y0, z1, x1, y1, z1);
    }

    /**
     * Tunnel preview. For a horizontal tunnel (markers differ on X or Z only),
     * render a 1-wide, 2-tall box along the tunnel axis starting at the lower
     * marker Y. For a vertical pair (markers differ on Y only), render a 1x1
     * column at the first marker's XZ between the two Y values.
     */
    private static void emitTunnelPreview(
            ServerLevel level,
            ServerPlayer player,
            BlockPos a,
            BlockPos b,
            int dx,
            int dy,
            int dz
    ) {
        if (dx > 0) {
            // Horizontal along X at fixed Y and Z.
            int minX = Math.min(a.getX(), b.getX());
            int maxX = Math.max(a.getX(), b.getX());
            int baseY = Math.min(a.getY(), b.getY());
            int baseZ = Math.min(a.getZ(), b.getZ());
            // Y runs from baseY to baseY + 1 inclusive, which makes a 2-block-tall box. Only X
            // differs here, so the min of Y and of Z equals both markers' values.
            BoundingBox box = new BoundingBox(
                    minX, baseY, baseZ, maxX, baseY + 1, baseZ
            );
            emitAabbEdges(level, player, box);
        } else if (dz > 0) {
            // Horizontal along Z at fixed Y, X = marker X.
            int minZ = Math.min(a.getZ(), b.getZ());
            int maxZ = Math.max(a.getZ(), b.getZ());
            int baseY = Math.min(a.getY(), b.getY());
            int baseX = Math.min(a.getX(), b.getX());
            BoundingBox box = new BoundingBox(
                    baseX, baseY, minZ, baseX, baseY + 1, maxZ
            );
            emitAabbEdges(level, player, box);
        } else {
            // Pure vertical (dy > 0). 1x1 column at marker XZ.
            int minY = Math.min(a.getY(), b.getY());
            int maxY = Math.max(a.getY(), b.getY());
            // In this branch only Y differs, so a and b share X and Z.
            int baseX = a.getX();
            int baseZ = a.getZ();
            BoundingBox box = new BoundingBox(
                    baseX, minY, baseZ, baseX, maxY, baseZ
            );
            emitAabbEdges(level, player, box);
        }
    }

    /**
     * Quarry preview — markers[0] + markers[1] on the same elevation (same Y).
     * Renders the footprint's outline plus End Rod particles below the
     * footprint's centre at 4, 8 and 12 blocks down.
     */
    private static void emitQuarryFootprintPreview(
            ServerLevel level,
            ServerPlayer player,
            BlockPos a,
            BlockPos b
    ) {
        BoundingBox footprint = BoundingBox.fromCorners(a, b);
        // Footprint rectangle on the marker plane.
        emitAabbEdges(level, player, footprint);
        // Reference points below the rectangle's centre at 4 / 8 / 12 blocks.
        double cx = (footprint.minX() + footprint.maxX()) / 2.0 + 0.5;
        double cz = (footprint.minZ() + footprint.maxZ()) / 2.0 + 0.5;
        // minY is the shared marker Y because dy is 0. The dots sit at that Y minus 4, 8 and 12:
        // three particles per tick, sent only to the holder.
        double topY = footprint.minY();
        for (int drop = 4; drop <= 12; drop += 4) {
            sendToPlayer(
                    level,
                    player,
                    ParticleTypes.END_ROD,
                    cx,
                    topY - drop,
                    cz,
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
        }
    }

    /**
     * Linearly interpolate dust dots between two world points along a single
     * edge. The step count follows the segment length, capped at
     * {@link #MAX_PARTICLES_PER_EDGE}.
     */
    private static void emitEdge(
            ServerLevel level,
            ServerPlayer player,
            double x0, double y0, double z0,
            double x1, double y1, double z1
    ) {
        double length = Math.sqrt((x1 - x0) * (x1 - x0)
                + (y1 - y0) * (y1 - y0)
                + (z1 - z0) * (z1 - z0));
        // Edges shorter than this would give a tiny step count. The threshold also keeps steps at
        // least 1 below, so t never divides by zero.
        if (length < 0.01) {
            // Degenerate edge (the two ends coincide): a single particle.
            sendToPlayer(
                    level,
                    player,
                    PREVIEW_DUST,
                    (x0 + x1) / 2.0,
                    (y0 + y1) / 2.0,
                    (z0 + z1) / 2.0,
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0
            );
            return;
        }
        // One step per started block, with both ends drawn. A 5-block edge gives 6 dots; a
        // 100-block edge is capped to 32 steps, or 33 dots.
        int steps = Math.min((int) Math.ceil(length), MAX_PARTICLES_PER_EDGE);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / (double) steps;
            double px = x0 + t * (x1 - x0);
            double py = y0 + t * (y1 - y0);
            double pz = z0 + t * (z1 - z0);
            sendToPlayer(level, player, PREVIEW_DUST, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void emitLecternHints(
            ServerLevel level,
            ServerPlayer player,
            List<BlockPos> selectedMarkers
    ) {
        BlockPos pp = player.blockPosition();
        // The scan covers 33 x 7 x 33 = 7,623 block states per wand holder on each active tick.
        for (int dx = -LECTERN_HINT_RADIUS_XZ; dx <= LECTERN_HINT_RADIUS_XZ; dx++) {
            for (int dy = -LECTERN_HINT_RADIUS_Y; dy <= LECTERN_HINT_RADIUS_Y; dy++) {
                for (int dz = -LECTERN_HINT_RADIUS_XZ; dz <= LECTERN_HINT_RADIUS_XZ; dz++) {
                    BlockPos p = pp.offset(dx, dy, dz);
                    if (!level.getBlockState(p).is(Blocks.LECTERN)) continue;
                    // Marked lecterns are skipped because they already carry the green outline.
                    // Lecterns held only as chests or the anchor still get a hint.
                    if (selectedMarkers.contains(p)) continue;
                    boolean locked = TradeRollerStrategy.isLecternProfessionLocked(level, p);
                    DustParticleOptions dust = locked ? LOCKED_HINT_DUST : UNLOCKED_HINT_DUST;
                    sendToPlayer(
                            level,
                            player,
                            dust,
                            p.getX() + 0.5,
                            p.getY() + 1.15,
                            p.getZ() + 0.5,
                            1,
                            0.0,
                            0.0,
                            0.0,
                            0.0
                    );
                }
            }
        }
    }

    /**
     * Send a particle to a single player through the
     * {@link ServerLevel#sendParticles} overload with an explicit recipient.
     */
    private static <T extends ParticleOptions> void sendToPlayer(
            ServerLevel level,
            ServerPlayer player,
            T particle,
            double x,
            double y,
            double z,
            int count,
            double dx,
            double dy,
            double dz,
            double speed
    ) {
        // The recipient overload means only this player sees the particle, unlike emitOutline's
        // sends.
        level.sendParticles(player, particle, true, false, x, y, z, count, dx, dy, dz, speed);
    }

    private static void emitOutline(ServerLevel level, BlockPos pos) {
        double x0 = pos.getX();
        double y0 = pos.getY();
        double z0 = pos.getZ();
        double x1 = x0 + 1.0;
        double y1 = y0 + 1.0;
        double z1 = z0 + 1.0;

        // One particle at the midpoint of each of the block's 12 edges.
        double[][] points = {
                // Bottom face
                {(x0 + x1) / 2, y0, z0}, {(x0 + x1) / 2, y0, z1},
                {x0, y0, (z0 + z1) / 2}, {x1, y0, (z0 + z1) / 2},
                // Top face
                {(x0 + x1) / 2, y1, z0}, {(x0 + x1) / 2, y1, z1},
                {x0, y1, (z0 + z1) / 2}, {x1, y1, (z0 + z1) / 2},
                // Vertical edges
                {x0, (y0 + y1) / 2, z0}, {x1, (y0 + y1) / 2, z0},
                {x0, (y0 + y1) / 2, z1}, {x1, (y0 + y1) / 2, z1}
        };
        for (double[] p : points) {
            // This overload has no recipient, so nearby players in the level see the outline too,
            // not just the holder.
            level.sendParticles(GREEN_DUST, p[0], p[1], p[2], 1, 0, 0, 0, 0);
        }
        // A soft hover pulse on top to read as "alive"
        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                (x0 + x1) / 2, y1 + 0.1, (z0 + z1) / 2,
                1, 0.05, 0.05, 0.05, 0
        );
    }
}
