/*
 * Unit tests for the golem-language parser. One test parses a multi-line program and checks each
 * instruction it yields. The other feeds bad programs and checks the line number carried by the
 * ParseError each one throws.
 */
package com.zalneto.mininggolem.tasks.golem_lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ParserTest {

    @Test
    void acceptsBlocksLabelsAndDurations() throws ParseError {
        // The comment line and the blank line yield nothing, while the label line takes index 0.
        // The repeat and when bodies nest inside their blocks, so the top level holds eight
        // entries.
        List<Instruction> program = Parser.parse(String.join("\n",
                "# strip miner",
                "label top",
                "mine forward 3",
                "place cobblestone down",
                "Say \"Hello  World\"  # comment",
                "wait 5s",
                "repeat 2:",
                "  turn left",
                "end",
                "when sees-ore",
                "  mine forward",
                "",
                "goto top"));
        assertEquals(8, program.size());
        // forward parses as Direction.SOUTH, and a missing count defaults to 1, as the when body's
        // plain "mine forward" shows.
        assertEquals(new Instruction.Mine(Direction.SOUTH, 3), program.get(1));
        assertEquals(new Instruction.Place(Items.COBBLESTONE, Direction.DOWN, 1), program.get(2));
        // The keyword matches whatever its case, the quoted text keeps its double space, and the #
        // after the closing quote starts a comment.
        assertEquals(new Instruction.Say("Hello  World"), program.get(3));
        // Durations are stored in ticks at 20 per second: 5s is 5*20 = 100, and 60m is 60*60*20 =
        // 72000.
        assertEquals(new Instruction.Wait(100), program.get(4));
        assertEquals(new Instruction.RepeatBlock(2, List.of(new Instruction.Turn(Instruction.TurnDir.LEFT))),
                program.get(5));
        Instruction.WhenBlock when = assertInstanceOf(Instruction.WhenBlock.class, program.get(6));
        assertEquals(EventKind.SEES_ORE, when.event());
        assertEquals(List.of(new Instruction.Mine(Direction.SOUTH, 1)), when.body());
        assertEquals(new Instruction.Goto("top"), program.get(7));
        assertEquals(new Instruction.Wait(72000), Parser.parse("wait 60m").get(0));
    }

    @Test
    void rejectsBadLinesWithTheirLineNumber() {
        // Failing cases in order: an unknown verb, an unknown direction after two blank lines, 61m
        // (60m passes above), an end with no open block, an unknown event, an unknown item and a
        // zero repeat count.
        assertError(2, "mine forward\njump up");
        assertError(3, "\n\nmine sideways");
        assertError(1, "wait 61m");
        assertError(2, "mine up\nend");
        assertError(1, "when raining");
        assertError(1, "place unobtainium down");
        assertError(1, "repeat 0");
        // A goto inside a block is checked against that block only, reported at its opening line.
        assertError(2, "label a\nrepeat 2\ngoto a\nend");
        // 300 is past the count limit of 256; the dashboard form adds a [Program] prefix and the
        // line to the bare text.
        ParseError e = assertThrows(ParseError.class, () -> Parser.parse("mine forward 300"));
        assertEquals("number 300 out of range [1..256]", e.bareMessage());
        assertEquals("[Program] ERROR line 1: number 300 out of range [1..256]", e.dashboardMessage());
    }

    private static void assertError(int line, String program) {
        assertEquals(line, assertThrows(ParseError.class, () -> Parser.parse(program)).line(), program);
    }
}
