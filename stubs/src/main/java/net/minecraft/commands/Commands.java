// Stand-in for Minecraft's command manager: holds the dispatcher, runs typed lines, reports errors in red.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a typed line (one leading '/' dropped); a failure is shown to the source in red. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                source.sendFailure(errorContext(e.getInput(), e.getCursor()));
            }
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** Host hook: tab completions for the last word of a partly typed line (one leading '/' dropped). */
    public List<String> complete(CommandSourceStack source, String partialLine) {
        String input = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        return dispatcher.complete(input, source);
    }

    /** The line up to the error (last ten characters), the rest underlined, then "<--[HERE]". */
    private static Component errorContext(String input, int cursor) {
        int at = Math.min(input.length(), cursor);
        MutableComponent line = Component.empty().withStyle(ChatFormatting.GRAY);
        if (at > 10) {
            line.append("...");
        }
        line.append(input.substring(Math.max(0, at - 10), at));
        if (at < input.length()) {
            line.append(Component.literal(input.substring(at)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
        }
        line.append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
        return line;
    }
}
