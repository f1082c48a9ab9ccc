// The console host: plays the game's part, so the mod can be used from a terminal (see README).
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ConsoleHost {
    private static final String END = "\0end";
    private static final long TICK_NANOS = 50_000_000L;

    private final Bootstrap game;
    private long nextTick = System.nanoTime();

    private ConsoleHost(Bootstrap game) {
        this.game = game;
    }

    public static void main(String[] args) throws InterruptedException {
        Path dir = Path.of("run");
        List<String> players = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Path.of(args[++i]);
            else players.add(args[i]);
        }
        ConsoleHost host = new ConsoleHost(new Bootstrap(dir, line -> System.out.println(line)));
        host.game.start(players);
        host.game.settle();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException ignored) {
                // end of input
            }
            lines.add(END);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = lines.poll(Math.max(0, host.nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                host.tickOnTime();
                continue;
            }
            if (line.equals(END) || line.trim().equals("stop")) break;
            try {
                host.handle(line.stripLeading());
            } catch (RuntimeException failed) {
                System.out.println("error: " + failed.getMessage());
            }
            System.out.flush();
        }
        host.game.stop();
        System.out.println("stopped");
    }

    private void tickOnTime() {
        game.tick();
        nextTick += TICK_NANOS;
        if (nextTick < System.nanoTime()) nextTick = System.nanoTime() + TICK_NANOS;
    }

    private void handle(String line) throws InterruptedException {
        if (line.isBlank() || line.startsWith("#")) return;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        Minecraft minecraft = Minecraft.getInstance();
        switch (words[0]) {
            case "@" -> throw new IllegalArgumentException("usage: @NAME /COMMAND");
            case ">" -> game.command(null, rest);
            case "tab" -> {
                String raw = words.length > 1 ? words[1].stripLeading() : ""; // a trailing space asks for the next word
                String who = raw.startsWith("@") ? raw.substring(1, raw.indexOf(' ')) : localName();
                String partial = raw.startsWith("@") ? raw.substring(raw.indexOf(' ') + 1) : raw;
                System.out.println(String.join(" ", game.complete(who, partial)));
            }
            case "join" -> game.join(rest, false);
            case "quit" -> game.quit(rest);
            case "as" -> game.as(rest);
            case "key" -> minecraft.pressKey(rest);
            case "click" -> {
                String[] xy = rest.split(" ");
                minecraft.click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
            case "scroll" -> {
                String[] xy = rest.split(" ");
                minecraft.scroll(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), Double.parseDouble(xy[2]));
            }
            case "type" -> minecraft.type(words.length > 1 ? words[1] : "");
            case "show" -> game.show().forEach(System.out::println);
            case "time" -> {
                if (!rest.startsWith("add ")) throw new IllegalArgumentException("usage: time add TICKS");
                game.server.overworld().setDayTime(game.server.overworld().getDayTime() + Long.parseLong(rest.substring(4).trim()));
            }
            case "wait" -> {
                long until = System.nanoTime() + (long) (Double.parseDouble(rest) * 1e9);
                while (System.nanoTime() < until) {
                    Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
                    tickOnTime();
                }
            }
            case "save" -> game.server.save();
            default -> {
                if (line.startsWith("/")) game.command(localName(), line.strip());
                else if (line.startsWith("@")) game.command(words[0].substring(1), rest);
                else throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        game.settle();
    }

    private static String localName() {
        if (Minecraft.getInstance().player == null) throw new IllegalStateException("no player's client runs here");
        return Minecraft.getInstance().player.getScoreboardName();
    }
}
