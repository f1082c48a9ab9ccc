package com.selmerix.casusbelli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Bootstrap;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/** The mod as the console host loads it, in a folder, ticked by hand. */
public final class TestGame implements AutoCloseable {
    public final Path dir;
    public final Bootstrap game;
    private final List<String> players;
    /** Every line printed: "[NAME] ...", "[NAME title] ...", "[console] ...". */
    public final List<String> out = new ArrayList<>();

    private TestGame(Path dir, List<String> players) {
        this.dir = dir;
        this.players = players;
        // Settling here lets the payloads sent at startup arrive before a test's first step.
        this.game = new Bootstrap(dir, out::add);
        game.start(players);
        game.settle();
    }

    /** Writes the server config (only the values a test changes) before the server starts. */
    public static void config(Path dir, String toml) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/casusbelli-server.toml"), toml);
    }

    /** Starts a server in {@code dir}; each "NAME[:LEVEL]" is online, the first one's client runs here. */
    public static TestGame start(Path dir, String... players) {
        return new TestGame(dir, List.of(players));
    }

    public MinecraftServer server() {
        return game.server;
    }

    public DiplomacyData data() {
        return DiplomacyData.get(game.server);
    }

    public Minecraft client() {
        return Minecraft.getInstance();
    }

    /** A player types a command (null: the server console), then payloads settle. */
    public TestGame run(String who, String line) {
        game.command(who, line);
        game.settle();
        return this;
    }

    /** Clicks the first string on the open screen that contains {@code text}, then settles. */
    public void click(String text) {
        List<String> shown = client().show();
        for (String line : shown) {
            int space = line.indexOf(' ');
            if (line.substring(space + 1).contains(text)) {
                // Each shown line is "x,y text"; the click lands one pixel in from that corner.
                String[] xy = line.substring(0, space).split(",");
                client().click(Integer.parseInt(xy[0]) + 1, Integer.parseInt(xy[1]) + 1);
                game.settle();
                return;
            }
        }
        throw new AssertionError("No '" + text + "' on the screen: " + shown);
    }

    public TestGame ticks(int n) {
        for (int i = 0; i < n; i++) game.tick();
        return this;
    }

    /** The lines one player (or "console") has received so far, without the "[NAME] " tag. */
    public List<String> lines(String name) {
        // The closing bracket keeps "[NAME title] " lines, and other names that begin the same
        // way, out of the result.
        String tag = "[" + name + "] ";
        List<String> lines = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith(tag)) lines.add(line.substring(tag.length()));
        }
        return lines;
    }

    public String all() {
        return String.join("\n", out);
    }

    /** Stops the server and starts it again in the same folder, with the same players. */
    public TestGame restart() {
        game.stop();
        // The new game reads the config file again, so changes written since the first start take
        // effect.
        return new TestGame(dir, players);
    }

    @Override
    public void close() {
        // After a restart another server is current; the old one is already stopped and is not
        // stopped twice.
        if (game.server == MinecraftServer.current()) game.stop();
    }
}
