// Part of the Minecraft/Fabric stand-in (stubs/): Brigadier command tree, line parser and executor.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>(null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.children.get(node.name);
    }

    /** Parses the whole line against the tree (nodes the source may not use are invisible) and runs it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        Command<S> command = match(root, new StringReader(input), source, args);
        if (command == null) throw new CommandSyntaxException("Unknown command: " + input);
        return command.run(new CommandContext<>(source, args));
    }

    private Command<S> match(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        if (!reader.canRead()) return node.command;
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        List<CommandNode<S>> ordered = new ArrayList<>();
        for (CommandNode<S> child : node.children.values()) if (child.isLiteral()) ordered.add(child);
        // Literals are tried before arguments, backtracking when a branch fails. Brigadier instead
        // tries only a literal matching the next word, or else the arguments.
        for (CommandNode<S> child : node.children.values()) if (!child.isLiteral()) ordered.add(child);
        for (CommandNode<S> child : ordered) {
            if (!child.requirement.test(source)) continue;
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                continue;
            }
            if (reader.canRead() && reader.peek() != ' ') continue;
            if (!child.isLiteral()) args.put(child.name, value);
            Command<S> found = match(child, reader, source, args);
            if (found != null) return found;
            if (!child.isLiteral()) args.remove(child.name);
        }
        return null;
    }
}
