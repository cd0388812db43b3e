package com.zalneto.mininggolem.area;

import com.zalneto.mininggolem.config.Config;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Turns the wand's area markers into a work area: a box, a quarry reaching down from the marker
 * plane, or a tunnel. The rules match what {@code WandSelectionHighlighter} previews.
 */
public final class MarkerResolver {

    private MarkerResolver() {}

    /** What a marker set resolves to. */
    public sealed interface Result {
        /** An inclusive box; note is "" when there is none. */
        record Ok(BoundingBox box, String note) implements Result {}
        /** A tunnel dug from origin along direction; heading is +1 or -1. */
        record Tunnel(BlockPos origin, Direction direction, int heading) implements Result {}
        record NeedMore(String reason) implements Result {}
        record Invalid(String reason) implements Result {}
    }

    /**
     * Resolves the markers, in placement order. Every caller passes {@link Direction#UP} as the
     * hint and {@link Config#get()}; the Config accessors are static and read the current
     * instance, so the quarry depth is read through them.
     */
    public static Result resolveBox(List<BlockPos> markers, Direction golemSideHint, Config cfg) {
        int n = markers.size();
        if (n < 2) {
            int missing = 2 - n;
            return new Result.NeedMore(missing + " more marker" + (missing == 1 ? "" : "s")
                    + " needed for a box, quarry or tunnel");
        }
        if (n == 2) {
            BlockPos a = markers.get(0);
            BlockPos b = markers.get(1);
            int dx = b.getX() - a.getX();
            int dy = b.getY() - a.getY();
            int dz = b.getZ() - a.getZ();
            int diffAxes = (dx != 0 ? 1 : 0) + (dy != 0 ? 1 : 0) + (dz != 0 ? 1 : 0);
            // One differing axis: a tunnel from the first marker towards the second. Only the
            // positive direction of each axis is used; the heading carries the sign.
            if (diffAxes == 1) {
                if (dx != 0) return new Result.Tunnel(a, Direction.EAST, Integer.signum(dx));
                if (dz != 0) return new Result.Tunnel(a, Direction.SOUTH, Integer.signum(dz));
                return new Result.Tunnel(a, Direction.UP, Integer.signum(dy));
            }
            // Same Y, differing on X and Z: a quarry footprint on the marker plane, dug down. The
            // area includes the marker plane and is horizontalUnboundedCap blocks deep.
            if (dy == 0 && dx != 0 && dz != 0) {
                int depth = Config.horizontalUnboundedCap();
                if (depth < 1) {
                    return new Result.Invalid("quarry depth limit is " + depth
                            + " (horizontalUnboundedCap must be at least 1)");
                }
                BoundingBox box = new BoundingBox(
                        Math.min(a.getX(), b.getX()), a.getY() - depth + 1, Math.min(a.getZ(), b.getZ()),
                        Math.max(a.getX(), b.getX()), a.getY(), Math.max(a.getZ(), b.getZ()));
                return new Result.Ok(box, "quarry, " + depth + " deep");
            }
        }
        // Any other set: the box enclosing every marker.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : markers) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        return new Result.Ok(new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ), "");
    }
}
