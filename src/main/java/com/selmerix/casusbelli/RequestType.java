package com.selmerix.casusbelli;

import net.minecraft.network.chat.Component;

/**
 * The kinds of diplomatic request in the Mod.
 */
public enum RequestType {
    CEASEFIRE("casusbelli.request.ceasefire"),

    PEACE_TREATY("casusbelli.request.peace_treaty"),

    TRADE("casusbelli.request.trade"),

    ALLIANCE("casusbelli.request.alliance"),

    CALL_TO_ARMS("casusbelli.request.call_to_arms"),

    JOIN_WAR("casusbelli.request.join_war");

    private final String key;

    RequestType(String key) {
        this.key = key;
    }

    /** The translatable display name of this request type. */
    public Component display() {
        return Component.translatable(key);
    }

    /**
     * Look up a request type by its enum name, ignoring case - also accepts the display
     * names "Ceasefire" and "Peace Treaty".
     */
    public static RequestType byName(String name) {
        if (name == null) {
            return null;
        }

        for (RequestType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }

        // These display names are checked after the enum names, so they still match when written
        // with spaces or in another case.
        if (name.equalsIgnoreCase("Ceasefire")) return CEASEFIRE;
        if (name.equalsIgnoreCase("Peace Treaty")) return PEACE_TREATY;
        return null;
    }
}
