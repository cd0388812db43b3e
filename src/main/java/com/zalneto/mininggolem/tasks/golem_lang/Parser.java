/*
 * Finds a written book titled "program" among containers and compiles its page text into a tree of
 * Instruction records. parse walks the text line by line and keeps a stack of open when/repeat
 * blocks. Ordinary lines go through parseLine to per-verb helpers and are appended to the
 * innermost open block, or to the root list when no block is open. A block closes on "end", on a
 * blank line (when blocks only), or at the end of the text. On closing, its gotos are checked
 * against its own labels, and the block is added to its parent as one instruction. Every error is
 * a ParseError that carries the line where it was detected.
 */
package com.zalneto.mininggolem.tasks.golem_lang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Reads a written book's content and produces a List<Instruction>.
 */
public final class Parser {

    /**
     * Counts only regular statements: when/repeat headers, end and blank lines are free, so the
     * 201st regular statement is the first one rejected.
     */
    private static final int MAX_LINES = 200;
    /**
     * Caps how many when/repeat blocks may be open at once; a ninth header inside eight open
     * blocks throws.
     */
    private static final int MAX_NEST_DEPTH = 8;

    private Parser() {}

    /**
     * Scans containers in list order and slots in index order, and returns the text of the first
     * matching book only; later books titled "program" are ignored.
     */
    public static String findProgramBook(List<Container> chests) {
        for (Container chest : chests) {
            for (int s = 0; s < chest.getContainerSize(); s++) {
                ItemStack stack = chest.getItem(s);
                if (stack.isEmpty() || !stack.is(Items.WRITTEN_BOOK)) continue;
                WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
                if (content == null) continue;
                // Compares the unfiltered title after trimming and lowercasing, so " Program "
                // matches.
                String title = content.title().raw().trim().toLowerCase();
                if (!title.equals("program")) continue;
                StringBuilder sb = new StringBuilder();
                for (Filterable<Component> page : content.pages()) {
                    // Each page ends with a newline, so a page boundary always ends a line and one
                    // statement cannot continue onto the next page.
                    sb.append(page.raw().getString()).append("\n");
                }
                return sb.toString();
            }
        }
        // Null means no container holds a matching written book.
        return null;
    }

    /**
     * Build a label→index map for a block body.
     * Only top-level Label instructions in body are indexed.
     */
    public static Map<String, Integer> buildLabelTable(List<Instruction> body) {
        Map<String, Integer> table = new HashMap<>();
        for (int i = 0; i < body.size(); i++) {
            if (body.get(i) instanceof Instruction.Label lbl) {
                // Labels nested inside inner blocks are not seen here; if a name appears twice,
                // the later index overwrites the earlier one.
                table.put(lbl.name(), i);
            }
        }
        return table;
    }

    /** Validate that all Goto targets exist in the Label table of the same block. */
    static void validateGotos(List<Instruction> body, Map<String, Integer> labelTable, int lineNo) throws ParseError {
        // Only direct children are checked; gotos inside nested blocks were already checked when
        // those blocks closed. The error reports lineNo, which callers set to the block's header
        // line.
        for (Instruction instr : body) {
            if (instr instanceof Instruction.Goto gt) {
                if (!labelTable.containsKey(gt.name())) {
                    throw new ParseError(lineNo, "goto '" + gt.name() + "': label not found in this block");
                }
            }
        }
    }

    private enum BlockKind { WHEN, REPEAT }

    /**
     * An open block still collecting statements: event is null for REPEAT, and repeatCount is 0
     * for WHEN.
     */
    private static final class BlockCtx {
        final BlockKind kind;
        final EventKind event;       // for WHEN
        final int repeatCount;       // for REPEAT
        final int startLine;
        final List<Instruction> body = new ArrayList<>();

        BlockCtx(BlockKind kind, EventKind event, int repeatCount, int startLine) {
            this.kind = kind;
            this.event = event;
            this.repeatCount = repeatCount;
            this.startLine = startLine;
        }
    }

