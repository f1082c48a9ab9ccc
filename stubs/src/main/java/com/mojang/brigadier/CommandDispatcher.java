// Stand-in for Brigadier's command dispatcher: parses a typed line through the command tree, runs it, completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike Brigadier's dispatcher, this stub never follows a node's redirect or fork, so aliases and
 * chained commands are not resolved; it walks only literal and argument children.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (no leading '/') for the source and runs the command of the last node reached. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = parse(root, new StringReader(input), 0, source, new HashMap<>());
        if (match.cursor < input.length()) {
            if (match.errors.size() == 1) {
                throw match.errors.get(0);
            }
            if (match.node == root) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, match.cursor);
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, match.cursor);
        }
        if (match.node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, match.cursor);
        }
        // Runs a single command with a context of just the source and arguments and returns its
        // result directly, whereas Brigadier's execute also handles forked contexts and result
        // consumers.
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    /** Host hook: the completions for the last word of a partly typed line (no leading '/'), sorted. */
    public List<String> complete(String input, S source) {
        List<String> out = new ArrayList<>();
        complete(root, input, 0, source, new HashMap<>(), out);
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** How far a parse got: the deepest node reached, where it ended, its arguments, and why it went no further. */
    private static final class Match<S> {
        final CommandNode<S> node;
        final int cursor;
        final Map<String, Object> arguments;
        final List<CommandSyntaxException> errors = new ArrayList<>();

        Match(CommandNode<S> node, int cursor, Map<String, Object> arguments) {
            this.node = node;
            this.cursor = cursor;
            this.arguments = arguments;
        }
    }

    /** Tries the usable children of a node whose text ends at cursor; returns the longest parse found. */
    private Match<S> parse(CommandNode<S> node, StringReader reader, int cursor, S source,
            Map<String, Object> arguments) {
        Match<S> best = new Match<>(node, cursor, arguments);
        String input = reader.getString();
        // A child needs a separating space (none before the first word) and at least one character after it.
        int start = node == root ? cursor : cursor + 1;
        if (start >= input.length() || node != root && input.charAt(cursor) != ' ') {
            return best;
        }
        List<CommandNode<S>> candidates = candidates(node, input, start, source);
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> childArguments = arguments;
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    Object value = argument.getType().parse(reader);
                    childArguments = new HashMap<>(arguments);
                    childArguments.put(argument.getName(), value);
                } catch (CommandSyntaxException e) {
                    best.errors.add(e);
                    continue;
                }
            } else {
                reader.setCursor(start + child.getName().length());
            }
            if (reader.canRead() && reader.peek() != ' ') {
                best.errors.add(reader.error("Expected whitespace to end one argument, but found trailing data"));
                continue;
            }
            Match<S> found = parse(child, reader, reader.getCursor(), source, childArguments);
            if (isBetter(found, best)) {
                best = found;
            }
        }
        return best;
    }

    private boolean isBetter(Match<S> found, Match<S> best) {
        if (found.cursor != best.cursor) {
            return found.cursor > best.cursor;
        }
        return best.node.getCommand() == null && found.node.getCommand() != null;
    }

    /** The usable children to try at start: a literal matching the next word alone, else the argument nodes. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, String input, int start, S source) {
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word)) {
                    return List.of(child);
                }
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }

    private void complete(CommandNode<S> node, String input, int start, S source, Map<String, Object> arguments,
            List<String> out) {
        String remaining = input.substring(start);
        int space = remaining.indexOf(' ');
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                String name = literal.getLiteral();
                if (space < 0) {
                    if (name.toLowerCase(Locale.ROOT).startsWith(remaining.toLowerCase(Locale.ROOT))) {
                        add(out, name);
                    }
                } else if (remaining.substring(0, space).equals(name)) {
                    complete(child, input, start + space + 1, source, arguments, out);
                }
                continue;
            }
            ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) child;
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            try {
                Object value = argument.getType().parse(reader);
                if (reader.canRead()) {
                    if (reader.peek() == ' ') {
                        Map<String, Object> childArguments = new HashMap<>(arguments);
                        childArguments.put(argument.getName(), value);
                        complete(child, input, reader.getCursor() + 1, source, childArguments, out);
                    }
                    continue;
                }
            } catch (CommandSyntaxException e) {
                // A partly typed argument still gets the suggestions below.
            }
            CommandContext<S> context = new CommandContext<>(source, arguments);
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            try {
                Suggestions suggestions = argument.getCustomSuggestions() != null
                        ? argument.getCustomSuggestions().getSuggestions(context, builder).join()
                        : argument.getType().listSuggestions(context, builder).join();
                for (String text : suggestions.getList()) {
                    add(out, text);
                }
            } catch (CommandSyntaxException e) {
                // A provider that fails offers nothing.
            }
        }
    }

    private static void add(List<String> out, String text) {
        if (!out.contains(text)) {
            out.add(text);
        }
    }
}
