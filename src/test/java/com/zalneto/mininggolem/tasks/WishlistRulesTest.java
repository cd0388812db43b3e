/*
 * Tests the TradeManifest wishlist rules: how paper names and "Want to Buy" book lines parse, skip
 * lines and linting, the rule that papers take priority over the book, how papers are marked
 * fulfilled or bad, and which librarian offers the Trade Roller buys. The parsing tests call
 * TradeManifest's static methods against the level of a fresh TestServer. The buying tests use
 * librarianBesideStockedChest to replace a librarian's rolled offers with crafted MerchantOffers,
 * run the job, and then read the use counts on those same live offer objects. Stocking and
 * counting reuse VillagerJobsTest's helpers.
 */
package com.zalneto.mininggolem.tasks;

import static com.zalneto.mininggolem.tasks.VillagerJobsTest.config;
import static com.zalneto.mininggolem.tasks.VillagerJobsTest.container;
import static com.zalneto.mininggolem.tasks.VillagerJobsTest.count;
import static com.zalneto.mininggolem.tasks.VillagerJobsTest.paper;
import static com.zalneto.mininggolem.tasks.VillagerJobsTest.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalneto.mininggolem.TestServer;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wishlist: paper names and "Want to Buy" lines, fulfilled papers, and which offers are bought. */
class WishlistRulesTest {

    @Test
    void papersAndBookLinesParseWithTheirOwnLevelAndPriceRules(@TempDir Path run) throws Exception {
        try (TestServer t = new TestServer(run)) {
            ServerLevel level = t.level();
            // Paper: name, level digits, price after a separator; no level means any level.
            assertPaper(level, "mending1-20", "mending", 1, 20);
            // "e" resolves to efficiency; level 0 stands for any level, and the price after the
            // space is 64.
            assertPaper(level, "e 64", "efficiency", 0, 64);
            // With no price given, a paper defaults to 64 emeralds.
            assertPaper(level, "sharpness", "sharpness", 0, 64);
            // Paper levels must lie within the enchantment's levels and prices within 1..64.
            assertBadPaper(level, "mending2", "2");
            assertBadPaper(level, "sharpness0", "0");
            assertBadPaper(level, "mending 65", "65");
            // A paper price of 0 is rejected, while the book line "mending 0" further down is
            // clamped to 1 instead.
            assertBadPaper(level, "mending 0", "0");
            assertBadPaper(level, "foo3", "foo");
            // When the name does not start with an enchantment, the whole string is reported as
            // the bad token.
            assertBadPaper(level, "12 mending", "12 mending");

            // Book lines: copies, roman levels, min:, price clamped to 1..64, level 1 by default.
            assertLine(level, "unbreaking3 12", "unbreaking", 3, 1, 12);
            // Leading digits are the copy count, so "4mending 10" gives four copies at the default
            // level 1.
            assertLine(level, "4mending 10", "mending", 1, 4, 10);
            assertLine(level, "fiv", "fortune", 4, 1, 64);
            // Here min:2 sets the level to 2 over the trailing 3, the leading 2 gives two copies,
            // and 100 is clamped to 64.
            assertLine(level, "2fortune3 min:2 100", "fortune", 2, 2, 64);
            assertLine(level, "mending 0", "mending", 1, 1, 1);
            assertNull(TradeManifest.parseLine(level, "foo 10"));
            // A "!" line is a profession skip, not an entry, so parseLine returns null for it.
            assertNull(TradeManifest.parseLine(level, "!librarian"));
            // The profession name is lowercased and its hyphen dropped, so "!Tool-Smith" becomes
            // "toolsmith".
            assertEquals("toolsmith", TradeManifest.parseSkipLine("!Tool-Smith"));
            // The "skip" keyword form works too, and the trailing "# later" comment is dropped.
            assertEquals("mason", TradeManifest.parseSkipLine("skip mason # later"));
            assertNull(TradeManifest.parseSkipLine("skip"));
            // Of the four lines, only "bogus 3" is an error; the comment and the skip line pass,
            // and the error's line index 1 is that second line, so indexes start at 0.
            List<TradeManifest.LintError> lint = TradeManifest.lintText(level, "mending 10\nbogus 3\n# note\n!cleric");
            assertEquals(1, lint.size());
            assertEquals(1, lint.get(0).line());

            // A signed "Want to Buy" book is the wishlist until a named paper is in the chest.
            t.run("player join Alex 0 -60 -3", "setblock 0 -60 0 minecraft:chest",
                    "player Alex sign \"Want to Buy\" silk 30\\n!cleric | ub3", "player Alex put 0 -60 0");
            Container chest = container(t, 0, -60, 0);
            TradeManifest.PaperScanSummary scan = TradeManifest.loadWithPaperPriority(level, List.of(chest));
            assertEquals(2, scan.manifest().entries().size());
            assertEquals(30, scan.manifest().entries().get(0).maxPrice());
            assertTrue(scan.manifest().skipProfessions().contains("cleric"));
            // One named paper replaces the whole book, including its skip list, which leaves a
            // single entry and no skips.
            chest.setItem(5, paper("e 64"));
            scan = TradeManifest.loadWithPaperPriority(level, List.of(chest));
            assertEquals(1, scan.manifest().entries().size());
            assertTrue(scan.manifest().skipProfessions().isEmpty());
        }
    }

