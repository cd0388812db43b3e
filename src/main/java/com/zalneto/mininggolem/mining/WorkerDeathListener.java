package com.zalneto.mininggolem.mining;

import com.zalneto.mininggolem.MiningGolemMod;
import com.zalneto.mininggolem.config.Config;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;
import com.zalneto.mininggolem.tasks.ExpeditionStrategy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side listener that fires whenever a {@link CopperGolem} dies from
 * any {@link DamageSource}. The death pipeline:
 *
 * <ol>
 *   <li>Resolve the worker's owner job via the
 *       {@code mininggolem.job.<uuid>} entity tag.</li>
 *   <li>Start the job's death cooldown unless a player did the kill.</li>
 *   <li>Refund a name tag to the linked chests (or drop it) for a renamed worker.</li>
 *   <li>Remove the dead UUID from the job's worker set and per-worker state —
 *       the job itself keeps running.</li>
 *   <li><b>The death cost</b> (non-expedition jobs only): consume one copper
 *       block matching the worker's oxidation stage from the linked chests,
 *       falling back to later stages, plus one carved pumpkin.</li>
 *   <li>Broadcast a chat line, play effects, and spawn a floating death tag.</li>
 * </ol>
 */
public final class WorkerDeathListener {
    /** Currently unused. */
    @SuppressWarnings("unused")
    private static final double SWEEP_RADIUS = 4.0;

    private WorkerDeathListener() { }

    /**
     * 600 ticks = 30 seconds at 20 TPS. Used for the expiry of the death tag and
     * dashboard death note; the recovery cooldown is Config.deathRespawnCooldownTicks.
     */
    private static final long DEATH_TAG_LIFETIME_TICKS = 600L;

    /**
     * Each call adds another listener, so calling this twice would run onDeath twice per death.
     */
    public static void register() {
        ServerLivingEntityEvents.AFTER_DEATH.register(WorkerDeathListener::onDeath);
        MiningGolemMod.LOGGER.info("[MiningGolem] WorkerDeathListener registered");
    }

    /**
     * Converts a {@link DamageSource} to a short human-readable cause string.
     * Non-player entity kills take priority (include the entity name); vanilla
     * environmental deaths map to well-known labels; everything else falls back to "Died".
     */
    static String causeString(DamageSource source) {
        // Entity kill — include the entity's name (capped at 20 chars).
        if (source.getEntity() != null && !(source.getEntity() instanceof Player)) {
            // Kills by a player skip this branch and are labelled by the damage message ID
            // instead.
            String entityName = source.getEntity().getName().getString();
            // Capitalise first letter for display
            if (!entityName.isEmpty()) {
                // For example, "zombie" becomes "Zombie".
                entityName = Character.toUpperCase(entityName.charAt(0)) + entityName.substring(1);
            }
            // Cap the name at 20 chars
            if (entityName.length() > 20) entityName = entityName.substring(0, 20);
            return "Killed by " + entityName;
        }

        // Well-known vanilla message IDs → human-readable labels.
        String id = source.getMsgId();
        // Unknown IDs, including those added by other mods, fall through to "Died".
        return switch (id) {
            case "lava"             -> "Burned in lava";
            case "inFire"           -> "Walked into fire";
            case "onFire"           -> "Burned to death";
            case "drown"            -> "Drowned";
            case "fall"             -> "Fell from height";
            case "cactus"           -> "Pricked by cactus";
            case "lightning"        -> "Struck by lightning";
            case "anvil"            -> "Squashed by anvil";
            case "explosion"        -> "Blown up";
            case "explosion.player" -> "Blown up";
            case "cramming"         -> "Squashed";
            case "wither"           -> "Withered away";
            case "magic"            -> "Killed by magic";
            case "starve"           -> "Starved";
            case "flyIntoWall"      -> "Hit a wall";
            case "outOfWorld"       -> "Fell out of world";
            case "genericKill"      -> "Eliminated";
            // Catch-all for any remaining mob-sourced damage
            case "mob"              -> "Killed by mob";
            default                 -> "Died";
        };
    }

    /**
     * Spawns a {@link Display.TextDisplay} entity at the death location showing the
     * corpse label: a red {@code ☠} prefix followed by the cause string.
     * The entity is registered with {@link MiningTicker} for lazy expiry after
     * {@value #DEATH_TAG_LIFETIME_TICKS} ticks.
     *
     * @param level  server level to spawn in
     * @param pos    position to float the label above
     * @param cause  damage-source human-readable string (from {@link #causeString})
     */
    static void spawnDeathTag(ServerLevel level, Vec3 pos, String cause) {
        Display.TextDisplay display =
                EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.MOB_SUMMONED);
        // create may return null, so the display is then built directly.
        if (display == null) {
            // Fallback path: direct constructor.
            display = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
        }

