// Stand-in for the game's client-side player: the player whose client runs on this machine.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Scoreboard;

/**
 * The scoreboard and permission level are fixed at construction here, whereas the game takes them
 * from the client level and from the server.
 */
public class LocalPlayer extends Player {
    private final Scoreboard scoreboard;
    private final int permissionLevel;

    public LocalPlayer(String name, UUID uuid, Scoreboard scoreboard, int permissionLevel) {
        super(name, uuid);
        this.scoreboard = scoreboard;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
