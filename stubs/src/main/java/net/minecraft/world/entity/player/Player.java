// Stand-in for Minecraft's player, common to the server's and the client's side.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public abstract class Player extends Entity {
    private final String name;
    private final UUID uuid;

    protected Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** Offline-mode id: the same name always gets the same id, so saves find their players again. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getScoreboardName() {
        return name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public abstract Scoreboard getScoreboard();

    public abstract boolean hasPermissions(int level);

    public PlayerTeam getTeam() {
        return getScoreboard() == null ? null : getScoreboard().getPlayersTeam(name);
    }

    /** The name as the team shows it: prefix, then the name in the team's colour. */
    public Component getDisplayName() {
        return decorated(getName());
    }

    /**
     * Minecraft also appends the team's suffix; this uses only prefix and colour.
     */
    protected Component decorated(Component name) {
        PlayerTeam team = getTeam();
        if (team == null) return name;
        MutableComponent shown = Component.empty().append(team.getPlayerPrefix());
        return shown.append(team.getColor() == null ? name : name.copy().withStyle(team.getColor()));
    }
}
