// Stand-in for Minecraft's scoreboard team: members, display name, colour, prefix and rules.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The setters here only store the value; the game's PlayerTeam also reports each change to its
 * scoreboard, which is a constructor argument there.
 */
public class PlayerTeam extends Team {
    private final String name;
    final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private ChatFormatting color = ChatFormatting.RESET;
    private Component playerPrefix = Component.empty();
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<String> getPlayers() {
        return players;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public void setPlayerPrefix(Component playerPrefix) {
        this.playerPrefix = playerPrefix == null ? Component.empty() : playerPrefix;
    }

    public Visibility getNameTagVisibility() {
        return nameTagVisibility;
    }

    public void setNameTagVisibility(Visibility nameTagVisibility) {
        this.nameTagVisibility = nameTagVisibility;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean allowFriendlyFire) {
        this.allowFriendlyFire = allowFriendlyFire;
    }
}
