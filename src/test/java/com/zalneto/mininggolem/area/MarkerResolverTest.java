/*
 * Checks each outcome of MarkerResolver.resolveBox: too few markers, tunnels on the three axes
 * with signed headings, enclosing boxes, and the quarry with its depth limit. Config is loaded
 * from a temporary folder first, because the quarry depth comes from the current static config.
 */
package com.zalneto.mininggolem.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.zalneto.mininggolem.config.Config;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkerResolverTest {

    private static MarkerResolver.Result resolve(BlockPos... markers) {
        return MarkerResolver.resolveBox(List.of(markers), Direction.UP, Config.get());
    }

    @Test
    void markersResolveToNeedMoreTunnelBoxOrQuarry(@TempDir Path gameDir) throws Exception {
        Config.load(gameDir);
        assertInstanceOf(MarkerResolver.Result.NeedMore.class, resolve());
        assertInstanceOf(MarkerResolver.Result.NeedMore.class, resolve(new BlockPos(0, 0, 0)));

        BlockPos origin = new BlockPos(5, -60, 5);
        assertEquals(new MarkerResolver.Result.Tunnel(origin, Direction.EAST, 1), resolve(origin, new BlockPos(15, -60, 5)));
        assertEquals(new MarkerResolver.Result.Tunnel(origin, Direction.SOUTH, -1), resolve(origin, new BlockPos(5, -60, 0)));
        // Only Y differs, so the tunnel runs on UP and the heading of -1 carries the downward
        // sign.
        assertEquals(new MarkerResolver.Result.Tunnel(origin, Direction.UP, -1), resolve(origin, new BlockPos(5, -64, 5)));

        assertEquals(new MarkerResolver.Result.Ok(new BoundingBox(0, -60, 0, 4, -56, 4), ""),
                resolve(new BlockPos(4, -60, 0), new BlockPos(0, -56, 4)));
        // Three markers always take the enclosing-box path: X from 0 to 6, Y from -60 to -50, Z
        // from -2 to 3.
        assertEquals(new MarkerResolver.Result.Ok(new BoundingBox(0, -60, -2, 6, -50, 3), ""),
                resolve(new BlockPos(0, -60, 0), new BlockPos(6, -50, 3), new BlockPos(2, -55, -2)));

        // Two markers on one level with X and Z apart: a quarry footprint reaching down.
        MarkerResolver.Result.Ok quarry = assertInstanceOf(MarkerResolver.Result.Ok.class,
                resolve(new BlockPos(0, 10, 0), new BlockPos(-4, 10, 6)));
        // The resolver puts the bottom at Y - depth + 1, so a bottom of 10 - 63 means the default
        // depth is 64, counting the marker plane at Y 10. X and Z span the two markers' minimum
        // and maximum.
        assertEquals(new BoundingBox(-4, 10 - 63, 0, 0, 10, 6), quarry.box());

        Files.writeString(gameDir.resolve("config").resolve("mininggolem.json"), "{\"horizontalUnboundedCap\": 0}");
        Config.load(gameDir);
        // A cap of 0 fails the at-least-1 check, so the same quarry markers now give Invalid.
        assertInstanceOf(MarkerResolver.Result.Invalid.class, resolve(new BlockPos(0, 10, 0), new BlockPos(-4, 10, 6)));
        // A folder with no config file falls back to defaults, so later tests that read the shared
        // static config don't see the cap of 0.
        Config.load(gameDir.resolve("defaults"));
    }
}