    public static List<Instruction> parse(String bookText) throws ParseError {
        // The limit of -1 keeps trailing empty strings, so blank lines at the end still number
        // lines and can close a when block.
        String[] rawLines = bookText.split("\n", -1);
        int lineNo = 0;
        int instructionLineCount = 0; // counts instruction lines only
        Deque<BlockCtx> blockStack = new ArrayDeque<>();
        List<Instruction> root = new ArrayList<>();

        for (String rawLine : rawLines) {
            lineNo++;
            String line = rawLine;

            // Strip \r for CRLF tolerance
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);

            // Strip comment
            int hashIdx = line.indexOf('#');
            // Everything from the first '#' is dropped, even inside a say message.
            if (hashIdx >= 0) line = line.substring(0, hashIdx);

            String trimmed = line.trim();

            // Target block for current parsing context
            List<Instruction> target = blockStack.isEmpty() ? root : blockStack.peek().body;

            if (trimmed.isEmpty()) {
                // implicit-end: blank line after when-block closes it
                if (!blockStack.isEmpty() && blockStack.peek().kind == BlockKind.WHEN) {
                    BlockCtx ctx = blockStack.pop();
                    List<Instruction> outer = blockStack.isEmpty() ? root : blockStack.peek().body;
                    validateGotos(ctx.body, buildLabelTable(ctx.body), ctx.startLine);
                    outer.add(new Instruction.WhenBlock(ctx.event, ctx.body));
                }
                continue;
            }

            // Matched case-insensitively; it closes the innermost block of either kind and adds it
            // to the next block down or to root.
            if (trimmed.equalsIgnoreCase("end")) {
                if (blockStack.isEmpty()) {
                    throw new ParseError(lineNo, "'end' without a matching when/repeat");
                }
                BlockCtx ctx = blockStack.pop();
                List<Instruction> outer = blockStack.isEmpty() ? root : blockStack.peek().body;
                switch (ctx.kind) {
                    case WHEN -> {
                        validateGotos(ctx.body, buildLabelTable(ctx.body), ctx.startLine);
                        outer.add(new Instruction.WhenBlock(ctx.event, ctx.body));
                    }
                    case REPEAT -> {
                        validateGotos(ctx.body, buildLabelTable(ctx.body), ctx.startLine);
                        outer.add(new Instruction.RepeatBlock(ctx.repeatCount, ctx.body));
                    }
                }
                continue;
            }

            String lower = trimmed.toLowerCase();

            // "when <event> [:]"
            if (lower.startsWith("when ")) {
                if (blockStack.size() >= MAX_NEST_DEPTH) {
                    throw new ParseError(lineNo, "nesting too deep (max " + MAX_NEST_DEPTH + " levels)");
                }
                // For example, "When Sees Ore:" leaves "Sees Ore" after dropping the colon, which
                // EventKind.parse turns into SEES_ORE. A bare "when" has no trailing space after
                // trimming, so it reaches parseLine and is reported as an unknown keyword.
                String rest = trimmed.substring(5).trim();
                if (rest.endsWith(":")) rest = rest.substring(0, rest.length() - 1).trim();
                EventKind event = EventKind.parse(rest, lineNo);
                blockStack.push(new BlockCtx(BlockKind.WHEN, event, 0, lineNo));
                continue;
            }

            // "repeat <N> [:]"
            if (lower.startsWith("repeat ")) {
                if (blockStack.size() >= MAX_NEST_DEPTH) {
                    throw new ParseError(lineNo, "nesting too deep (max " + MAX_NEST_DEPTH + " levels)");
                }
                String rest = trimmed.substring(7).trim();
                if (rest.endsWith(":")) rest = rest.substring(0, rest.length() - 1).trim();
                // "repeat 3:" gives 3; 0, negative numbers or anything above 65536 throws.
                int repeatCount = parseInt(rest, lineNo, 1, 65536);
                blockStack.push(new BlockCtx(BlockKind.REPEAT, null, repeatCount, lineNo));
                continue;
            }

            // Regular instruction — count against line limit only for actual instructions
            if (++instructionLineCount > MAX_LINES) {
                throw new ParseError(lineNo, "program exceeds " + MAX_LINES + " lines maximum");
            }
            target.add(parseLine(trimmed, lineNo));
        }

        // Auto-close any unclosed blocks at EOF
        while (!blockStack.isEmpty()) {
            BlockCtx ctx = blockStack.pop();
            List<Instruction> outer = blockStack.isEmpty() ? root : blockStack.peek().body;
            switch (ctx.kind) {
                case WHEN -> {
                    validateGotos(ctx.body, buildLabelTable(ctx.body), ctx.startLine);
                    outer.add(new Instruction.WhenBlock(ctx.event, ctx.body));
                }
                case REPEAT -> {
                    validateGotos(ctx.body, buildLabelTable(ctx.body), ctx.startLine);
                    outer.add(new Instruction.RepeatBlock(ctx.repeatCount, ctx.body));
                }
            }
        }

        // Validate top-level gotos
        validateGotos(root, buildLabelTable(root), lineNo);

