/*
 * Builds one job with a worker, a cursor, counters and a task type, then encodes its manager
 * through the saved-data codec to JSON and parses it back. It checks that each field survives and
 * that the loaded manager finds the job from its linked chest.
 */
package com.zalneto.mininggolem.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.junit.jupiter.api.Test;

class GolemJobManagerTest {

    @Test
    void jobsRoundTripThroughTheSavedDataCodec() {
        BlockPos chest = new BlockPos(8, -60, 0);
        GolemJob job = new GolemJob(UUID.randomUUID(), "Alex", new BoundingBox(0, -60, 0, 6, -56, 6),
                List.of(new BlockPos(0, -60, 0), new BlockPos(6, -56, 6)), List.of(chest));
        UUID worker = UUID.randomUUID();
        // The worker set and cursor map are changed through their getters, so the round trip only
        // covers these values if the getters return the job's own collections.
        job.getWorkerUuids().add(worker);
        job.getPerWorkerCursor().put(worker, new BlockPos(3, -58, 3));
        job.setTotalBlocksMined(42);
        job.setTaskType("tunnel");
        job.setTradeRolls(7);
        GolemJobManager mgr = new GolemJobManager();
        mgr.add(job);

        // getOrThrow makes any codec error fail the test instead of giving a partial result.
        JsonElement json = GolemJobManager.TYPE.codec().encodeStart(JsonOps.INSTANCE, mgr).getOrThrow();
        GolemJobManager loaded = GolemJobManager.TYPE.codec().parse(JsonOps.INSTANCE, json).getOrThrow();

        GolemJob back = loaded.get(job.getUuid());
        assertEquals("Alex", back.getOwnerName());
        assertEquals(job.getArea(), back.getArea());
        assertEquals(job.getMarkerPositions(), back.getMarkerPositions());
        assertEquals(Set.of(worker), back.getWorkerUuids());
        assertEquals(new BlockPos(3, -58, 3), back.getPerWorkerCursor().get(worker));
        assertEquals(42, back.getTotalBlocksMined());
        assertEquals("tunnel", back.getTaskType());
        assertEquals(7, back.getTradeRolls());
        // The chest given at construction must lead back to exactly this job after loading.
        assertEquals(Set.of(job.getUuid()), loaded.jobsLinkedToChest(chest), "the chest index is rebuilt");
    }
}
