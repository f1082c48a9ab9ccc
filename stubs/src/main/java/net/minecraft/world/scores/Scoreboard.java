// Stand-in for Minecraft's scoreboard: teams by name, each player in at most one.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Teams only: the game's scoreboard also keeps objectives and scores.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named '" + name + "' already exists");
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam current = teamsByPlayer.get(player);
        if (current != null) removePlayerFromTeam(player, current);
        teamsByPlayer.put(player, team);
        return team.players.add(player);
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException(player + " is not in team " + team.getName());
        teamsByPlayer.remove(player);
        team.players.remove(player);
    }

    /** Teams and their members, as the world's scoreboard file keeps them. */
    public CompoundTag save() {
        // Only team names and members are written, while the game also saves display names,
        // colours, prefixes and rules, so those reset to their defaults on reload here.
        ListTag list = new ListTag();
        for (PlayerTeam team : teams.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", team.getName());
            ListTag members = new ListTag();
            for (String player : team.getPlayers()) members.add(StringTag.valueOf(player));
            entry.put("Players", members);
            list.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Teams", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag list = tag.getList("Teams", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            PlayerTeam team = addPlayerTeam(entry.getString("Name"));
            ListTag members = entry.getList("Players", 8);
            for (int j = 0; j < members.size(); j++) addPlayerToTeam(members.getString(j), team);
        }
    }
}
