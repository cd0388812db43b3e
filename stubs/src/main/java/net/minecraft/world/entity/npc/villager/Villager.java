// Part of the Minecraft/Fabric stand-in (stubs/): a villager: takes a job at the nearest free workstation and trades.
package net.minecraft.world.entity.npc.villager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Every second a jobless villager claims the nearest workstation no other villager holds (within
 * 16 blocks across, 4 up or down) and takes its profession. Offers are made on first use (and
 * again when emptied). If its workstation disappears, a villager that never traded loses its
 * profession and offers; one that has traded keeps them and only re-claims its own kind of
 * workstation.
 */
public class Villager extends Mob {
    private static final int SEARCH_XZ = 16;
    private static final int SEARCH_Y = 4;

    private final Brain brain = new Brain();
    private Holder<VillagerProfession> profession = VillagerProfession.NONE;
    private MerchantOffers offers;
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override public double getMovementSpeed() { return 0.5; }

    public Brain getBrain() { return brain; }

    /**
     * The data here carries only the profession, while Minecraft's villager data also holds the
     * villager's type and level.
     */
    public VillagerData getVillagerData() { return new VillagerData(profession); }

    /**
     * This stub rebuilds the offers when the list is empty as well as when it is null, and adds
     * every trade of the profession, while Minecraft fills offers only while null and draws a few
     * random trades for the villager's level.
     */
    public MerchantOffers getOffers() {
        if (offers == null || offers.isEmpty()) {
            offers = new MerchantOffers();
            offers.addAll(profession.value().makeOffers());
        }
        return offers;
    }

    public void setOffers(MerchantOffers offers) { this.offers = offers; }

    /** Records a completed trade: the offer counts one use and the villager gains experience. */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        // Each trade adds exactly one experience here, whatever the offer's own reward, and the
        // villager never levels up, unlike Minecraft's villager.
        villagerXp++;
    }

    @Override
    public void tick() {
        super.tick();
        if (isNoAi() || !isAlive() || !(level instanceof ServerLevel serverLevel)) return;
        Optional<GlobalPos> site = brain.getMemory(MemoryModuleType.JOB_SITE);
        if (site.isPresent()) {
            checkJobSite(serverLevel, site.get());
        } else if (tickCount % 20 == 1) {
            // The claim is made at once from a block scan in this stub, while Minecraft's
            // villagers find workstations as points of interest and must walk to one before taking
            // its job.
            findJobSite(serverLevel);
        }
    }

    private void checkJobSite(ServerLevel level, GlobalPos site) {
        if (!site.dimension().equals(level.dimension()) || !level.hasChunkAt(site.pos())) return;
        if (profession.equals(VillagerProfession.forWorkstation(level.getBlockState(site.pos())))) return;
        brain.eraseMemory(MemoryModuleType.JOB_SITE);
        if (villagerXp == 0) {
            profession = VillagerProfession.NONE;
            offers = null;
        }
    }

    private void findJobSite(ServerLevel level) {
        BlockPos base = blockPosition();
        BlockPos best = null;
        Holder<VillagerProfession> bestProfession = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -SEARCH_XZ; dx <= SEARCH_XZ; dx++) {
            for (int dy = -SEARCH_Y; dy <= SEARCH_Y; dy++) {
                for (int dz = -SEARCH_XZ; dz <= SEARCH_XZ; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    double dist = (double) dx * dx + dy * dy + dz * dz;
                    if (dist >= bestDist) continue;
                    Holder<VillagerProfession> prof = VillagerProfession.forWorkstation(level.getBlockState(p));
                    if (prof == null || villagerXp > 0 && !prof.equals(profession) || isClaimed(level, p)) continue;
                    best = p;
                    bestProfession = prof;
                    bestDist = dist;
                }
            }
        }
        if (best == null) return;
        brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), best));
        if (!bestProfession.equals(profession)) {
            profession = bestProfession;
            offers = null;
        }
    }

    private boolean isClaimed(ServerLevel level, BlockPos pos) {
        return !level.getEntitiesOfClass(Villager.class, new AABB(pos).inflate(2 * SEARCH_XZ),
                v -> v != this && v.brain.getMemory(MemoryModuleType.JOB_SITE).map(s -> s.pos().equals(pos)).orElse(false))
                .isEmpty();
    }

    @Override
    protected void addAdditionalSaveData(JsonObject json) {
        super.addAdditionalSaveData(json);
        json.addProperty("Profession", profession.unwrapKey().orElseThrow().identifier().getPath());
        json.addProperty("Xp", villagerXp);
        brain.getMemory(MemoryModuleType.JOB_SITE).ifPresent(site -> {
            JsonObject s = new JsonObject();
            s.addProperty("dimension", site.dimension().identifier().toString());
            s.add("pos", BlockPos.CODEC.encodeStart(JsonOps.INSTANCE, site.pos()).getOrThrow());
            json.add("JobSite", s);
        });
        if (offers != null) {
            JsonArray list = new JsonArray();
            for (MerchantOffer o : offers) list.add(MerchantOffer.CODEC.encodeStart(JsonOps.INSTANCE, o).getOrThrow());
            json.add("Offers", list);
        }
    }

    @Override
    protected void readAdditionalSaveData(JsonObject json) {
        super.readAdditionalSaveData(json);
        if (json.has("Profession")) profession = VillagerProfession.byName(json.get("Profession").getAsString());
        if (json.has("Xp")) villagerXp = json.get("Xp").getAsInt();
        if (json.has("JobSite")) {
            JsonObject s = json.getAsJsonObject("JobSite");
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, Identifier.parse(s.get("dimension").getAsString()));
            brain.setMemory(MemoryModuleType.JOB_SITE,
                    GlobalPos.of(dim, BlockPos.CODEC.parse(JsonOps.INSTANCE, s.get("pos")).getOrThrow()));
        }
        if (json.has("Offers")) {
            offers = new MerchantOffers();
            for (JsonElement o : json.getAsJsonArray("Offers")) offers.add(MerchantOffer.CODEC.parse(JsonOps.INSTANCE, o).getOrThrow());
        }
    }
}
