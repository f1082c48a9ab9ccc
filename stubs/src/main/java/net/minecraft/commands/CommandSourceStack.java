// Stand-in for Minecraft's command source: a player or the server console (operator level 4).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only a server and a player, with no position, level or silent flag, so every message goes
 * straight to that player or to the server.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final int CONSOLE_LEVEL = 4;

    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public boolean hasPermission(int level) {
        return player == null ? CONSOLE_LEVEL >= level : player.hasPermissions(level);
    }

    /**
     * allowLogging is ignored here; the game also relays the message to operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message.copy().withStyle(ChatFormatting.RED));
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.sendSystemMessage(message);
        }
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            names.add(online.getScoreboardName());
        }
        return names;
    }
}
