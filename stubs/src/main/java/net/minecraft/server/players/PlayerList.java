// Stand-in for Minecraft's list of online players and their operator levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<String, Integer> operators = new HashMap<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /**
     * Operators are keyed by lowercased name here, while the game keeps them by player profile.
     */
    public int operatorLevel(String name) {
        return operators.getOrDefault(name.toLowerCase(Locale.ROOT), 0);
    }

    public void setOperatorLevel(String name, int level) {
        operators.put(name.toLowerCase(Locale.ROOT), level);
    }
}
