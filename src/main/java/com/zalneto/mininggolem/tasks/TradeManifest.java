package com.zalneto.mininggolem.tasks;

import com.zalneto.mininggolem.MiningGolemMod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Trade wishlist, read either from a written book titled "want to buy" or from
 * PAPER items whose custom names are wishlist lines.
 *
 * <p>Each book line is one of:</p>
 * <ul>
 *   <li>{@code [count]<enchant>[N] [min:M] [price]} — an enchanted book to buy</li>
 *   <li>{@code !<profession>} or {@code skip <profession>} — a profession to skip</li>
 * </ul>
 *
 * <p>Examples:</p>
 * <pre>
 *   mending min:1 10          # mending I for at most 10 emeralds
 *   unbreaking3 12            # unbreaking III for at most 12 emeralds
 *   f4 32                     # alias: fortune IV for at most 32 emeralds
 *   !librarian                # skip this profession
 *   # comments start with '#'
 * </pre>
 *
 * <p>The level suffix may be digits or a roman numeral (I to V). {@code min:M}
 * overrides the suffix level; with neither, the level is 1. The price defaults
 * to 64 and is clamped to 1..64. Names are case-insensitive.</p>
 */
public final class TradeManifest {
    /** Default max-emerald budget when a line omits the price column. */
    public static final int DEFAULT_MAX_PRICE = 64;

    /** Required book title (trimmed, case-insensitive). */
    private static final String BOOK_TITLE = "want to buy";
    /** Custom-data key of the book's bought copies, one count per entry in book order. */
    private static final String BOUGHT_KEY = "wishlistBought";
    /**
     * @param level     minimum level wanted; 0 accepts any level
     * @param count     number of copies wanted
     * @param maxPrice  highest emerald price accepted
     */
    public record Entry(Holder<Enchantment> enchant, int level, int count, int maxPrice) {}

    private final List<Entry> entries;
    /** Professions to skip, lowercase with underscores, hyphens and spaces removed. */
    private final Set<String> skipProfessions;
    /** Book entries left out because they were bought as often as their count. */
    private int boughtEntries;

