/*
 * Defines the closed set of records a parsed golem program is built from. WhenBlock and
 * RepeatBlock hold nested instruction lists, so a program is a tree rather than a flat list.
 * TurnDir rotates a facing for turn statements.
 */
package com.zalneto.mininggolem.tasks.golem_lang;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;

public sealed interface Instruction
        permits
            Instruction.Mine, Instruction.Go, Instruction.Turn, Instruction.Deposit,
            Instruction.Place, Instruction.WhenBlock,
            Instruction.Rest, Instruction.Pause, Instruction.Resume,
            Instruction.RepeatBlock, Instruction.Light,
            Instruction.Label, Instruction.Goto, Instruction.Wait, Instruction.Say {

    enum TurnDir {
        LEFT, RIGHT, AROUND;

        /**
         * Rotation is relative to the given facing; for example, from NORTH, LEFT gives WEST,
         * RIGHT gives EAST and AROUND gives SOUTH.
         */
        public Direction apply(Direction facing) {
            return switch (this) {
                case LEFT   -> facing.getCounterClockWise();
                case RIGHT  -> facing.getClockWise();
                case AROUND -> facing.getOpposite();
            };
        }
    }

    /**
     * The parser bounds count to 1..256 and defaults it to 1 when the statement gives none; Go and
     * Place use the same rule.
     */
    record Mine(Direction direction, int count) implements Instruction {}
    record Go(Direction direction, int count) implements Instruction {}
    record Turn(TurnDir dir) implements Instruction {}
    record Deposit() implements Instruction {}
    record Place(Item item, Direction direction, int count) implements Instruction {}
    record WhenBlock(EventKind event, List<Instruction> body) implements Instruction {}
    record Rest() implements Instruction {}
    record Pause() implements Instruction {}
    record Resume() implements Instruction {}
    /**
     * The parser bounds count to 1..65536; body holds the block's direct children, and any nested
     * blocks appear in it as single entries.
     */
    record RepeatBlock(int count, List<Instruction> body) implements Instruction {}
    record Light() implements Instruction {}

    /** Named label; marks a position for goto. */
    record Label(String name) implements Instruction {}

    /** Jump to a label within the same block. */
    record Goto(String name) implements Instruction {}

    /** Duration in server ticks (1..72000). */
    record Wait(int ticks) implements Instruction {}

    /**
     * Holds the text after "say", with one pair of surrounding double quotes removed by the
     * parser.
     */
    record Say(String message) implements Instruction {}
}
