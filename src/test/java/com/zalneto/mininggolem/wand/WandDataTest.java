/*
 * Tests the data stored on a wand item stack: marker and chest selection toggling and clearing,
 * and the job references and owner name imprinted on it. A last test, on a TestServer, checks that
 * the offhand item set aside while the manifest book is open comes back. The first two tests need
 * no server and use a plain stick as the stack.
 */
package com.zalneto.mininggolem.wand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WandDataTest {

    @Test
    void selectionTogglesAndClears() {
        ItemStack wand = new ItemStack(Items.STICK);
        BlockPos a = new BlockPos(1, 2, 3);
        BlockPos b = new BlockPos(-4, 5, 6);
        assertFalse(WandSelection.hasSelection(wand));

        // toggleMarker returns true when it adds a position and false when it removes one already
        // there, so toggling a twice leaves only b.
        assertTrue(WandSelection.toggleMarker(wand, a));
        assertTrue(WandSelection.toggleMarker(wand, b));
        assertFalse(WandSelection.toggleMarker(wand, a));
        assertEquals(List.of(b), WandSelection.getMarkers(wand));
        // toggleChest likewise reports an add with true.
        assertTrue(WandSelection.toggleChest(wand, a));
        WandSelection.setTaskAnchor(wand, b);
        WandSelection.setReadyHintShown(wand, true);
        assertEquals(b, WandSelection.getTaskAnchor(wand));
        assertTrue(WandSelection.isReadyHintShown(wand));

        // clear drops the selection, the task anchor and the ready-hint flag in one call.
        WandSelection.clear(wand);
        assertFalse(WandSelection.hasSelection(wand));
        assertNull(WandSelection.getTaskAnchor(wand));
        assertFalse(WandSelection.isReadyHintShown(wand));
    }

    @Test
    void imprintKeepsJobRefsUntilTheLastIsRemoved() {
        ItemStack wand = new ItemStack(Items.STICK);
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        WandSelection.toggleMarker(wand, new BlockPos(0, 0, 0));

        // Each imprint appends a job reference in order, and the owner name follows the latest
        // imprint, here Steve.
        WandImprint.imprint(wand, first, "minecraft:overworld", "Alex");
        WandImprint.imprint(wand, second, "minecraft:overworld", "Steve");
        assertEquals(List.of(new JobRef("minecraft:overworld", first), new JobRef("minecraft:overworld", second)),
                WandImprint.getJobRefs(wand));
        assertEquals("Steve", WandImprint.getOwnerName(wand).orElseThrow());

        // Removing one of two jobs keeps the other and the marker selection; only removing the
        // last one clears the imprint and the owner name.
        WandImprint.removeJob(wand, first);
        assertEquals(List.of(new JobRef("minecraft:overworld", second)), WandImprint.getJobRefs(wand));
        assertTrue(WandSelection.hasSelection(wand));

        WandImprint.removeJob(wand, second);
        assertFalse(WandImprint.isImprinted(wand));
        assertTrue(WandImprint.getOwnerName(wand).isEmpty());
        assertFalse(WandSelection.hasSelection(wand), "removing the last job clears the selection too");
    }

    /** The offhand item set aside while the manifest book is open comes back when the player does. */
    @Test
    void theOffhandItemComesBackToAPlayerWhoLeftWhileTheManifestBookWasOpen(@TempDir Path run) throws Exception {
        try (TestServer t = new TestServer(run)) {
            t.run("player join Alex 0 -60 0");
            ServerPlayer alex = t.server.getPlayerList().getPlayerByName("Alex");
            alex.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TORCH, 5));
            ManifestBookOpener.open(alex, t.level(),
                    new GolemJob(UUID.randomUUID(), "Alex", new BoundingBox(0, -60, 0, 2, -58, 2), List.of(), List.of()));
            // open puts the written book in the offhand in place of the torches.
            assertTrue(alex.getOffhandItem().is(Items.WRITTEN_BOOK));
            t.run("player leave Alex", "tick sprint 10", "player join Alex 0 -60 0");
            t.ticks(1);
            // The player is looked up again by name because the rejoin creates a new player
            // object, not the alex reference above.
            assertEquals(5, t.server.getPlayerList().getPlayerByName("Alex").getOffhandItem().getCount());
        }
    }
}
