// Stand-in for Minecraft's server boss bar: the players who see it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    /** Every bar made, so the host can show a player the bars they see. */
    public static final List<ServerBossEvent> ALL = new ArrayList<>();

    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
        ALL.add(this);
    }

    /**
     * Unlike Minecraft, only records the player and sends no packet.
     */
    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void removeAllPlayers() {
        players.clear();
    }

    public Collection<ServerPlayer> getPlayers() {
        return players;
    }
}
