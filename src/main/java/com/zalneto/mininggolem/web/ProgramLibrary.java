package com.zalneto.mininggolem.web;

import com.zalneto.mininggolem.MiningGolemMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side persistence of saved Web-IDE programs.
 *
 * <p>Backed by {@code config/mininggolem-programs.json}, keyed by
 * {@code playerUuid -> {programName -> source}}. Every mutation
 * (save / delete) triggers a synchronous flush to disk.
 *
 * <p>Per-player caps:
 * <ul>
 *   <li>{@link #MAX_PROGRAMS_PER_PLAYER} = 50</li>
 *   <li>Max program name length = 64 chars</li>
 * </ul>
 */
public final class ProgramLibrary {

    private static final Path STORE_PATH = Path.of("config", "mininggolem-programs.json");
    private static final int MAX_PROGRAMS_PER_PLAYER = 50;
    private static final int MAX_NAME_LENGTH = 64;

    /** {@code playerUuid -> insertion-ordered programName -> source}. */
    private static final ConcurrentHashMap<UUID, Map<String, String>> store = new ConcurrentHashMap<>();

    private ProgramLibrary() {}

    /** Load the store from disk. Silent no-op if the file doesn't exist. */
    public static void load() {
        // With no file, the in-memory store is left as it is, not cleared.
        if (!Files.exists(STORE_PATH)) return;
        try {
            String json = Files.readString(STORE_PATH);
            // parseStore clears the store first, and a read failure throws before reaching it.
            // Malformed content replaces the store with whatever parsed before the error, so the
            // file is first copied aside, where the next save does not overwrite it.
            if (!parseStore(json)) {
                Files.copy(STORE_PATH, STORE_PATH.resolveSibling("mininggolem-programs.json.bad"),
                        StandardCopyOption.REPLACE_EXISTING);
                MiningGolemMod.LOGGER.warn("[MiningGolem/WebIDE] Program library is malformed; kept a copy as mininggolem-programs.json.bad");
            }
            MiningGolemMod.LOGGER.info("[MiningGolem/WebIDE] Loaded program library ({} players)", store.size());
        } catch (IOException e) {
            MiningGolemMod.LOGGER.warn("[MiningGolem/WebIDE] Failed to load program library: {}", e.getMessage());
        }
    }

    /** Returns a sorted (alphabetical) list of program names for the player. */
    public static List<String> listNames(UUID playerUuid) {
        Map<String, String> programs = store.get(playerUuid);
        if (programs == null) return List.of();
        List<String> names = new ArrayList<>(programs.keySet());
        // Sorting works on a copy. The map itself keeps insertion order, which is the order
        // written to disk.
        Collections.sort(names);
        return names;
    }

    /** Returns the source text for the named program, or null if missing. */
    public static String get(UUID playerUuid, String name) {
        Map<String, String> programs = store.get(playerUuid);
        if (programs == null || name == null) return null;
        return programs.get(name.trim());
    }

    /**
     * Save or overwrite the named program. Enforces the per-player cap
     * only when adding a NEW program (overwrites always succeed).
     *
     * @return true if saved; false if rejected by cap or invalid input, or not written to disk
     */
    public static boolean save(UUID playerUuid, String name, String body) {
        // The length limit counts the untrimmed name, so surrounding spaces count toward the 64
        // characters.
        if (name == null || name.isBlank() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        Map<String, String> programs = store.computeIfAbsent(playerUuid, k -> new LinkedHashMap<>());
        // The cap is checked against the trimmed name. With 50 programs, saving "a " over an
        // existing "a" succeeds, but any new name is rejected.
        if (!programs.containsKey(name.trim()) && programs.size() >= MAX_PROGRAMS_PER_PLAYER) {
            return false; // cap reached
        }
        // Names are stored trimmed, and get and delete trim the name they are passed.
        programs.put(name.trim(), body);
        // Every save rewrites the whole file for all players. A write failure is logged, and
        // this returns false.
        return persist();
    }

    /** @return true if deleted; false if not found */
    public static boolean delete(UUID playerUuid, String name) {
        Map<String, String> programs = store.get(playerUuid);
        if (programs == null || name == null) return false;
        // Removing the last program leaves an empty map for the player, which is written as an
        // empty object.
        boolean removed = programs.remove(name.trim()) != null;
        if (removed) persist();
        return removed;
    }

    private static boolean persist() {
        try {
            Files.createDirectories(STORE_PATH.getParent());
            Files.writeString(STORE_PATH, serializeStore());
            return true;
        } catch (IOException e) {
            MiningGolemMod.LOGGER.warn("[MiningGolem/WebIDE] Failed to persist program library: {}", e.getMessage());
            return false;
        }
    }

    // ===== JSON serialisation ===========================================================

    private static String serializeStore() {
        // Format: a top-level object keyed by player UUID, each holding name-to-source string
        // pairs. parseStore reads this back.
        StringBuilder sb = new StringBuilder("{\n");
        boolean firstPlayer = true;
        for (Map.Entry<UUID, Map<String, String>> entry : store.entrySet()) {
            if (!firstPlayer) sb.append(",\n");
            firstPlayer = false;
            sb.append("  \"").append(entry.getKey()).append("\": {\n");
            boolean firstProg = true;
            for (Map.Entry<String, String> prog : entry.getValue().entrySet()) {
                if (!firstProg) sb.append(",\n");
                firstProg = false;
                sb.append("    \"")
                    .append(escapeJson(prog.getKey()))
                    .append("\": \"")
                    .append(escapeJson(prog.getValue()))
                    .append("\"");
            }
            sb.append("\n  }");
        }
        sb.append("\n}\n");
        return sb.toString();
    }

    /**
     * Tiny hand-rolled parser matching the format above.
     *
     * @return false if any part of the file could not be read
     */
    private static boolean parseStore(String json) {
        // Any structural error returns early. Players finished before it are kept, and the player
        // being read is dropped whole, because store.put has not run yet.
        store.clear();
        boolean whole = true;
        Cursor c = new Cursor(json);
        c.skipWs();
        if (!c.take('{')) return false;
        c.skipWs();
        while (!c.eof() && c.peek() != '}') {
            String uuidStr = c.readString();
            if (uuidStr == null) return false;
            c.skipWs();
            if (!c.take(':')) return false;
            c.skipWs();
            if (!c.take('{')) return false;
            UUID playerUuid = null;
            try {
                playerUuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                // A bad UUID key skips only that player; the players after it still load.
                whole = false;
            }
            Map<String, String> programs = new LinkedHashMap<>();
            c.skipWs();
            while (!c.eof() && c.peek() != '}') {
                String name = c.readString();
                if (name == null) return false;
                c.skipWs();
                if (!c.take(':')) return false;
                c.skipWs();
                String body = c.readString();
                if (body == null) return false;
                programs.put(name, body);
                c.skipWs();
                // Commas are optional here and at the player level, so a missing comma between
                // entries still parses.
                if (c.peek() == ',') { c.advance(); c.skipWs(); }
            }
            c.take('}');
            if (playerUuid != null) store.put(playerUuid, programs);
            c.skipWs();
            if (c.peek() == ',') { c.advance(); c.skipWs(); }
        }
        return whole;
    }

    // ===== JSON helpers ==================================================================

    private static final class Cursor {
        final String s;
        int i;
        Cursor(String s) { this.s = s; this.i = 0; }
        boolean eof() { return i >= s.length(); }
        /**
         * Returning 0 at end of input makes the comparisons with '}' and ',' fail instead of
         * throwing.
         */
        char peek() { return eof() ? 0 : s.charAt(i); }
        void advance() { i++; }
        boolean take(char expected) {
            if (eof() || s.charAt(i) != expected) return false;
            i++;
            return true;
        }
        void skipWs() {
            while (!eof() && Character.isWhitespace(s.charAt(i))) i++;
        }
        String readString() {
            if (!take('"')) return null;
            StringBuilder sb = new StringBuilder();
            while (!eof()) {
                char ch = s.charAt(i);
                if (ch == '\\' && i + 1 < s.length()) {
                    char next = s.charAt(i + 1);
                    switch (next) {
                        case '"' -> sb.append('"');
                        case '\\' -> sb.append('\\');
                        case '/' -> sb.append('/');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'n' -> sb.append('\n');
                        case 'r' -> sb.append('\r');
                        case 't' -> sb.append('\t');
                        default -> sb.append(next);
                    }
                    i += 2;
                } else if (ch == '"') {
                    i++;
                    return sb.toString();
                } else {
                    sb.append(ch);
                    i++;
                }
            }
            return null; // unterminated string
        }
    }

    private static String escapeJson(String s) {
        // Backslashes must be escaped first. Otherwise the backslash added before a quote would be
        // doubled: " → \" → \\", which reads back as \". Other control characters are written raw,
        // and readString accepts them unchanged.
        return s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t");
    }
}