    private TradeManifest(List<Entry> entries, Set<String> skipProfessions) {
        // The given collections are kept, not copied; every caller in this class passes new ones.
        this.entries = entries;
        this.skipProfessions = skipProfessions;
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * A manifest holding only skip lines counts as empty.
     */
    public boolean isEmpty() { return entries.isEmpty(); }

    /** True if every entry of the book was bought as often as its count. */
    public boolean allBought() { return entries.isEmpty() && boughtEntries > 0; }

    /**
     * Unmodifiable view of the professions listed with {@code !<profession>} or
     * {@code skip <profession>} lines. Empty set if the manifest declares none.
     */
    public Set<String> skipProfessions() {
        return Collections.unmodifiableSet(skipProfessions);
    }

    /** Enchant names and short aliases, keyed by lowercase name without separators. */
    private static final Map<String, ResourceKeyEntry> ALIASES = new HashMap<>();

    /** Paper line: enchant name, optional level digits, optional price after any non-digits. */
    private static final Pattern PAPER_PATTERN = Pattern.compile("^([a-zA-Z_]+)(\\d*)[^0-9]*(\\d+)?\\s*$");

    private record ResourceKeyEntry(net.minecraft.resources.ResourceKey<Enchantment> key) {}

    static {
        // Keys must be lowercase with no underscores, hyphens or spaces, since lookups are
        // normalised that way. Putting the same key twice keeps the later value.
        alias("mending",         Enchantments.MENDING);
        alias("unbreaking",      Enchantments.UNBREAKING);
        alias("fortune",         Enchantments.FORTUNE);
        alias("protection",      Enchantments.PROTECTION);
        alias("silktouch",       Enchantments.SILK_TOUCH);
        alias("efficiency",      Enchantments.EFFICIENCY);
        alias("sharpness",       Enchantments.SHARPNESS);
        alias("smite",           Enchantments.SMITE);
        alias("looting",         Enchantments.LOOTING);
        alias("power",           Enchantments.POWER);
        alias("punch",           Enchantments.PUNCH);
        alias("flame",           Enchantments.FLAME);
        alias("infinity",        Enchantments.INFINITY);
        alias("featherfalling",  Enchantments.FEATHER_FALLING);
        alias("blastprotection", Enchantments.BLAST_PROTECTION);
        alias("fireprotection",  Enchantments.FIRE_PROTECTION);
        alias("projectileprotection", Enchantments.PROJECTILE_PROTECTION);
        alias("respiration",     Enchantments.RESPIRATION);
        alias("aquaaffinity",    Enchantments.AQUA_AFFINITY);
        alias("depthstrider",    Enchantments.DEPTH_STRIDER);
        alias("frostwalker",     Enchantments.FROST_WALKER);
        alias("knockback",       Enchantments.KNOCKBACK);
        alias("thorns",          Enchantments.THORNS);
        alias("sweepingedge",    Enchantments.SWEEPING_EDGE);
        // bare-word aliases
        alias("firearrow",       Enchantments.FLAME);
        alias("firearrows",      Enchantments.FLAME);
        alias("lure",            Enchantments.LURE);
        alias("luckofthesea",    Enchantments.LUCK_OF_THE_SEA);
        alias("baneofarthropods",Enchantments.BANE_OF_ARTHROPODS);
        alias("soulspeed",       Enchantments.SOUL_SPEED);
        alias("swiftsneak",      Enchantments.SWIFT_SNEAK);
        alias("multishot",       Enchantments.MULTISHOT);
        alias("piercing",        Enchantments.PIERCING);
        alias("quickcharge",     Enchantments.QUICK_CHARGE);
        alias("loyalty",         Enchantments.LOYALTY);
        alias("riptide",         Enchantments.RIPTIDE);
        alias("impaling",        Enchantments.IMPALING);
        alias("channeling",      Enchantments.CHANNELING);
        // common shorthand
        alias("mend",            Enchantments.MENDING);
        alias("m",               Enchantments.MENDING);
        alias("ub",              Enchantments.UNBREAKING);
        alias("unbr",            Enchantments.UNBREAKING);
        alias("fort",            Enchantments.FORTUNE);
        alias("f",               Enchantments.FORTUNE);
        alias("prot",            Enchantments.PROTECTION);
        alias("silk",            Enchantments.SILK_TOUCH);
        alias("st",              Enchantments.SILK_TOUCH);
        alias("eff",             Enchantments.EFFICIENCY);
        alias("e",               Enchantments.EFFICIENCY);
        alias("sharp",           Enchantments.SHARPNESS);
        alias("sh",              Enchantments.SHARPNESS);
        alias("loot",            Enchantments.LOOTING);
        alias("pow",             Enchantments.POWER);
        alias("infin",           Enchantments.INFINITY);
        alias("inf",             Enchantments.INFINITY);
        alias("featfall",        Enchantments.FEATHER_FALLING);
        alias("ff",              Enchantments.FEATHER_FALLING);
        alias("blastprot",       Enchantments.BLAST_PROTECTION);
        alias("bp",              Enchantments.BLAST_PROTECTION);
        alias("fireprot",        Enchantments.FIRE_PROTECTION);
        alias("fp",              Enchantments.FIRE_PROTECTION);
        alias("projprot",        Enchantments.PROJECTILE_PROTECTION);
        alias("pp",              Enchantments.PROJECTILE_PROTECTION);
        alias("resp",            Enchantments.RESPIRATION);
        alias("aqua",            Enchantments.AQUA_AFFINITY);
        alias("aa",              Enchantments.AQUA_AFFINITY);
        alias("depth",           Enchantments.DEPTH_STRIDER);
        alias("ds",              Enchantments.DEPTH_STRIDER);
        alias("frost",           Enchantments.FROST_WALKER);
        alias("fw",              Enchantments.FROST_WALKER);
        alias("kb",              Enchantments.KNOCKBACK);
        alias("swift",           Enchantments.SWIFT_SNEAK);
        alias("ss",              Enchantments.SWIFT_SNEAK);
        alias("riptide",         Enchantments.RIPTIDE);
        alias("rt",              Enchantments.RIPTIDE);
        alias("chan",            Enchantments.CHANNELING);
        alias("ch",              Enchantments.CHANNELING);
        alias("loyal",           Enchantments.LOYALTY);
        alias("imp",             Enchantments.IMPALING);
        alias("pierce",          Enchantments.PIERCING);
        alias("qc",              Enchantments.QUICK_CHARGE);
        alias("ms",              Enchantments.MULTISHOT);
        alias("boa",             Enchantments.BANE_OF_ARTHROPODS);
        alias("bane",            Enchantments.BANE_OF_ARTHROPODS);
    }

    private static void alias(String name, net.minecraft.resources.ResourceKey<Enchantment> key) {
        ALIASES.put(name, new ResourceKeyEntry(key));
    }

    /**
     * Parses the first written book in the supplied chests whose title is
     * {@code "want to buy"}, leaving out the entries already bought as often as their count.
     * Returns the default manifest if no such book is found.
     */
    public static TradeManifest loadFrom(ServerLevel level, List<net.minecraft.world.Container> chests) {
        net.minecraft.world.item.ItemStack book = wishlistBook(chests);
        // With no titled book the built-in wishlist is used, not an empty one.
        if (book == null) return defaultManifest(level);
        TradeManifest manifest = parseManifest(level, book.get(DataComponents.WRITTEN_BOOK_CONTENT));
        int[] bought = boughtCounts(book);
        // Last index first, so removing an entry keeps the lower indices in book order.
        for (int i = Math.min(bought.length, manifest.entries.size()) - 1; i >= 0; i--) {
            if (bought[i] < manifest.entries.get(i).count()) continue;
            manifest.entries.remove(i);
            manifest.boughtEntries++;
        }
        return manifest;
    }

    /** The first written book titled {@code "want to buy"} in the chests, or null. */
    private static net.minecraft.world.item.ItemStack wishlistBook(List<net.minecraft.world.Container> chests) {
        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                if (stack.isEmpty()) continue;
                // Only signed (written) books carry a title.
                if (stack.is(Items.WRITTEN_BOOK)) {
                    WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
                    if (content == null) continue;
                    String title = content.title().raw().trim().toLowerCase();
                    if (title.equals(BOOK_TITLE)) {
                        // The first matching book wins, in chest order and then slot order. Other
                        // books are ignored.
                        return stack;
                    }
                }
            }
        }
        return null;
    }

    /** Copies bought so far per entry of the book, in book order; kept in the book's custom data. */
    private static int[] boughtCounts(net.minecraft.world.item.ItemStack book) {
        return book.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getIntArray(BOUGHT_KEY).orElse(new int[0]);
    }

    /**
     * Counts one copy bought on the first entry of the "want to buy" book that equals
     * {@code bought} and still wants copies. Does nothing without such a book.
     */
    public static void markBookBought(ServerLevel level, List<net.minecraft.world.Container> chests, Entry bought) {
        net.minecraft.world.item.ItemStack book = wishlistBook(chests);
        if (book == null) return;
        List<Entry> all = parseManifest(level, book.get(DataComponents.WRITTEN_BOOK_CONTENT)).entries;
        int[] counts = Arrays.copyOf(boughtCounts(book), all.size());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).equals(bought) && counts[i] < bought.count()) { counts[i]++; break; }
        }
        CompoundTag tag = book.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putIntArray(BOUGHT_KEY, counts);
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Result of parsing a single paper line. */
    public record PaperParseResult(boolean valid, Entry entry, String badToken) {}

    /**
     * Parses individual PAPER items in the supplied chests as wishlist entries.
     * Each paper's custom name is treated as a single wishlist line. Valid names
     * are rewritten without highlighting; invalid ones get the bad part shown in red.
     *
     * @return the entries of all validly named PAPER items in those chests
     */
    public static List<Entry> parsePapers(ServerLevel level, List<net.minecraft.world.Container> chests) {
        List<Entry> results = new ArrayList<>();
        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || !stack.is(Items.PAPER)) continue;
                Component name = stack.get(DataComponents.CUSTOM_NAME);
                // Fulfilled (green) papers are done and keep their label.
                if (name == null || isLimeGreen(name)) continue;
                // The trimmed text is what gets written back to the name.
                String raw = name.getString().trim();
                if (raw.isEmpty()) continue;

                PaperParseResult result = parsePaperLine(level, raw);
                // Rewriting as plain text drops any earlier red marking. Italic is switched off
                // because custom item names render in italics by default.
                if (result.valid()) {
                    results.add(result.entry());
                    // Clear any previous red highlighting
                    stack.set(DataComponents.CUSTOM_NAME,
                            Component.empty()
                                    .append(Component.literal(raw)
                                            .setStyle(net.minecraft.network.chat.Style.EMPTY.withItalic(false))));
                } else {
                    // Highlight the bad portion in red
                    Component highlighted = buildRedHighlight(raw, result.badToken());
                    stack.set(DataComponents.CUSTOM_NAME, highlighted);
                }
            }
        }
        return results;
    }

    /** Parses a single paper line, validating the level against the enchant's max level. */
    static PaperParseResult parsePaperLine(ServerLevel level, String raw) {
        java.util.regex.Matcher m = PAPER_PATTERN.matcher(raw.trim());
        if (!m.matches()) {
            // A pattern mismatch passes the whole text as the bad token, so the whole name is
            // turned red.
            return new PaperParseResult(false, null, raw);
        }
        String enchantToken = m.group(1);
        String levelToken   = m.group(2) != null ? m.group(2) : "";
        String priceToken   = m.group(3) != null ? m.group(3) : "";

        String name = enchantToken.toLowerCase().replace("_", "");
        Holder<Enchantment> holder = resolve(level, name);
        if (holder == null) {
            return new PaperParseResult(false, null, enchantToken);
        }
        int maxEnchantLevel = holder.value().getMaxLevel();

        // Without level digits a paper asks for level 0 (any level), unlike a book line, which
        // defaults to 1. For example, "mending 10" gives any level at 10 emeralds.
        int requestedLevel = 0;
        if (!levelToken.isEmpty()) {
            try {
                requestedLevel = Integer.parseInt(levelToken);
            } catch (NumberFormatException nfe) {
                return new PaperParseResult(false, null, levelToken);
            }
            // Paper levels are checked against the enchant's max level; book lines are not.
            if (requestedLevel < 1 || requestedLevel > maxEnchantLevel) {
                return new PaperParseResult(false, null, levelToken);
            }
        }

        int maxPrice = DEFAULT_MAX_PRICE;
        if (!priceToken.isEmpty()) {
            try {
                maxPrice = Integer.parseInt(priceToken);
            } catch (NumberFormatException nfe) {
                return new PaperParseResult(false, null, priceToken);
            }
            // An out-of-range price makes the paper invalid, whereas book lines clamp it. For
            // example, "mending 0" shows "0" in red.
            if (maxPrice < 1 || maxPrice > 64) {
                return new PaperParseResult(false, null, priceToken);
            }
        }

        return new PaperParseResult(true, new Entry(holder, requestedLevel, 1, maxPrice), null);
    }

    /** Builds a component with the bad portion highlighted in red. */
    private static Component buildRedHighlight(String raw, String badToken) {
        // If the bad token cannot be located, the whole name is marked red.
        if (badToken == null || badToken.isEmpty() || !raw.contains(badToken)) {
            // Whole name is bad
            return Component.empty()
                    .append(Component.literal(raw)
                            .setStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withColor(ChatFormatting.RED)
                                    .withItalic(false)));
        }
        // Find bad token within raw and highlight only that portion
        int idx = raw.indexOf(badToken);
        Component result = Component.empty();
        // Only the first occurrence of the bad token is marked.
        if (idx > 0) {
            result = result.copy().append(Component.literal(raw.substring(0, idx))
                    .setStyle(net.minecraft.network.chat.Style.EMPTY.withItalic(false)));
        }
        result = result.copy().append(Component.literal(badToken)
                .setStyle(net.minecraft.network.chat.Style.EMPTY
                        .withColor(ChatFormatting.RED)
                        .withItalic(false)));
        if (idx + badToken.length() < raw.length()) {
            result = result.copy().append(Component.literal(raw.substring(idx + badToken.length()))
                    .setStyle(net.minecraft.network.chat.Style.EMPTY.withItalic(false)));
        }
        return result;
    }

    /**
     * Loads a manifest from chests, preferring paper wishlists over the book wishlist.
     * If any paper with a custom name exists, books are ignored entirely.
     */
    public static PaperScanSummary loadWithPaperPriority(ServerLevel level,
                                                          List<net.minecraft.world.Container> chests) {
        // Check if any named paper exists
        boolean hasPapers = false;
        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                // Any custom name counts here, including green (fulfilled) and red (invalid)
                // papers.
                if (!stack.isEmpty() && stack.is(Items.PAPER)
                        && stack.get(DataComponents.CUSTOM_NAME) != null) {
                    hasPapers = true;
                    break;
                }
            }
            if (hasPapers) break;
        }

        if (!hasPapers) {
            // No papers — fall back to book parsing
            TradeManifest manifest = loadFrom(level, chests);
            return new PaperScanSummary(manifest, false);
        }

        // Papers exist — parse only papers, ignore books
        List<Entry> goodPapers = parsePapers(level, chests);
        // This scan must run after parsePapers, because that call rewrites every paper name. Red
        // here therefore means the line failed in this pass.
        boolean hasBadPapers = false;
        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                if (!stack.isEmpty() && stack.is(Items.PAPER)) {
                    Component cn = stack.get(DataComponents.CUSTOM_NAME);
                    if (cn != null && isRedHighlighted(cn)) {
                        hasBadPapers = true;
                        break;
                    }
                }
            }
            if (hasBadPapers) break;
        }

        // Papers never carry skip professions. Once any named paper exists, the book is ignored,
        // even if every paper is invalid, and the result is an empty manifest.
        TradeManifest manifest = new TradeManifest(goodPapers, new HashSet<>());
        return new PaperScanSummary(manifest, hasBadPapers);
    }

    /** Checks if a component (or any of its siblings) has red coloring. */
    private static boolean isRedHighlighted(Component c) {
        net.minecraft.network.chat.Style s = c.getStyle();
        if (s != null && s.getColor() != null
                && s.getColor().getValue() == net.minecraft.network.chat.TextColor.RED.getValue()) {
            return true;
        }
        for (Component sibling : c.getSiblings()) {
            if (isRedHighlighted(sibling)) return true;
        }
        return false;
    }

    /** The loaded manifest and whether any paper had an invalid name. */
    public record PaperScanSummary(TradeManifest manifest, boolean hasBadPapers) {}

    /**
     * Returns true if any paper items in the chests have a custom name set
     * (i.e., the operator has written wishlist entries on them).
     */
    public static boolean hasAnyWishlistPaper(List<net.minecraft.world.Container> chests) {
        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                if (!stack.isEmpty() && stack.is(Items.PAPER)
                        && stack.get(DataComponents.CUSTOM_NAME) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks one paper wishlist item as fulfilled by renaming it to green text
     * with the enchant label + actual price. Returns true if a paper was found and renamed.
     */
    public static boolean markPaperFulfilled(ServerLevel level,
                                              List<net.minecraft.world.Container> chests,
                                              Entry fulfilled, int actualLevel, int actualPrice) {
        // Build the green label: e.g. "mending1: 12 emeralds"
        String enchantPath = fulfilled.enchant().unwrapKey()
                .map(k -> k.identifier().getPath())
                .orElse("?");
        // For example, unbreaking III bought for 12 gives "unbreaking3: 12 emeralds". The key path
        // keeps its underscores, as in "silk_touch1".
        String limeLabel = enchantPath + actualLevel + ": " + actualPrice + " emeralds";

        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || !stack.is(Items.PAPER)) continue;
                Component cn = stack.get(DataComponents.CUSTOM_NAME);
                if (cn == null) continue;
                // Skip already-fulfilled (green)
                if (isLimeGreen(cn)) continue;
                String raw = cn.getString().trim();
                if (raw.isEmpty()) continue;
                PaperParseResult parsed = parsePaperLine(level, raw);
                if (!parsed.valid()) continue;
                Entry e = parsed.entry();
                // The first matching paper in chest and slot order is renamed. A wanted level of 0
                // matches any actual level.
                if (e.enchant().is(fulfilled.enchant().unwrapKey().orElseThrow())
                        && (e.level() == 0 || actualLevel >= e.level())) {
                    // Rename to green
                    Component limeComponent = Component.empty()
                            .append(Component.literal(limeLabel)
                                    .setStyle(net.minecraft.network.chat.Style.EMPTY
                                            .withColor(ChatFormatting.GREEN)
                                            .withItalic(false)));
                    // This recolours the whole stack in this slot, however many papers it holds.
                    stack.set(DataComponents.CUSTOM_NAME, limeComponent);
                    MiningGolemMod.LOGGER.info(
                            "[MiningGolem] Wishlist paper fulfilled: {} → '{}'", raw, limeLabel);
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns count of named papers that are neither green nor red, stack counts summed. */
    public static int countUnfulfilledWishlistPapers(List<net.minecraft.world.Container> chests) {
        int unfulfilled = 0;
        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || !stack.is(Items.PAPER)) continue;
                Component cn = stack.get(DataComponents.CUSTOM_NAME);
                if (cn == null) continue;
                if (isLimeGreen(cn) || isRedHighlighted(cn)) continue;
                // Each paper in a stack counts separately.
                unfulfilled += stack.getCount();
            }
        }
        return unfulfilled;
    }

    /** Returns true if named papers exist and every one of them is green or red. */
    public static boolean allWishlistFulfilled(List<net.minecraft.world.Container> chests) {
        boolean anyPaper = false;
        for (net.minecraft.world.Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                net.minecraft.world.item.ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || !stack.is(Items.PAPER)) continue;
                Component cn = stack.get(DataComponents.CUSTOM_NAME);
                if (cn == null) continue;
                anyPaper = true;
                if (!isLimeGreen(cn) && !isRedHighlighted(cn)) {
                    return false;
                }
            }
        }
        return anyPaper; // true only if papers exist AND all green/red
    }

    /**
     * This matches the ChatFormatting.GREEN colour that markPaperFulfilled sets on a sibling under
     * an empty root.
     */
    private static boolean isLimeGreen(Component c) {
        net.minecraft.network.chat.Style s = c.getStyle();
        if (s != null && s.getColor() != null
                && s.getColor().getValue() == net.minecraft.network.chat.TextColor.GREEN.getValue()) {
            return true;
        }
        for (Component sibling : c.getSiblings()) {
            if (isLimeGreen(sibling)) return true;
        }
        return false;
    }

    public static TradeManifest parseManifest(ServerLevel level, WrittenBookContent content) {
        List<Entry> entries = new ArrayList<>();
        Set<String> skips = new HashSet<>();
        // The raw page text is used, not the filtered variant.
        for (net.minecraft.server.network.Filterable<Component> filterable : content.pages()) {
            String page = filterable.raw().getString();
            for (String line : page.split("\n")) {
                // Check for !profession marker first so it isn't misparsed as an enchant line
                String skipProfession = parseSkipLine(line);
                if (skipProfession != null) {
                    // Repeated skip lines collapse into one entry.
                    skips.add(skipProfession);
                    continue;
                }
                Entry e = parseLine(level, line);
                // Repeated enchant lines stay as separate entries.
                if (e != null) entries.add(e);
            }
        }
        return new TradeManifest(entries, skips);
    }

    /**
     * One problem found while linting the want-to-buy book text.
     *
     * @param line  zero-based index of the offending line in the source text
     * @param message  operator-facing description ("Unrecognised wishlist line: ...")
     */
    public record LintError(int line, String message) {}

    /**
     * Validates raw manifest text (one entry per line) and returns a list of
     * problems. Does not change anything in the world.
     */
    public static List<LintError> lintText(ServerLevel level, String text) {
        List<LintError> errors = new ArrayList<>();
        if (text == null) return errors;
        // The -1 limit keeps trailing empty lines, so the index i matches the book's line
        // positions.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) continue;
            if (trimmed.startsWith("#") || trimmed.startsWith("//")) continue;
            // A bare "!" or "skip" with no name is not a skip line. parseLine also rejects it, so
            // it is reported as an error.
            if (parseSkipLine(raw) != null) continue;
            // Lines with unknown extra tokens still pass, since parseLine only logs those.
            if (parseLine(level, raw) == null) {
                errors.add(new LintError(i,
                        "Unrecognised wishlist line: '" + trimmed
                        + "' (expected '<enchant>[N] [min:N] [price]' or '!profession')"));
            }
        }
        return errors;
    }

    /**
     * Recognises a profession-skip line: {@code !<profession>} or
     * {@code skip <profession>}. Returns the lowercase profession name
     * or {@code null} if the line is not a skip directive. Underscores,
     * hyphens and spaces in the name are stripped, so
     * {@code !toolsmith} == {@code !tool_smith}.
     */
    public static String parseSkipLine(String raw) {
        if (raw == null) return null;
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) return null;

        int hash = line.indexOf('#');
        // A '#' anywhere ends the line. For example, "!mason # later" gives "mason".
        if (hash >= 0) line = line.substring(0, hash).trim();
        if (line.isEmpty()) return null;

        if (line.startsWith("!")) {
            // For example, "!Tool-Smith" gives "toolsmith".
            String prof = line.substring(1).trim().toLowerCase().replaceAll("[_\\-\\s]", "");
            return prof.isEmpty() ? null : prof;
        }

        String lower = line.toLowerCase();
        // "skip" must be followed by a single space character; a tab does not match.
        if (lower.startsWith("skip ")) {
            String prof = lower.substring("skip ".length()).trim().replaceAll("[_\\-\\s]", "");
            return prof.isEmpty() ? null : prof;
        }

        return null;
    }

    /**
     * Parses one line into an Entry; returns null if it's blank, a comment,
     * a skip directive, or names an unknown enchant.
     */
    public static Entry parseLine(ServerLevel serverLevel, String raw) {
        if (raw == null) return null;
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) return null;

        // `!profession` / `skip <profession>` are recognised by parseSkipLine — if either
        // pattern matches, this parser should not also try to interpret the line as an
        // enchant target.
        if (line.startsWith("!") || line.toLowerCase().startsWith("skip ")) return null;

        // Strip any inline trailing comment (`mending min:1 10  # vanilla only`).
        int hash = line.indexOf('#');
        if (hash >= 0) line = line.substring(0, hash).trim();
        if (line.isEmpty()) return null;

        String[] toks = line.split("\\s+");
        if (toks.length == 0) return null;

        // Count prefix: `4mending 10` = 4 copies of mending, price 10.
        // A leading digit-run followed by a letter means "N copies of the rest".
        int count = 1;
        String t0 = toks[0];
        int ci = 0;
        while (ci < t0.length() && Character.isDigit(t0.charAt(ci))) ci++;
        // Digits count as a copy count only when a letter follows them. For example, "4mending3"
        // gives 4 copies at level 3. A count too large for an int falls back to 1 and leaves the
        // digits in the name, so the name resolves to nothing and the line is dropped.
        if (ci > 0 && ci < t0.length() && Character.isLetter(t0.charAt(ci))) {
            try {
                count = Integer.parseInt(t0.substring(0, ci));
                // A count of zero becomes one copy.
                if (count <= 0) count = 1;
            } catch (NumberFormatException nfe) {
                count = 1;
                ci = 0;
            }
            // This drops the count digits, so "4mending3" continues as "mending3".
            t0 = t0.substring(ci);
        }

        // ── parse enchant token with optional level suffix ──────────────────────
        // Trailing digit or roman numeral -> level. Otherwise default level 1.
        // (`unbreaking3` means III; bare `unbreaking` means I.)
        int levelFromSuffix = 1;
        boolean hadSuffixLevel = false;
        int j = t0.length();
        while (j > 0 && Character.isDigit(t0.charAt(j - 1))) j--;
        // The j > 0 check means an all-digit token is left whole, and then fails as an unknown
        // name. A suffix of 0 is accepted: "mending0" yields level 0, which accepts any level.
        if (j < t0.length() && j > 0) {
            try {
                levelFromSuffix = Integer.parseInt(t0.substring(j));
                hadSuffixLevel = true;
            } catch (NumberFormatException nfe) {
                // ignore, treat as part of name
                j = t0.length();
            }
            t0 = t0.substring(0, j);
        } else {
            // try roman numerals at end
            String lower = t0.toLowerCase();
            // Roman numerals are only tried when the token has no trailing digits. Any trailing i
            // or v letters are taken as a level, so an alias key must not end in those letters;
            // none of the keys above do. For example, "fiv" gives fortune 4.
            int[] romanCheck = stripRoman(lower);
            if (romanCheck != null) {
                levelFromSuffix = romanCheck[0];
                hadSuffixLevel = true;
                t0 = t0.substring(0, romanCheck[1]);
            }
        }

        // The result must equal an ALIASES key exactly (lowercase, no separators) for resolve to
        // find it.
        String name = t0.toLowerCase().replaceAll("[_\\-\\s]", "");
        if (name.isEmpty()) return null;

        Holder<Enchantment> holder = resolve(serverLevel, name);
        // Unknown names drop the line after a warning. This also happens during linting.
        if (holder == null) {
            MiningGolemMod.LOGGER.warn("[MiningGolem] TradeManifest: unknown enchant '{}' on line '{}'", name, raw);
            return null;
        }

        // ── parse remaining tokens: optional `min:N` and optional price int ────
        int explicitMinLevel = -1;
        int maxPrice = DEFAULT_MAX_PRICE;
        // Extra tokens may come in any order. A later price or min token overrides an earlier one.
        // An unreadable token is logged and skipped, and the line is still kept.
        for (int ti = 1; ti < toks.length; ti++) {
            String tok = toks[ti].toLowerCase();
            if (tok.startsWith("min:") || tok.startsWith("minlevel:") || tok.startsWith("min=")) {
                // "minlevel:" also has a colon, and "min=" falls back to the '=' split. For
                // example, "min=3" gives 3.
                int colonIdx = tok.indexOf(':');
                if (colonIdx < 0) colonIdx = tok.indexOf('=');
                String numPart = tok.substring(colonIdx + 1);
                try {
                    explicitMinLevel = Integer.parseInt(numPart);
                    // "min:0" and negative values become 1, so an explicit minimum is never "any
                    // level".
                    if (explicitMinLevel < 1) explicitMinLevel = 1;
                } catch (NumberFormatException nfe) {
                    MiningGolemMod.LOGGER.warn("[MiningGolem] TradeManifest: bad min level on line '{}'", raw);
                }
            } else {
                try {
                    maxPrice = Integer.parseInt(tok);
                } catch (NumberFormatException nfe) {
                    MiningGolemMod.LOGGER.warn(
                            "[MiningGolem] TradeManifest: unrecognized token '{}' on line '{}'", tok, raw);
                }
            }
        }

        // Effective minLevel = explicit min:N wins; else suffix level; else 1
        int level = (explicitMinLevel >= 1) ? explicitMinLevel : (hadSuffixLevel ? levelFromSuffix : 1);
        // For example, "2fortune3 min:2 100" gives 2 copies of fortune at level 2 with the price
        // clamped to 64, and a price of "0" becomes 1.
        if (maxPrice < 1) maxPrice = 1; // never buy at 0 or negative budget
        if (maxPrice > 64) maxPrice = 64;

        return new Entry(holder, level, count, maxPrice);
    }

    private static int[] stripRoman(String lower) {
        // returns [levelValue, indexWhereRomanBegins] or null
        // "iv" is checked before "v", and longer i-runs before shorter ones.
        String[][] romans = {
                {"iv",  "4"},
                {"v",   "5"},
                {"iii", "3"},
                {"ii",  "2"},
                {"i",   "1"},
        };
        // Order matters: "iv" must be tried before "v" and "i", and "iii" before "ii" and "i", so
        // that "fiv" yields 4 rather than 5 or 1. The length check keeps at least one letter of
        // the name, so a bare "i" or "v" is not read as a numeral.
        for (String[] r : romans) {
            if (lower.endsWith(r[0]) && lower.length() > r[0].length()) {
                return new int[]{Integer.parseInt(r[1]), lower.length() - r[0].length()};
            }
        }
        return null;
    }

    public static Holder<Enchantment> resolve(ServerLevel level, String name) {
        // Returns null only for an unknown alias. A known alias whose key is missing from the
        // enchantment registry makes getOrThrow throw.
        ResourceKeyEntry e = ALIASES.get(name);
        if (e == null) return null;
        return level.registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                .getOrThrow(e.key);
    }

    /** Fallback wishlist used when no manifest book exists. */
    public static TradeManifest defaultManifest(ServerLevel level) {
        List<Entry> list = new ArrayList<>();
        add(level, list, "mending",        1, 1, 10);
        add(level, list, "unbreaking",     3, 1, 12);
        add(level, list, "protection",     4, 1, 20);
        add(level, list, "fortune",        3, 1, 32);
        add(level, list, "silktouch",      1, 1, 30);
        add(level, list, "efficiency",     5, 1, 25);
        add(level, list, "featherfalling", 4, 1, 15);
        add(level, list, "power",          5, 1, 15);
        return new TradeManifest(list, new HashSet<>());
    }

    private static void add(ServerLevel level, List<Entry> list, String name, int lvl, int count, int maxPrice) {
        Holder<Enchantment> h = resolve(level, name);
        // Only unknown names are skipped; a registry without the key throws from resolve.
        if (h != null) list.add(new Entry(h, lvl, count, maxPrice));
    }
}