        return root;
    }

    private static Instruction parseLine(String line, int lineNo) throws ParseError {
        // The line arrives trimmed and non-empty, so tokens[0] is the verb. The verb is
        // case-insensitive, and the rest/pause/resume/light branches ignore any further tokens.
        String[] tokens = line.split("\\s+");
        if (tokens.length == 0) throw new ParseError(lineNo, "empty statement");
        String verb = tokens[0].toLowerCase();
        return switch (verb) {
            case "mine"    -> parseMine(tokens, lineNo);
            case "go"      -> parseGo(tokens, lineNo);
            case "turn"    -> parseTurn(tokens, lineNo);
            case "deposit" -> parseDeposit(tokens, lineNo);
            case "place"   -> parsePlace(tokens, lineNo);
            case "rest"    -> new Instruction.Rest();
            case "pause"   -> new Instruction.Pause();
            case "resume"  -> new Instruction.Resume();
            case "light"   -> new Instruction.Light();
            case "label"   -> parseLabel(tokens, line, lineNo);
            case "goto"    -> parseGoto(tokens, lineNo);
            case "wait"    -> parseWait(tokens, lineNo);
            case "say"     -> parseSay(line, lineNo);
            default -> throw new ParseError(lineNo, "unknown keyword '" + tokens[0] + "'");
        };
    }

    private static Instruction.Mine parseMine(String[] tokens, int lineNo) throws ParseError {
        if (tokens.length < 2) throw new ParseError(lineNo, "mine requires a direction");
        Direction dir = parseDirection(tokens[1], lineNo);
        int count = 1;
        // Tokens after the count are ignored; for example, "mine down 3 extra" gives Mine(DOWN,
        // 3).
        if (tokens.length >= 3) count = parseInt(tokens[2], lineNo, 1, 256);
        return new Instruction.Mine(dir, count);
    }

    private static Instruction.Go parseGo(String[] tokens, int lineNo) throws ParseError {
        if (tokens.length < 2) throw new ParseError(lineNo, "go requires a direction");
        Direction dir = parseDirection(tokens[1], lineNo);
        int count = 1;
        if (tokens.length >= 3) count = parseInt(tokens[2], lineNo, 1, 256);
        return new Instruction.Go(dir, count);
    }

    private static Instruction.Turn parseTurn(String[] tokens, int lineNo) throws ParseError {
        if (tokens.length < 2) throw new ParseError(lineNo, "turn requires left, right, or around");
        Instruction.TurnDir dir;
        switch (tokens[1].toLowerCase()) {
            case "left" -> dir = Instruction.TurnDir.LEFT;
            case "right" -> dir = Instruction.TurnDir.RIGHT;
            case "around" -> dir = Instruction.TurnDir.AROUND;
            default -> throw new ParseError(lineNo, "turn direction must be left, right, or around — got '" + tokens[1] + "'");
        }
        return new Instruction.Turn(dir);
    }

    private static Instruction.Deposit parseDeposit(String[] tokens, int lineNo) {
        return new Instruction.Deposit();
    }

    private static Instruction.Place parsePlace(String[] tokens, int lineNo) throws ParseError {
        if (tokens.length < 3) throw new ParseError(lineNo, "place requires an item name and direction");
        String itemName = tokens[1].toLowerCase();
        Direction dir = parseDirection(tokens[2], lineNo);
        int count = 1;
        if (tokens.length >= 4) count = parseInt(tokens[3], lineNo, 1, 256);
        // The item is resolved after the direction and count, so a bad direction or count is
        // reported before an unknown item.
        Item item = resolveItem(itemName).orElseThrow(() ->
            new ParseError(lineNo, "unknown item '" + tokens[1] + "'"));
        return new Instruction.Place(item, dir, count);
    }

    /**
     * The mapping is fixed and does not depend on the golem's facing: forward/fwd is SOUTH, back
     * is NORTH, left is EAST and right is WEST.
     */
    public static Direction parseDirection(String token, int lineNo) throws ParseError {
        return switch (token.toLowerCase()) {
            case "forward", "fwd" -> Direction.SOUTH;
            case "back"           -> Direction.NORTH;
            case "left"           -> Direction.EAST;
            case "right"          -> Direction.WEST;
            case "up"             -> Direction.UP;
            case "down"           -> Direction.DOWN;
            default -> throw new ParseError(lineNo, "unknown direction '" + token
                + "' (expected forward/back/left/right/up/down)");
        };
    }

    private static Optional<Item> resolveItem(String name) {
        // For example, "Oak-Planks" becomes "oak_planks".
        String normalised = name.toLowerCase().replace('-', '_').replace(' ', '_');

        // Try minecraft: namespace first (most common)
        Identifier id = Identifier.tryParse("minecraft:" + normalised);
        if (id != null) {
            Optional<Item> found = BuiltInRegistries.ITEM.get(id).map(ref -> ref.value());
            if (found.isPresent()) return found;
        }
        // Try the raw token as a full identifier (may include a namespace)
        id = Identifier.tryParse(normalised);
        if (id != null) {
            Optional<Item> found = BuiltInRegistries.ITEM.get(id).map(ref -> ref.value());
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    // ── Labels & Goto, wait, say ──────────────────────────────────────

    private static Instruction.Label parseLabel(String[] tokens, String line, int lineNo) throws ParseError {
        if (tokens.length < 2) throw new ParseError(lineNo, "label requires a name");
        // Names are lowercased here and in parseGoto, so "label Top" and "goto TOP" refer to the
        // same label.
        String name = tokens[1].toLowerCase();
        validateIdentifier(name, lineNo);
        return new Instruction.Label(name);
    }

    private static Instruction.Goto parseGoto(String[] tokens, int lineNo) throws ParseError {
        if (tokens.length < 2) throw new ParseError(lineNo, "goto requires a label name");
        String name = tokens[1].toLowerCase();
        validateIdentifier(name, lineNo);
        return new Instruction.Goto(name);
    }

    private static Instruction.Wait parseWait(String[] tokens, int lineNo) throws ParseError {
        if (tokens.length < 2) throw new ParseError(lineNo, "wait requires a duration (e.g. 20, 5s, 1m)");
        String raw = tokens[1].toLowerCase();
        int ticks;
        try {
            // For example, 1m is 1200 ticks and 5s is 100 ticks; each unit's upper bound works out
            // to 72000 ticks.
            if (raw.endsWith("m")) {
                int minutes = Integer.parseInt(raw.substring(0, raw.length() - 1));
                if (minutes < 1 || minutes > 60) throw new ParseError(lineNo, "wait minutes out of range [1..60]: " + minutes);
                ticks = minutes * 1200;
            } else if (raw.endsWith("s")) {
                int seconds = Integer.parseInt(raw.substring(0, raw.length() - 1));
                if (seconds < 1 || seconds > 3600) throw new ParseError(lineNo, "wait seconds out of range [1..3600]: " + seconds);
                ticks = seconds * 20;
            } else {
                // A trailing "t" is optional, so "20" and "20t" both give 20 ticks.
                String numPart = raw.endsWith("t") ? raw.substring(0, raw.length() - 1) : raw;
                ticks = Integer.parseInt(numPart);
                if (ticks < 1 || ticks > 72000) throw new ParseError(lineNo, "wait ticks out of range [1..72000]: " + ticks);
            }
        } catch (NumberFormatException e) {
            throw new ParseError(lineNo, "wait: expected a duration like 20, 5s, or 1m — got '" + tokens[1] + "'");
        }
        return new Instruction.Wait(ticks);
    }

    private static Instruction.Say parseSay(String line, int lineNo) throws ParseError {
        String lower = line.toLowerCase();
        if (!lower.startsWith("say")) throw new ParseError(lineNo, "say: internal parse error");
        // Slices the original-case line, so the message keeps its case; for example, 'say "Hello
        // there"' gives Hello there.
        String rest = line.length() > 3 ? line.substring(3).stripLeading() : "";
        // The length check stops a lone '"' from being stripped, since that one character both
        // starts and ends the text.
        if (rest.startsWith("\"") && rest.endsWith("\"") && rest.length() >= 2) {
            rest = rest.substring(1, rest.length() - 1);
        }
        return new Instruction.Say(rest);
    }

    private static void validateIdentifier(String name, int lineNo) throws ParseError {
        // Runs after lowercasing, so only digits, lowercase letters and underscores are left to
        // match.
        if (name.isEmpty() || !name.matches("[a-z0-9_]+")) {
            throw new ParseError(lineNo, "label/goto name must be alphanumeric + underscores: '" + name + "'");
        }
    }

    private static int parseInt(String token, int lineNo, int min, int max) throws ParseError {
        try {
            // Integer.parseInt accepts a leading sign, so "-3" parses and is then rejected by the
            // range check, while "1.5" is reported as not a number.
            int value = Integer.parseInt(token);
            if (value < min || value > max)
                throw new ParseError(lineNo, "number " + value + " out of range [" + min + ".." + max + "]");
            return value;
        } catch (NumberFormatException e) {
            throw new ParseError(lineNo, "expected a number but got '" + token + "'");
        }
    }
}
