/*
 * Integration tests for the villager-facing golem jobs, driven through a TestServer by console
 * commands: Trade Roller buying enchanted books from librarians, Sell trading chest goods for
 * emeralds, a Mining job buying a missing pickaxe from a toolsmith, and the auto-start checks.
 * Each test writes its config into the temp run directory before creating the server. It then lays
 * a stone floor, places a chest with workstations and villagers, waits 40 ticks, stocks the chest
 * through the fake player's put command, and starts the job with the golem wand. Assertions read
 * command output text and chest contents through the static helpers at the end, which
 * WishlistRulesTest also imports.
 */
package com.zalneto.mininggolem.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;
import com.zalneto.mininggolem.job.GolemJob;
import com.zalneto.mininggolem.job.GolemJobManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trade Roller, Sell and tool buying run from the console against the stand-in's villagers. */
class VillagerJobsTest {

    @Test
    void tradeRollerRerollsLecternsUntilEveryPaperIsBoughtThenCompletes(@TempDir Path run) throws Exception {
        // A 1-tick trade cooldown and a 2-tick wait after a reroll keep the reroll loop short
        // enough to finish inside the bounded tick loop further down.
        config(run, "\"traderollerTradeCooldownTicks\": 1, \"traderollerRerollReplaceWaitTicks\": 2");
        try (TestServer t = new TestServer(run)) {
            // A 21×21 stone floor at y -61 under two lecterns, each with a villager summoned one
            // block south of it; time 3000 is daytime.
            t.run("fill -10 -61 -10 10 -61 10 minecraft:stone", "time set 3000", "player join Alex 0 -60 -3",
                    "setblock 0 -60 0 minecraft:chest", "setblock 4 -60 0 minecraft:lectern",
                    "setblock 4 -60 4 minecraft:lectern", "summon minecraft:villager 4 -60 1",
                    "summon minecraft:villager 4 -60 5");
            // The 40 ticks pass after the villagers are summoned and before the chest is stocked
            // or any lectern is marked.
            t.ticks(40);
            // Two stacks give 128 emeralds and 2 plain books, enough to pay for two book trades;
            // the copper blocks and the carved pumpkin go into the chest in every job test here.
            put(t, "0 -60 0", "minecraft:emerald 64", "minecraft:emerald 64", "minecraft:book 2",
                    "minecraft:copper_block 4", "minecraft:carved_pumpkin 1");
            // Each renamed paper is one wishlist order: "e 64" asks for efficiency at any level
            // for up to 64 emeralds, and "sharpness 64" does the same for sharpness.
            t.run("player Alex hold minecraft:paper", "player Alex rename e 64", "player Alex put 0 -60 0",
                    "player Alex hold minecraft:paper", "player Alex rename sharpness 64", "player Alex put 0 -60 0");
            // Only the lectern at 4 -60 0 is marked by hand, and the second one must be found
            // without a click, so the message has to report 2 lecterns.
            String out = t.run("player Alex hold mininggolem:golem_wand", "player Alex use 4 -60 0",
                    "player Alex use 0 -60 0", "player Alex use 0 -60 0 sneak");
            assertTrue(out.contains("Auto-discovered 2 unlocked lecterns"), out);
            assertTrue(out.contains("Job started: Trade Roller · 2 lectern(s)"), out);

            // A shift-right-click on the job's chest opens the manifest book and sends the editor link.
            out = t.run("player Alex use 0 -60 0 sneak");
            // Both texts must come from the same sneak-use: the book shown to the player and the
            // browser editor link.
            assertTrue(out.contains("[book Alex] Want to Buy") && out.contains("Edit in browser → http"), out);
            // New lectern markers merge into the running job; a block marker is refused.
            out = t.run("setblock -6 -60 0 minecraft:lectern", "player Alex use -6 -60 0", "player Alex use 0 -60 0",
                    "player Alex use 2 -61 2", "player Alex use 0 -60 0");
            // The wand use on the lectern at -6 -60 0 followed by a chest use merges it into the
            // job. The later use on the stone floor block must be refused.
            assertTrue(out.contains("1 lectern(s) merged (3 total)"), out);
            assertTrue(out.contains("Job not extended — only lecterns"), out);

            // The job manager is looked up per level, so its job list covers only this server's
            // overworld.
            GolemJobManager jobs = GolemJobManager.forLevel(t.level());
            StringBuilder log = new StringBuilder();
            // Up to 40 batches of 100 ticks, or 4000 ticks in all, stopping early once the manager
            // holds no jobs; all tick output is kept so the completion message can be searched
            // afterwards.
            for (int i = 0; i < 40 && !jobs.all().isEmpty(); i++) log.append(t.ticks(100));
            assertTrue(log.toString().contains("Trade Roller wishlist complete"), log.toString());

            // Both books are in the chest, paid with emeralds and a book each; both papers are green
            // and carry the price paid.
            Container chest = container(t, 0, -60, 0);
            List<String> books = new ArrayList<>();
            int paid = 0;
            // Every slot is scanned: enchanted books record their stored enchantments, and each
            // paper's green name and price are checked.
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.is(Items.ENCHANTED_BOOK)) {
                    books.add(stack.get(DataComponents.STORED_ENCHANTMENTS).toString());
                }
                if (stack.is(Items.PAPER)) {
                    var name = stack.get(DataComponents.CUSTOM_NAME);
                    // Only the first sibling of the rewritten name carries the green colour, so
                    // that is the part checked.
                    assertEquals(TextColor.GREEN, name.getSiblings().get(0).getStyle().getColor(), name.getString());
                    // A fulfilled name looks like "sharpness3: 12 emeralds": the enchantment, one
                    // level digit, then the price.
                    assertTrue(name.getString().matches("(efficiency|sharpness)\\d: \\d+ emeralds"), name.getString());
                    // The price is cut out of the name, so "sharpness3: 12 emeralds" gives 12,
                    // which is added to the total paid.
                    paid += Integer.parseInt(name.getString().replaceAll(".*: (\\d+) emeralds", "$1"));
                }
            }
            assertEquals(2, books.size(), books.toString());
            assertTrue(books.stream().anyMatch(b -> b.contains("efficiency"))
                    && books.stream().anyMatch(b -> b.contains("sharpness")), books.toString());
            // The emeralds left must equal the 128 stocked minus the prices written on the papers;
            // for example, trades at 12 and 20 leave 96.
            assertEquals(128 - paid, count(chest, Items.EMERALD));
            // Each book trade used up one plain book, and both of the 2 stocked are gone.
            assertEquals(0, count(chest, Items.BOOK));

