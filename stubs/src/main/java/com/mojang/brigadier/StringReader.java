// Part of the Minecraft/Fabric stand-in (stubs/): Brigadier cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    /** Reads up to the next space. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        // Reads to the next space; Brigadier stops at non-number characters.
        String word = readWord();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'");
        }
    }

    /** A "quoted string" with \ escapes, or an unquoted word of 0-9 A-Z a-z _ - . + */
    public String readString() throws CommandSyntaxException {
        // Here, and for an empty unquoted word, Brigadier returns "" instead of throwing.
        if (!canRead()) throw new CommandSyntaxException("Expected string");
        char q = peek();
        if (q == '"' || q == '\'') {
            skip();
            StringBuilder sb = new StringBuilder();
            while (canRead()) {
                char c = string.charAt(cursor++);
                // Brigadier rejects escapes other than backslash and the quote.
                if (c == '\\' && canRead()) sb.append(string.charAt(cursor++));
                else if (c == q) return sb.toString();
                else sb.append(c);
            }
            throw new CommandSyntaxException("Unclosed quoted string");
        }
        int start = cursor;
        while (canRead() && isUnquoted(peek())) cursor++;
        if (cursor == start) throw new CommandSyntaxException("Expected string");
        return string.substring(start, cursor);
    }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