    @Test
    void fulfilledPapersStayGreenWhileTheRestAreBoughtAndBadOnesTurnRed(@TempDir Path run) throws Exception {
        try (TestServer t = new TestServer(run)) {
            ServerLevel level = t.level();
            t.run("setblock 0 -60 0 minecraft:chest");
            Container chest = container(t, 0, -60, 0);
            chest.setItem(0, paper("mending1-20"));
            chest.setItem(1, paper("e 64"));
            List<Container> chests = List.of(chest);

            TradeManifest.Entry mending = TradeManifest.loadWithPaperPriority(level, chests).manifest().entries().get(0);
            // Mending is marked fulfilled at level 1 for 12 emeralds; the call returns true when
            // it found and rewrote the paper.
            assertTrue(TradeManifest.markPaperFulfilled(level, chests, mending, 1, 12));
            // The green paper is skipped, not rewritten red, so the order is not held as bad.
            TradeManifest.PaperScanSummary scan = TradeManifest.loadWithPaperPriority(level, chests);
            assertFalse(scan.hasBadPapers());
            // The green mending paper is left out of the entries, so only efficiency remains.
            assertEquals(1, scan.manifest().entries().size());
            Component name = chest.getItem(0).get(DataComponents.CUSTOM_NAME);
            assertEquals("mending1: 12 emeralds", name.getString());
            assertEquals(TextColor.GREEN, name.getSiblings().get(0).getStyle().getColor());
            // One unfulfilled paper, "e 64", keeps the wishlist incomplete.
            assertFalse(TradeManifest.allWishlistFulfilled(chests));
            assertEquals(1, TradeManifest.countUnfulfilledWishlistPapers(chests));

            // The remaining entry is marked at level 4 for 30, which rewrites "e 64" into the
            // fulfilled form and completes the wishlist.
            TradeManifest.markPaperFulfilled(level, chests, scan.manifest().entries().get(0), 4, 30);
            assertEquals("efficiency4: 30 emeralds", chest.getItem(1).get(DataComponents.CUSTOM_NAME).getString());
            assertTrue(TradeManifest.allWishlistFulfilled(chests));
            assertEquals(0, TradeManifest.countUnfulfilledWishlistPapers(chests));

            // A paper asking for a level the enchantment doesn't have turns its level red.
            chest.setItem(2, paper("mending2 20"));
            assertTrue(TradeManifest.loadWithPaperPriority(level, chests).hasBadPapers());
            Component bad = chest.getItem(2).get(DataComponents.CUSTOM_NAME);
            // The rewritten bad name is split into siblings, and sibling 1 holds just the level
            // text, coloured red.
            assertEquals("2", bad.getSiblings().get(1).getString());
            assertEquals(TextColor.RED, bad.getSiblings().get(1).getStyle().getColor());
        }
    }

    @Test
    void onlyAnOfferAtOrAboveTheWantedLevelAndWithinThePriceIsBought(@TempDir Path run) throws Exception {
        config(run, "\"traderollerTradeCooldownTicks\": 1");
        try (TestServer t = new TestServer(run)) {
            ServerLevel level = t.level();
            // Offers are listed in order: level 2 for 5, level 3 for 30, and level 4 for 18.
            MerchantOffers offers = librarianBesideStockedChest(t, 4,
                    book(level, "sharpness", 2, 5),    // below the wanted level
                    book(level, "sharpness", 3, 30),   // above the price
                    book(level, "sharpness", 4, 18));  // a higher level within the price
            // The paper "sharpness3-20" asks for at least level 3 at no more than 20 emeralds; the
            // lectern at 4 -60 6 is marked before the chest starts the job.
            t.run("player Alex hold minecraft:paper", "player Alex rename sharpness3-20", "player Alex put 0 -60 6",
                    "player Alex hold mininggolem:golem_wand", "player Alex use 4 -60 6", "player Alex use 0 -60 6",
                    "player Alex use 0 -60 6 sneak");
            String out = t.ticks(40);

            // The level 2 offer is too low and the level 3 offer too dear, so only the level 4
            // offer at 18 qualifies.
            assertTrue(out.contains("Bought sharpness 4 for 18E"), out);
            Container chest = container(t, 0, -60, 6);
            // The four helper stacks fill slots 0 to 3, so the paper put in afterwards is in slot
            // 4, now renamed to the level and price actually paid.
            assertEquals("sharpness4: 18 emeralds", chest.getItem(4).get(DataComponents.CUSTOM_NAME).getString());
            assertEquals(64 - 18, count(chest, Items.EMERALD));
            // Only the one bought book was taken from the 4 stocked.
            assertEquals(3, count(chest, Items.BOOK));
            // The use counts show that only the third offer was traded, and only once.
            assertEquals(List.of(0, 0, 1), offers.stream().map(MerchantOffer::getUses).toList());
        }
    }

