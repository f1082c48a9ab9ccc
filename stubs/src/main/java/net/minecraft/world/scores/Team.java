// Stand-in for Minecraft's team base type and its name-tag visibility options.
package net.minecraft.world.scores;

import java.util.Collection;

/**
 * Unlike the game's Team, no colour or rule getters are declared here.
 */
public abstract class Team {
    public enum Visibility {
        ALWAYS("always"),
        NEVER("never"),
        HIDE_FOR_OTHER_TEAMS("hideForOtherTeams"),
        HIDE_FOR_OWN_TEAM("hideForOwnTeam");

        public final String name;

        Visibility(String name) {
            this.name = name;
        }

        public static Visibility byName(String name) {
            for (Visibility visibility : values()) {
                if (visibility.name.equals(name)) return visibility;
            }
            return null;
        }
    }

    public abstract String getName();

    public abstract Collection<String> getPlayers();
}