            // Both librarians have traded, so a click on a lectern marks neither of them.
            out = t.run("setblock -6 -60 0 minecraft:air", "player Alex hold mininggolem:golem_wand",
                    "player Alex use 4 -60 0");
            // With the merged lectern removed, the click on the first lectern is refused because
            // its librarian is locked; "2 locked" counts both librarians that traded.
            assertTrue(out.contains("lectern not added — its villager is profession-locked (0 total; 2 locked)"), out);
        }
    }

    @Test
    void sellTradesInWorkHoursUntilTheOffersAreUsedUp(@TempDir Path run) throws Exception {
        // Only the Sell cooldown is shortened, so each trade can follow the next within a tick.
        config(run, "\"sellTradeCooldownTicks\": 1");
        try (TestServer t = new TestServer(run)) {
            // Time 13000 is night, so the job first reports the villager asleep; the smoker makes
            // the villager a butcher, who buys coal.
            t.run("fill -10 -61 -10 10 -61 10 minecraft:stone", "time set 13000", "player join Alex 0 -60 -3",
                    "setblock 0 -60 0 minecraft:chest", "setblock 4 -60 0 minecraft:smoker",
                    "summon minecraft:villager 4 -60 1");
            t.ticks(40);
            // Four stacks give 256 coal, more than the 16 trades of 15 coal can use.
            put(t, "0 -60 0", "minecraft:coal 64", "minecraft:coal 64", "minecraft:coal 64", "minecraft:coal 64",
                    "minecraft:copper_block 4", "minecraft:carved_pumpkin 1");
            String out = t.run("player Alex hold mininggolem:golem_wand", "player Alex use 4 -60 0",
                    "player Alex use 0 -60 0", "player Alex use 0 -60 0 sneak");
            assertTrue(out.contains("Job started: Sell · 1 workstation(s)"), out);
            // This server has only the one job just started, so the first entry is it.
            GolemJob job = GolemJobManager.forLevel(t.level()).all().iterator().next();
            Container chest = container(t, 0, -60, 0);

            // 100 night ticks: no trade happens, so the chest holds no emeralds yet.
            t.ticks(100);
            assertEquals("Asleep", job.getStatusText());
            assertEquals(0, count(chest, Items.EMERALD));

            // Switching to day wakes the villager; 5 ticks are enough for the first sale of 15
            // coal for 1 emerald.
            t.run("time set 3000");
            t.ticks(5);
            assertTrue(job.getStatusText().startsWith("Sold 15×coal → 1E"), job.getStatusText());
            // The butcher's coal offer has 16 uses.
            t.ticks(200);
            // After 200 more ticks all 16 uses are spent: 16 emeralds gained and 256 − 16×15 = 16
            // coal left.
            assertEquals("Locked — waiting for restock", job.getStatusText());
            assertEquals(16, count(chest, Items.EMERALD));
            assertEquals(256 - 16 * 15, count(chest, Items.COAL));
        }
    }

    @Test
    void sellGoesOnToAnotherVillagerWhenTheOneItWalkedToHasNoOfferItCanPay(@TempDir Path run) throws Exception {
        // Only the Sell cooldown is shortened here too.
        config(run, "\"sellTradeCooldownTicks\": 1");
        try (TestServer t = new TestServer(run)) {
            // The worker spawns on the stonecutter, out of reach of its mason, who buys clay; the chest holds paper.
            t.run("fill -12 -61 -10 12 -61 10 minecraft:stone", "time set 3000", "player join Alex 0 -60 -3",
                    "setblock 0 -60 0 minecraft:chest", "setblock 10 -60 0 minecraft:stonecutter",
                    "summon minecraft:villager 10 -60 5", "setblock -8 -60 0 minecraft:cartography_table",
                    "summon minecraft:villager -8 -60 1");
            // The paper is the only thing in the chest to sell, and the carved pumpkin comes with
            // a single copper block rather than four.
            t.ticks(40);
            put(t, "0 -60 0", "minecraft:paper 64", "minecraft:copper_block 1", "minecraft:carved_pumpkin 1");
            // Both workstations are marked before the chest, so the job covers both villagers, as
            // the message checks.
            String out = t.run("player Alex hold mininggolem:golem_wand", "player Alex use 10 -60 0",
                    "player Alex use -8 -60 0", "player Alex use 0 -60 0", "player Alex use 0 -60 0 sneak");
            assertTrue(out.contains("Job started: Sell · 2 workstation(s)"), out);
            t.ticks(400);
            // Any emerald count above zero passes, because only the cartographer can buy the
            // paper.
            assertTrue(count(container(t, 0, -60, 0), Items.EMERALD) > 0, "the cartographer bought paper");
        }
    }

    @Test
    void aMiningJobWithoutAPickaxeBuysOneFromAToolsmith(@TempDir Path run) throws Exception {
        try (TestServer t = new TestServer(run)) {
            // Four stone layers, y -64 to -61, give the Mining job something to dig; no config
            // file is written, so the defaults apply.
            t.run("fill -10 -64 -10 10 -61 10 minecraft:stone", "player join Alex 0 -60 -3",
                    "setblock 0 -60 0 minecraft:chest", "setblock -4 -60 0 minecraft:smithing_table",
                    "summon minecraft:villager -4 -60 1");
            t.ticks(40);
            put(t, "0 -60 0", "minecraft:emerald 10", "minecraft:copper_block 4", "minecraft:carved_pumpkin 1");
            // Two wand uses on stone at different depths, then the chest use and the sneak-use,
            // start a Mining job with no pickaxe in the chest.
            String out = t.run("player Alex hold mininggolem:golem_wand", "player Alex use 2 -61 2",
                    "player Alex use 5 -63 5", "player Alex use 0 -60 0", "player Alex use 0 -60 0 sneak");
            assertTrue(out.contains("Job started: Mining"), out);
            GolemJob job = GolemJobManager.forLevel(t.level()).all().iterator().next();

            // The debug command takes the job's UUID and runs one replenish attempt straight away
            // instead of waiting for the job to need a tool.
            out = t.run("mininggolem debug try-replenish " + job.getUuid());
            assertTrue(out.contains("[chat Alex] 🔧 Bought [Stone Pickaxe] for 1E"), out);
            assertTrue(out.contains("tool stock delta: 2"), out);
            Container chest = container(t, 0, -60, 0);
            // Exactly one stone pickaxe arrived, and 8 of the 10 stocked emeralds remain.
            assertEquals(1, count(chest, Items.STONE_PICKAXE));
            assertEquals(8, count(chest, Items.EMERALD));
            // Tools in stock are not bought again.
            assertTrue(t.run("mininggolem debug try-replenish " + job.getUuid()).contains("tool stock delta: 0"));
        }
    }

    @Test
    void autoStartersStartOneJobForAChestWithWork(@TempDir Path run) throws Exception {
        try (TestServer t = new TestServer(run)) {
            // A 41×41 floor with two setups: a chest near a librarian's lectern, and a second
            // chest at -12 -60 12 beside a fletching table and its villager.
            t.run("fill -20 -61 -20 20 -61 20 minecraft:stone", "player join Alex 0 -60 -3",
                    "setblock 0 -60 0 minecraft:chest", "setblock 4 -60 0 minecraft:lectern",
                    "summon minecraft:villager 4 -60 1", "setblock -12 -60 12 minecraft:chest",
                    "setblock -14 -60 12 minecraft:fletching_table", "summon minecraft:villager -14 -60 13");
            t.ticks(40);
            Container chest = container(t, 0, -60, 0);
            // The paper is written into the chest slot directly, not by the fake player, and then
            // marked fulfilled at level 1 for 12 emeralds, which turns it green.
            chest.setItem(0, paper("mending1"));
            TradeManifest.markPaperFulfilled(t.level(), List.of(chest),
                    TradeManifest.parsePaperLine(t.level(), "mending1").entry(), 1, 12);
            // Only fulfilled papers: nothing to do.
            assertTrue(t.run("mininggolem debug try-auto-start 0 -60 0").contains("Auto-start declined"));
            chest.setItem(1, paper("unbreaking3 20"));
            // An unfulfilled paper is work, so a job starts; the very next try is declined, so the
            // same chest does not get a second job.
            assertTrue(t.run("mininggolem debug try-auto-start 0 -60 0").contains("Auto-started TR job"));
            assertTrue(t.run("mininggolem debug try-auto-start 0 -60 0").contains("Auto-start declined"));

            // The fletcher buys sticks; with none in the chest there is nothing to sell.
            assertTrue(t.run("mininggolem debug try-auto-start-sell -12 -60 12").contains("Sell auto-start declined"));
            // Once sticks are in the chest, the fletcher has something to buy and the Sell
            // auto-start goes ahead.
            put(t, "-12 -60 12", "minecraft:stick 64");
            assertTrue(t.run("mininggolem debug try-auto-start-sell -12 -60 12").contains("Auto-started Sell job"));

            // A player-near chest with papers gets its own job on the periodic scan.
            t.run("setblock 0 -60 -6 minecraft:chest");
            container(t, 0, -60, -6).setItem(0, paper("e 64"));
            // 100 ticks let the periodic scan run, with no debug command involved.
            String out = t.ticks(100);
            assertTrue(out.contains("Trade Roller auto-started from chest at (0, -60, -6)"), out);
            // Three jobs: the Trade Roller and Sell jobs started by the debug commands, plus the
            // one from the periodic scan.
            assertEquals(3, GolemJobManager.forLevel(t.level()).all().size());
        }
    }

    /**
     * The extra entries are pasted after the fixed first field, so they must be JSON object
     * members separated by commas, with no outer braces.
     */
    static void config(Path run, String entries) throws Exception {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/mininggolem.json"), "{\"webIdeBindPort\": 0, " + entries + "}");
    }

    /** Alex holds each "id count" stack and puts it into the container at pos. */
    static void put(TestServer t, String pos, String... stacks) {
        // Each stack needs two commands, one to hold it and one to put it, so the stacks go into
        // the container in the order given.
        for (String stack : stacks) t.run("player Alex hold " + stack, "player Alex put " + pos);
    }

    static Container container(TestServer t, int x, int y, int z) {
        // The cast needs a container block entity at the position; a different block entity fails
        // with ClassCastException, and an empty position gives null.
        return (Container) t.level().getBlockEntity(new BlockPos(x, y, z));
    }

    static int count(Container c, Item item) {
        int n = 0;
        // Sums the counts across all slots, so split stacks add up; the result is 0 when the item
        // is absent.
        for (int s = 0; s < c.getContainerSize(); s++) if (c.getItem(s).is(item)) n += c.getItem(s).getCount();
        return n;
    }

    static ItemStack paper(String name) {
        ItemStack paper = new ItemStack(Items.PAPER);
        // The name is a plain literal with no styled siblings, the same form a renamed paper has
        // before the job recolours it.
        paper.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(name));
        return paper;
    }
}
