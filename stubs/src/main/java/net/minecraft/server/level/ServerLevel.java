// Stand-in for Minecraft's overworld: the day clock, the game rules and the data storage, no terrain.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final GameRules gameRules = new GameRules();
    private long dayTime;

    public ServerLevel(MinecraftServer server, Path worldFolder) {
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** One game tick: the clock moves on while the daylight cycle runs. */
    public void tick() {
        // Unlike Minecraft, no game time advances; only day time.
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
    }
}
