/*
 * Names the conditions a when block can react to, and turns a book token into one of them or a
 * ParseError that carries the line number.
 */
package com.zalneto.mininggolem.tasks.golem_lang;

public enum EventKind {
    SEES_ORE, INVENTORY_FULL, TOOL_BROKEN, NIGHT, DARK;

    /**
     * Normalised event tokens: lowercase, spaces → underscores, hyphens → underscores.
     */
    public static EventKind parse(String token, int lineNo) throws ParseError {
        // For example, "Sees-Ore" and "sees ore" both normalise to "sees_ore" and give SEES_ORE,
        // while "ore" falls to the default and throws.
        return switch (token.toLowerCase().replace(' ', '_').replace('-', '_')) {
            case "sees_ore"       -> SEES_ORE;
            case "inventory_full" -> INVENTORY_FULL;
            case "tool_broken"    -> TOOL_BROKEN;
            case "night"          -> NIGHT;
            case "dark"           -> DARK;
            default -> throw new ParseError(lineNo,
                "unknown event '" + token + "' (expected sees_ore, inventory_full, tool_broken, night, dark)");
        };
    }
}
