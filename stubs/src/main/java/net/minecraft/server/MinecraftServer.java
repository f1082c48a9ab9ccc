// Stand-in for Minecraft's integrated server: players, scoreboard, overworld, commands and the tick loop.
package net.minecraft.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Unlike Minecraft's server, which runs its own tick loop, this class only moves when the host
 * calls start, tick and stop, and it holds a single overworld.
 */
public class MinecraftServer {
    private static MinecraftServer current;

    private final Path gameFolder;
    private final Path worldFolder;
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerLevel overworld;
    private final Commands commands = new Commands();
    /** Where everything players and the console are told goes. */
    public final Consumer<String> out;

    public MinecraftServer(Path gameFolder, Consumer<String> out) {
        this.gameFolder = gameFolder;
        this.worldFolder = gameFolder.resolve("world");
        this.overworld = new ServerLevel(this, worldFolder);
        this.out = out;
    }

    /** The running server, or null between servers. */
    public static MinecraftServer current() {
        return current;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    public void sendSystemMessage(Component message) {
        // Minecraft logs the text; this stub splits it on line breaks and passes each line,
        // prefixed with [console], to out.
        for (String line : message.getString().split("\n", -1)) out.accept("[console] " + line);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    /** Loads the world and the server config, registers commands, then tells the mods it started. */
    public void start() {
        current = this;
        Path level = worldFolder.resolve("level.dat");
        if (Files.exists(level)) {
            CompoundTag tag = NbtIo.read(level);
            overworld.setDayTime(tag.getLong("DayTime"));
            overworld.getGameRules().set(GameRules.RULE_DAYLIGHT, !tag.contains("doDaylightCycle") || tag.getBoolean("doDaylightCycle"));
        }
        Path board = worldFolder.resolve("data").resolve("scoreboard.dat");
        if (Files.exists(board)) scoreboard.load(NbtIo.read(board));
        ModContainer.loadServerConfigs(worldFolder, gameFolder.resolve("config"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One of the 20 ticks a second; payloads sent to the server are handled first. */
    public void tick() {
        PacketDistributor.deliver(PacketDistributor.TO_SERVER);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public ServerPlayer connect(String name, int operatorLevel) {
        playerList.setOperatorLevel(name, operatorLevel);
        ServerPlayer player = new ServerPlayer(this, name);
        playerList.getPlayers().add(player);
        player.refreshDisplayName();
        player.refreshTabListName();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void disconnect(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayers().remove(player);
    }

    public void save() {
        overworld.getDataStorage().save();
        CompoundTag level = new CompoundTag();
        level.putLong("DayTime", overworld.getDayTime());
        level.putBoolean("doDaylightCycle", overworld.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
        // Written uncompressed with DayTime and doDaylightCycle at the root, so the file differs
        // from Minecraft's gzip-compressed level.dat, which nests its fields under Data.
        NbtIo.write(level, worldFolder.resolve("level.dat"));
        NbtIo.write(scoreboard.save(), worldFolder.resolve("data").resolve("scoreboard.dat"));
    }

    /** Players leave, the mods are told, the world is saved. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : new java.util.ArrayList<>(playerList.getPlayers())) disconnect(player);
        save();
        ModContainer.unloadServerConfigs();
        PacketDistributor.TO_SERVER.clear();
        PacketDistributor.TO_CLIENT.clear();
        current = null;
    }
}
