/*
 * Tests the per-player program library and its JSON file under config. The first test covers
 * saving, listing, reading back after a reload and deleting. The second covers how loading copes
 * with a malformed player key.
 */
package com.zalneto.mininggolem.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProgramLibraryTest {

    @Test
    void saveGetListAndDelete() throws Exception {
        UUID player = UUID.randomUUID();
        // Names are trimmed, so " miner " is stored as miner, and a blank name is refused with
        // false.
        assertTrue(ProgramLibrary.save(player, " miner ", "mine forward 3\nhello \"x\""));
        assertTrue(ProgramLibrary.save(player, "digger", "mine down"));
        assertFalse(ProgramLibrary.save(player, "  ", "x"));
        // The names come back as digger, miner, which is not the order they were saved in.
        assertEquals(List.of("digger", "miner"), ProgramLibrary.listNames(player));
        assertEquals("mine forward 3\nhello \"x\"", ProgramLibrary.get(player, "miner"));
        assertTrue(Files.readString(Path.of("config", "mininggolem-programs.json")).contains(player.toString()));

        // load rereads the file, so the get that follows proves the saved JSON round-trips.
        ProgramLibrary.load();
        assertEquals("mine forward 3\nhello \"x\"", ProgramLibrary.get(player, "miner"), "the file reads back");

        assertTrue(ProgramLibrary.delete(player, "miner"));
        assertFalse(ProgramLibrary.delete(player, "miner"));
        assertNull(ProgramLibrary.get(player, "miner"));
        assertEquals(List.of("digger"), ProgramLibrary.listNames(player));
    }

    @Test
    void aBadPlayerKeySkipsOnlyThatPlayerAndTheFileIsKeptFromTheNextSave() throws Exception {
        UUID first = UUID.randomUUID();
        UUID last = UUID.randomUUID();
        Path file = Path.of("config", "mininggolem-programs.json");
        // Three player entries, with the key that is not a UUID in the middle.
        String json = "{\"" + first + "\": {\"a\": \"say a\"}, \"not-a-uuid\": {\"x\": \"say x\"}, \""
                + last + "\": {\"b\": \"say b\"}}";
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        ProgramLibrary.load();
        assertEquals("say b", ProgramLibrary.get(last, "b"), "the player after the bad key loads");
        // The first save after a load that met a bad key leaves the original file text, unchanged,
        // in a .bad file beside it.
        assertTrue(ProgramLibrary.save(first, "c", "say c"));
        assertEquals(json, Files.readString(file.resolveSibling("mininggolem-programs.json.bad")));
    }
}
