package com.zalneto.mininggolem.mining;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class WorkerSpawner {

    private WorkerSpawner() {}

    /**
     * Chooses the world-pos for a freshly-spawned worker.
     *
     * The first two workers stack above the first marker position; later
     * workers are placed in a square spiral around that marker, one block
     * above it. The spawn area is cleared and given a floor if needed.
     * Falls back to the box center when the job has no markers.
     */
    public static BlockPos pickSpawnLocation(ServerLevel level, GolemJob job) {
        var markers = job.getMarkerPositions();
        if (!markers.isEmpty()) {
            // The worker count before this worker is added serves as the new worker's index. So
            // the first worker gets 0, the second 1, and so on.
            int workerIndex = job.getWorkerUuids().size();
            BlockPos markerPos = markers.get(0);
            BlockPos base;
            // Indices 0 and 1 land at marker Y+1 and Y+2 in the same column. Index 2 onward moves
            // sideways.
            if (workerIndex < 2) {
                // First two workers stack vertically above the gate marker.
                base = markerPos.above(1 + workerIndex);
            } else {
                // Later workers spiral around the marker, one block above it.
                int spiralIdx = workerIndex - 2;
                // For workerIndex 2, spiralIdx is 0 and spiralOffset(1) gives {1, 0}. For
                // workerIndex 3 it gives {1, 1}, and for workerIndex 4 it gives {0, 1}.
                int[] offset = spiralOffset(spiralIdx + 1); // +1 skips the center position
                base = new BlockPos(
                    markerPos.getX() + offset[0],
                    markerPos.getY() + 1,  // feet at surface, not inside the base block
                    markerPos.getZ() + offset[1]
                );
            }
            // Clear a 3x3 area at feet and head level so AI can move. A lava farm is left as
            // built, since the pointed dripstone hangs right above its cauldron markers, and so is
            // a woodcutting job, whose trees (a marker log's own) are chopped into the chests.
            if (!"lavafarm".equals(job.getTaskType()) && !"woodcutting".equals(job.getTaskType())) {
                clearAround(level, base, job.getMarkerPositions());
                clearAround(level, base.above(), job.getMarkerPositions());
            }
            // Place a stone block beneath spawn so workers don't fall if the floor is air.
            BlockPos below = base.below();
            // The floor block is placed only over air, never over a marker, and not under the
            // second worker, whose cell below is the first worker's. Flag 3 sends a block update to
            // neighbors and to clients.
            if (level.getBlockState(below).isAir() && !job.getMarkerPositions().contains(below)
                    && workerIndex != 1) {
                level.setBlock(below, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
            MiningGolemMod.LOGGER.info("[MiningGolem] Spawn location for worker index {} → {} (job {})",
                workerIndex, base, job.getUuid());
            return base;
        }
        // Fallback: no markers. Use box center.
        BoundingBox box = job.getArea();
        return box.getCenter().above();
    }

    /** Returns {dx, dz} for the {@code index}-th block in a square spiral around origin. */
    private static int[] spiralOffset(int index) {
        // Index 0 is handled here because the formula below would give ring 0 and legLen 0, and
        // then divide by zero.
        if (index == 0) return new int[] {0, 0};
        // Ring r holds indices (2r-1)^2 through (2r+1)^2 - 1, which is 8r cells. For example,
        // index 8 gives (3-1)/2 = 1 and index 9 gives ring 2.
        int ring = (int) Math.ceil((Math.sqrt(index + 1) - 1) / 2);
        int legLen = 2 * ring;
        int ringStart = (2 * ring - 1) * (2 * ring - 1);
        int offsetInRing = index - ringStart;
        // Each ring has four sides of 2r cells, walked in order: +X edge, +Z edge, -X edge, -Z
        // edge.
        int side = offsetInRing / legLen;
        int pos = offsetInRing % legLen;
        int dx, dz;
        switch (side) {
            case 0 -> { dx = ring;                dz = -ring + 1 + pos; }
            case 1 -> { dx = ring - 1 - pos;      dz = ring; }
            case 2 -> { dx = -ring;               dz = ring - 1 - pos; }
            default -> { dx = -ring + 1 + pos;    dz = -ring; }
        }
        return new int[] {dx, dz};
    }

    public static Entity spawnWorker(ServerLevel level, GolemJob job, BlockPos pos) {
        var golem = EntityTypes.COPPER_GOLEM
            .create(level, EntitySpawnReason.MOB_SUMMONED);
        // A null result means no entity was created. Callers must handle the null return.
        if (golem == null) {
            MiningGolemMod.LOGGER.warn(
                    "[MiningGolem] EntityTypes.COPPER_GOLEM.create returned null for job {}",
                    job.getUuid()
            );
            return null;
        }

        // Adding 0.5 puts the golem at the center of the block rather than on its corner.
        golem.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);

        // Strip all vanilla goals and targets.
        golem.goalSelector.removeAllGoals(g -> true);
        golem.targetSelector.removeAllGoals(g -> true);

        // Per-job worker cap: workers at index >= aiWorkerCap spawn frozen
        // (NoAI flag) so they skip the AI tick.
        int workerIndex = job.getWorkerUuids().size();
        // With a cap of 0, every worker spawns with no AI.
        if (workerIndex >= Config.aiWorkerCap()) {
            golem.setNoAi(true);
        }

        // Persistence: never despawn.
        golem.setPersistenceRequired();

        // Tag the worker with its job id.
        String jobTag = "mininggolem.job." + job.getUuid();
        // The tag embeds the job UUID, so the job's workers can be found by tag.
        golem.addTag(jobTag);

        // Per-task head item — visual indicator of what the worker is doing.
        equipHeadForTask(golem, job.getTaskType());

        // Default custom name, not shown.
        golem.setCustomName(Component.literal("Miner"));
        golem.setCustomNameVisible(false);

        // The entity joins the level only after all goals, flags, tags and equipment are set.
        level.addFreshEntity(golem);

        // Spawn particles for visual feedback
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1;
        double z = pos.getZ() + 0.5;
        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                x, y, z, 10, 0.5, 0.5, 0.5, 0.0
        );
        level.sendParticles(
                ParticleTypes.ENCHANT,
                x, y, z, 5, 0.5, 1.0, 0.5, 0.1
        );

        MiningGolemMod.LOGGER.info("[MiningGolem] Spawned worker {} at {} for job {} (tag={})",
                golem.getUUID(), pos, job.getUuid(), jobTag);
        return golem;
    }

    private static void clearIfNotMarker(ServerLevel level, BlockPos pos,
                                         List<BlockPos> markerPositions) {
        // Blocks that are already air are skipped, so they cause no block update.
        if (!markerPositions.contains(pos) && !level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static void clearAround(ServerLevel level, BlockPos center,
                                    List<BlockPos> markerPositions) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                clearIfNotMarker(level, center.offset(dx, 0, dz), markerPositions);
            }
        }
    }

    /**
     * Equips a per-task head-slot item on the worker so players can see
     * at a glance what each golem is doing. Unknown task types leave the
     * head slot unchanged.
     *
     * <p>Drop chance set to 0 so death doesn't drop the visual-only item.
     */
    public static void equipHeadForTask(Mob mob, String taskTypeId) {
        Item head = headItemForTask(taskTypeId);
        if (head == null) return;
        mob.setItemSlot(EquipmentSlot.HEAD,
            new ItemStack(head));
        mob.setDropChance(EquipmentSlot.HEAD, 0.0f);
    }

    /** Mapping from task-type id to a visually distinct head-item. */
    private static Item headItemForTask(String taskTypeId) {
        // A switch on a null String throws NullPointerException, so null is handled first.
        if (taskTypeId == null) return null;
        return switch (taskTypeId) {
            case "mining" -> Items.IRON_PICKAXE;
            case "tunnel" -> Items.TORCH;
            case "woodcutting" -> Items.OAK_SAPLING;
            case "fishing" -> Items.TROPICAL_FISH;
            case "farming" -> Items.WHEAT;
            case "expedition" -> Items.LANTERN;
            case "traderoller" -> Items.BOOK;
            case "sell" -> Items.EMERALD;
            case "afk_loop" -> Items.COBBLESTONE;
            case "lavafarm" -> Items.LAVA_BUCKET;
            case "programmable" -> Items.PAPER;
            default -> null;
        };
    }
}