    @Test
    void aBookEntryIsBoughtAsOftenAsItsCountAndTheJobCompletesOnceAllAre(@TempDir Path run) throws Exception {
        config(run, "\"traderollerTradeCooldownTicks\": 1");
        try (TestServer t = new TestServer(run)) {
            ServerLevel level = t.level();
            MerchantOffers offers = librarianBesideStockedChest(t, -4,
                    book(level, "sharpness", 3, 10), book(level, "efficiency", 2, 20));
            // "2sharpness 10" asks for two sharpness books at up to 10 each, and "e 20" for one
            // efficiency book at up to 20.
            t.run("player Alex sign \"Want to Buy\" 2sharpness 10\\ne 20", "player Alex put 0 -60 6",
                    "player Alex hold mininggolem:golem_wand", "player Alex use -4 -60 6", "player Alex use 0 -60 6",
                    "player Alex use 0 -60 6 sneak");
            String out = t.ticks(200);

            // Two copies of sharpness and one of efficiency, then no more.
            assertTrue(out.contains("Trade Roller wishlist complete"), out);
            // The sharpness offer was used twice and the efficiency offer once, and nothing was
            // bought after the count was met.
            assertEquals(List.of(2, 1), offers.stream().map(MerchantOffer::getUses).toList());
            // 64 − 2×10 − 20 leaves 24 emeralds.
            assertEquals(64 - 2 * 10 - 20, count(container(t, 0, -60, 6), Items.EMERALD));
        }
    }

    /**
     * A librarian at a lectern at (x, -60, 6) selling the given books, and a chest at 0 -60 6 with
     * 64 emeralds, 4 books and the worker's copper blocks and pumpkin; returns the live offers.
     */
    private static MerchantOffers librarianBesideStockedChest(TestServer t, int x, MerchantOffer... books) {
        // The villager is summoned one block south of the lectern, at (x, -60, 7).
        t.run("fill -10 -61 -10 10 -61 10 minecraft:stone", "time set 3000", "player join Alex 0 -60 -3",
                "setblock 0 -60 6 minecraft:chest", "setblock " + x + " -60 6 minecraft:lectern",
                "summon minecraft:villager " + x + " -60 7");
        // 40 ticks pass before the offers are replaced, after the villager is summoned.
        t.ticks(40);
        // Searches a box around the lectern for the villager; get(0) throws if none is found
        // there.
        Villager librarian = t.level().getEntitiesOfClass(Villager.class,
                new AABB(x - 4, -61, 4, x + 4, -58, 10), v -> true).get(0);
        MerchantOffers offers = new MerchantOffers();
        offers.addAll(List.of(books));
        // The given offers replace whatever the villager rolled, and the same object is returned
        // so tests can read its use counts after trading.
        librarian.setOffers(offers);
        // The order of the puts fixes the slots: emeralds in 0, books in 1, copper in 2, pumpkin
        // in 3.
        put(t, "0 -60 6", "minecraft:emerald 64", "minecraft:book 4", "minecraft:copper_block 4",
                "minecraft:carved_pumpkin 1");
        return offers;
    }

    private static MerchantOffer book(ServerLevel level, String enchant, int enchantLevel, int price) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        // The book's stored enchantments hold just the one enchantment at the given level,
        // starting from an empty set.
        book.set(DataComponents.STORED_ENCHANTMENTS, new ItemEnchantments.Mutable(ItemEnchantments.EMPTY)
                .set(TradeManifest.resolve(level, enchant), enchantLevel).toImmutable());
        // Each offer costs the given number of emeralds plus one plain book, starts at 0 uses and
        // allows 12.
        return new MerchantOffer(new ItemStack(Items.EMERALD, price), new ItemStack(Items.BOOK), book, 0, 12);
    }

    private static void assertPaper(ServerLevel level, String name, String enchant, int lvl, int price) {
        TradeManifest.PaperParseResult r = TradeManifest.parsePaperLine(level, name);
        assertTrue(r.valid(), name);
        // The expected enchantment is resolved through the same TradeManifest.resolve, so an
        // abbreviation such as "e" is compared as the full enchantment.
        assertEquals(TradeManifest.resolve(level, enchant), r.entry().enchant(), name);
        assertEquals(lvl, r.entry().level(), name);
        assertEquals(price, r.entry().maxPrice(), name);
    }

    private static void assertBadPaper(ServerLevel level, String name, String badToken) {
        TradeManifest.PaperParseResult r = TradeManifest.parsePaperLine(level, name);
        assertFalse(r.valid(), name);
        // badToken is the exact part of the name the parser rejected, which is the part the job
        // colours red.
        assertEquals(badToken, r.badToken(), name);
    }

    private static void assertLine(ServerLevel level, String line, String enchant, int lvl, int copies, int price) {
        TradeManifest.Entry e = TradeManifest.parseLine(level, line);
        // Entry is compared by equality, so enchantment, level, copies and price must all match.
        assertEquals(new TradeManifest.Entry(TradeManifest.resolve(level, enchant), lvl, copies, price), e, line);
    }
}
