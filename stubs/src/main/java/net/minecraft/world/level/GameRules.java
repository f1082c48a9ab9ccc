// Stand-in for Minecraft's game rules: only boolean rules, by name.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/**
 * Only boolean rules exist here; the game's rules also include integers.
 */
public class GameRules {
    public record Key(String id, boolean defaultValue) {
    }

    public static final Key RULE_DAYLIGHT = new Key("doDaylightCycle", true);

    private final Map<Key, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key key) {
        return values.getOrDefault(key, key.defaultValue());
    }

    public void set(Key key, boolean value) {
        values.put(key, value);
    }
}