        // Hover 2 blocks above the death spot (corpse marker).
        display.setPos(pos.x, pos.y + 2.0, pos.z);
        display.setBillboardConstraints(Display.BillboardConstraints.CENTER);
        // Dim transparent backdrop.
        display.setBackgroundColor(0x90200000);
        display.setLineWidth(200);
        display.setViewRange(0.35f);

        // Label: red ☠ prefix + bold cause in the same colour.
        Component label = Component.empty()
                .append(Component.literal("☠ ").withStyle(Style.EMPTY
                        .withColor(ChatFormatting.RED.getColor())))
                .append(Component.literal(cause).withStyle(Style.EMPTY
                        .withColor(ChatFormatting.RED)
                        .withBold(true)));
        display.setText(label);

        // The display is spawned first, so its UUID is registered for expiry only once it is in
        // the level.
        level.addFreshEntity(display);

        // Schedule lazy expiry: stamp expiryTick = now + 30 s.
        long expiryTick = level.getGameTime() + DEATH_TAG_LIFETIME_TICKS;
        MiningTicker.registerDeathTag(display.getUUID(), expiryTick);
    }

    private static void onDeath(LivingEntity entity, DamageSource source) {
        // AFTER_DEATH fires for every living entity, so everything except copper golems is
        // filtered out here.
        if (!(entity instanceof CopperGolem)) return;
        // Only server levels hold jobs, so anything else is ignored.
        if (!(entity.level() instanceof ServerLevel level)) return;

        // --- Resolve the job UUID from the entity's "mininggolem.job.<uuid>" tag ---
        Optional<UUID> jobUuidOpt = entity.entityTags().stream()
                .filter(tag -> tag.startsWith("mininggolem.job."))
                .map(tag -> {
                    try {
                        return UUID.fromString(tag.substring("mininggolem.job.".length()));
                    } catch (IllegalArgumentException ex) {
                        return null;
                    }
                })
                .filter(u -> u != null)
                .findFirst();

        if (jobUuidOpt.isEmpty()) return; // not one of ours
        UUID jobUuid = jobUuidOpt.get();
        GolemJob job = GolemJobManager.forLevel(level).get(jobUuid);
        // A tagged golem whose job no longer exists gets no cost, no message and no effects.
        if (job == null) return;

        UUID workerUuid = entity.getUUID();
        Vec3 deathPos = entity.position();
        boolean isExpedition = "expedition".equals(job.getTaskType());

        // Chests used for the material consume + refund.
        List<Container> chests = ChestRouter.resolveChests(level, job);

        // --- A kill by a player skips the recovery cooldown so the worker
        // can be summoned right back. ---
        boolean manualKill = source.getEntity() instanceof Player
                || source.getDirectEntity() instanceof Player;
        if (!manualKill) {
            long cooldownUntil = level.getGameTime() + Config.deathRespawnCooldownTicks();
            // Math.max keeps a later death from shortening a cooldown already set. With the
            // cooldown at 2000 and the game at tick 1000, the new value 1600 is ignored.
            job.setDeathCooldownUntilTick(Math.max(job.getDeathCooldownUntilTick(), cooldownUntil));
        }

        // --- Recover the name tag of a renamed worker; the names the mod gives cost none ---
        if (entity.getCustomName() != null
                && !entity.getCustomName().getString().matches("Miner( \\d+)?|Zzz")
                && !chests.isEmpty()) {
            // refund returns the count it inserted. What the chests could not take drops at the
            // block containing the death position.
            int leftover = 1 - ChestRouter.refund(chests, Items.NAME_TAG, 1);
            if (leftover > 0) Block.popResource(level, BlockPos.containing(deathPos), new ItemStack(Items.NAME_TAG, leftover));
        }

        // --- EXPEDITION: equipped gear dies with the worker.
        //     Clear any workerTools entry and empty the worker's armour slots.
        if (isExpedition) {
            GolemJob.ToolSlots slots = job.getWorkerTools().get(workerUuid);
            if (slots != null) job.getWorkerTools().put(workerUuid, GolemJob.ToolSlots.empty());
            EquipmentSlot[] armorSlots = {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            for (EquipmentSlot slot : armorSlots) entity.setItemSlot(slot, ItemStack.EMPTY);
        }

        // --- Remove from job's worker set, tool slots, and per-worker cursors ---
        job.getWorkerUuids().remove(workerUuid);
        job.markDashboardDirty(); // worker-roster count changed (death)
        job.getWorkerTools().remove(workerUuid);
        job.getPerWorkerProgress().remove(workerUuid);
        job.getPerWorkerCursor().remove(workerUuid);
        // Tool reservations are keyed by (workerUuid, ToolCategory); release all of this worker's.
        job.releaseAllToolReservationsFor(workerUuid);
        job.getWorkerIndexes().remove(workerUuid);
        // Transient per-worker maintenance maps — bounded by worker lifetime.
        OxidationMaintenance.removeWearCounter(workerUuid);
        OxidationMaintenance.removeLastStage(workerUuid);
        // Per-worker power-level tracker.
        MiningTicker.LAST_POWER.remove(workerUuid);
        // Clear the expedition health / armour-equip bookkeeping maps.
        ExpeditionStrategy.WORKER_HEALTH.remove(workerUuid);
        ExpeditionStrategy.WORKER_ARMOR_EQUIPPED.remove(workerUuid);
        // Marks the manager dirty so the roster change is saved.
        GolemJobManager.forLevel(level).setDirty();

        // --- THE DEATH COST: consume materials via ChestRouter ---
        if (!isExpedition && !chests.isEmpty()) {
            // Expedition deaths skip the material cost; the health mechanic is their penalty.
            WeatheringCopper.WeatherState dyingStage = OxidationMaintenance.readStage(entity);

            // Prefer the block matching the worker's oxidation stage.
            WeatheringCopper.WeatherState consumedStage =
                    CopperLicense.consumeNearest(chests, dyingStage);

            // Otherwise walk the later stages (up to OXIDIZED) and take the
            // first one present in the chests.
            if (consumedStage == null) {
                // Example: for a WEATHERED worker whose own stage is missing, only OXIDIZED is
                // checked. An OXIDIZED worker skips this loop entirely.
                WeatheringCopper.WeatherState s = dyingStage;
                while (s != WeatheringCopper.WeatherState.OXIDIZED) {
                    s = s.next();
                    // Counting first means consumeRaw runs only when at least one block is
                    // present.
                    if (ChestRouter.countItem(chests, CopperLicense.block(s)) > 0) {
                        ChestRouter.consumeRaw(chests, CopperLicense.block(s), 1);
                        consumedStage = s;
                        break;
                    }
                }
            }

            // consumedStage stays null when no matching or later-stage block exists. The carved
            // pumpkin is consumed either way.
            if (consumedStage != null) {
                MiningGolemMod.LOGGER.info(
                        "[MiningGolem] Death cost: consumed {} (worker stage={})",
                        CopperLicense.block(consumedStage).getDescriptionId(), dyingStage);
            }

            // Consume 1 carved pumpkin as well.
            ChestRouter.consume(chests, Items.CARVED_PUMPKIN, 1);
        }

        // --- Broadcast a dramatic chat line ---
        // Expedition deaths use distinct "fell in the caves" flavor.
        String causeStr = causeString(source);
        String deathContext = isExpedition
                ? "A Mining Golem fell in the caves..."
                : "A Mining Golem fell...";
        Component deathMsg = Component.literal(deathContext)
                .withStyle(ChatFormatting.RED);
        // Sent to every player on the server, not only those in this level. false sends it to chat
        // rather than the action bar.
        level.getServer().getPlayerList().broadcastSystemMessage(deathMsg, false);

        // --- Death VFX: puff + dark smoke at actual death position ---
        level.sendParticles(ParticleTypes.POOF,
                deathPos.x, deathPos.y + 0.5, deathPos.z,
                25, 0.4, 0.4, 0.4, 0.05);
        level.sendParticles(ParticleTypes.SMOKE,
                deathPos.x, deathPos.y + 0.5, deathPos.z,
                10, 0.3, 0.3, 0.3, 0.02);

        // --- Death tag: floating corpse label ---
        spawnDeathTag(level, deathPos, causeStr);

        // --- Dashboard death message (expires after 30 s) ---
        int deathX = (int) Math.round(deathPos.x);
        int deathY = (int) Math.round(deathPos.y);
        int deathZ = (int) Math.round(deathPos.z);
        // A death at (10.6, 64.0, -3.4) reads "(11, 64, -3)". The cause is lower-cased, so "Killed
        // by Zombie" becomes "killed by zombie".
        String dashNote = "1 golem lost — " + causeStr.toLowerCase()
                + " at (" + deathX + ", " + deathY + ", " + deathZ + ")";
        job.setLastDeathNote(dashNote);
        // The dashboard note expires on the same 30-second timer as the floating tag.
        job.setDeathNoteExpiryTick(level.getGameTime() + DEATH_TAG_LIFETIME_TICKS);

        // Vanilla copper golem death sound.
        level.playSound(null, deathPos.x, deathPos.y, deathPos.z,
                SoundEvents.COPPER_GOLEM_DEATH, SoundSource.NEUTRAL, 1.0f, 1.0f);

        MiningGolemMod.LOGGER.info(
                "[MiningGolem] Worker {} died ({}) for job {}; manualKill={}; isExpedition={}; death cost {}",
                workerUuid, source.getMsgId(), jobUuid, manualKill, isExpedition,
                isExpedition ? "skipped (health mechanic)" : "consumed");
    }
}
