// Stand-in for Minecraft's server-side player: chat, titles, sounds and names reach the console host.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** A sound played to this player, as the client would hear it. */
    public record PlayedSound(String id, float volume) {
    }

    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    public final List<PlayedSound> sounds = new ArrayList<>();
    public String lastTitle;
    public String lastSubtitle;
    private Component displayName;
    private Component tabListDisplayName;

    public ServerPlayer(MinecraftServer server, String name) {
        super(name, offlineId(name));
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public int permissionLevel() {
        return server.getPlayerList().operatorLevel(getScoreboardName());
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this);
    }

    /**
     * Every player's messages print on the host console with the name as prefix, where the game
     * sends them to that player's client; the limit of -1 keeps empty lines, trailing ones
     * included.
     */
    public void sendSystemMessage(Component message) {
        for (String line : message.getString().split("\n", -1)) {
            server.out.accept("[" + getScoreboardName() + "] " + line);
        }
    }

    /**
     * Pitch and source are ignored and nothing is sent to a client; each sound is recorded, but
     * printed only for the local player.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(sound.getLocation().toString(), volume));
        if (isLocal()) server.out.accept("[" + getScoreboardName() + " sound] " + sound.getLocation() + " " + volume);
    }

    /** Titles reach the screen only of the player whose client runs here. */
    public void showOnClient(String kind, String text) {
        if (kind.equals("title")) lastTitle = text;
        else lastSubtitle = text;
        if (isLocal()) server.out.accept("[" + getScoreboardName() + " " + kind + "] " + text);
    }

    public boolean isLocal() {
        Player local = Minecraft.getInstance().player;
        return local != null && local.getScoreboardName().equals(getScoreboardName());
    }

    /** The name the NameFormat handlers made, in the team's prefix and colour. */
    @Override
    public Component getDisplayName() {
        if (displayName == null) refreshDisplayName();
        return decorated(displayName);
    }

    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, getName());
        NeoForge.EVENT_BUS.post(event);
        displayName = event.getDisplayname();
    }

    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        NeoForge.EVENT_BUS.post(event);
        tabListDisplayName = event.getDisplayName();
    }

    /** What the tab list shows: the name handlers set, else the team-decorated name. */
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }
}
