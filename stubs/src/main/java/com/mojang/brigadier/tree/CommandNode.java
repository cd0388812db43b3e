// Part of the Minecraft/Fabric stand-in (stubs/): Brigadier tree node (root, literal or argument).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    /** Literal text, or the argument name when {@link #type} is set; null for the root. */
    public final String name;
    public final ArgumentType<?> type;
    public Predicate<S> requirement;
    public Command<S> command;
    public final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public boolean isLiteral() {
        return type == null;
    }

    /** Reads this node's token; returns the argument value, or the literal text. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) return type.parse(reader);
        String word = reader.readWord();
        if (!word.equals(name)) throw new CommandSyntaxException("Expected '" + name + "'");
        return word;
    }

    /** Adds a child; a literal of the same name is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        existing.requirement = node.requirement;
        for (CommandNode<S> child : node.children.values()) existing.addChild(child);
    }
}
