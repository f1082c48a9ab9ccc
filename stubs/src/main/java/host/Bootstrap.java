// Stand-in for the game's launcher: loads the mod as NeoForge does and runs one server with this machine's client.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Bootstrap {
    private static String loadedModId;

    public final MinecraftServer server;

    /** Loads the mod (once a run), then makes a server in {@code gameFolder} (config/ and world/). */
    public Bootstrap(Path gameFolder, Consumer<String> out) {
        loadMods();
        server = new MinecraftServer(gameFolder, out);
    }

    /** The mod id the loader found in META-INF/neoforge.mods.toml. */
    public static synchronized String loadMods() {
        if (loadedModId != null) return loadedModId;
        URL toml = Bootstrap.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        String modId;
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            // Only the first [[mods]] entry is read, and its modId is the one loaded; NeoForge
            // loads every mod that the file lists.
            modId = mods.get(0).get("modId");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<Class<?>> classes = modClasses(toml);
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId)) continue;
            try {
                // Only a public constructor taking exactly (IEventBus, ModContainer) is tried.
                // NeoForge also accepts constructors that take its injectable types in any order,
                // or that take none.
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(modId));
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("The mod " + modId + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The @Mod class " + type.getName() + " has no (IEventBus, ModContainer) constructor", e);
            }
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // The dist list of @EventBusSubscriber is never checked, so client-only subscribers
            // are registered here too. NeoForge registers a subscriber only on the sides it names.
            if (subscriber != null && subscriber.modid().equals(modId)) subscribe(type, modBus);
        }
        // RegisterEvent is posted once here, whereas NeoForge posts it once for each registry.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        // No setup events such as FMLCommonSetupEvent or FMLClientSetupEvent are posted, unlike
        // NeoForge, so mod listeners for them never run.
        modBus.post(new RegisterKeyMappingsEvent());
        loadedModId = modId;
        return modId;
    }

    /** Each static @SubscribeEvent method goes on the bus its event belongs to. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> type, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> event = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class<Event>) event, e -> {
                try {
                    method.invoke(null, e);
                } catch (InvocationTargetException failed) {
                    if (failed.getCause() instanceof RuntimeException runtime) throw runtime;
                    throw new IllegalStateException(failed.getCause());
                } catch (IllegalAccessException denied) {
                    throw new IllegalStateException(denied);
                }
            });
        }
    }

    /** Every class in the mod file (the class-path root that holds its mods.toml). */
    private static List<Class<?>> modClasses(URL toml) {
        List<String> names = new ArrayList<>();
        try {
            if (toml.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                    // NeoForge finds annotated classes by scanning class files without loading
                    // them. Here every class file is loaded, without being initialised, and any
                    // that fails to load is skipped.
                    jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
                }
            } else {
                Path root = Path.of(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                            .filter(n -> n.endsWith(".class")).forEach(names::add);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read the mod file", e);
        }
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : names) {
            if (name.contains("-")) continue; // module-info, package-info
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError skipped) {
                // not a loadable class of the mod
            }
        }
        return classes;
    }

    // ------------------------------------------------------------------ the running game --

    /** Starts the server; each "NAME[:LEVEL]" joins, and the first one's client runs here. */
    public void start(List<String> players) {
        server.start();
        for (int i = 0; i < players.size(); i++) join(players.get(i), i == 0);
    }

    public ServerPlayer join(String spec, boolean local) {
        String[] parts = spec.split(":", 2);
        int level = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        if (server.getPlayerList().getPlayerByName(parts[0]) != null) throw new IllegalArgumentException(parts[0] + " is already online");
        if (local) logInClient(parts[0], level);
        return server.connect(parts[0], level);
    }

    public void quit(String name) {
        ServerPlayer player = player(name);
        if (isLocal(player)) logOutClient();
        server.disconnect(player);
    }

    /** The client here now belongs to another online player. */
    public void as(String name) {
        ServerPlayer player = player(name);
        logOutClient();
        logInClient(player.getScoreboardName(), player.permissionLevel());
        server.disconnect(player);
        server.connect(player.getScoreboardName(), player.permissionLevel());
    }

    private void logInClient(String name, int level) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer(name, Player.offlineId(name), server.getScoreboard(), level);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.player));
    }

    private void logOutClient() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        minecraft.player = null;
        PacketDistributor.TO_CLIENT.clear();
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public ServerPlayer localPlayer() {
        Player local = Minecraft.getInstance().player;
        return local == null ? null : server.getPlayerList().getPlayerByName(local.getScoreboardName());
    }

    private static boolean isLocal(ServerPlayer player) {
        Player local = Minecraft.getInstance().player;
        return local != null && local.getScoreboardName().equals(player.getScoreboardName());
    }

    /** A game tick: the server's, then the client's with the payloads it was sent. */
    public void tick() {
        server.tick();
        PacketDistributor.deliver(PacketDistributor.TO_CLIENT);
        if (Minecraft.getInstance().player != null) Minecraft.getInstance().tick();
    }

    /** Ticks until no payload is in flight (at most a second of game time). */
    public void settle() {
        int ticks = 0;
        do {
            tick();
        } while (++ticks < 20 && !(PacketDistributor.TO_SERVER.isEmpty() && PacketDistributor.TO_CLIENT.isEmpty()));
    }

    /** A player (or the console, for null) types a command line. */
    public void command(String name, String line) {
        if (name == null) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        else server.getCommands().performPrefixedCommand(player(name).createCommandSourceStack(), line);
    }

    public List<String> complete(String name, String partial) {
        return server.getCommands().complete(name == null ? server.createCommandSourceStack() : player(name).createCommandSourceStack(), partial);
    }

    /** What the local player sees: the screen's text, boss bars, title, tab list and name tags. */
    public List<String> show() {
        List<String> lines = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            lines.add("screen " + minecraft.screen.getClass().getSimpleName());
            minecraft.show().forEach(line -> lines.add("  " + line));
        }
        ServerPlayer local = localPlayer();
        if (local == null) return lines;
        for (ServerBossEvent bar : ServerBossEvent.ALL) {
            if (bar.getPlayers().contains(local)) lines.add("bossbar [" + bar.getColor() + "] " + bar.getName().getString());
        }
        if (local.lastTitle != null) lines.add("title " + local.lastTitle + (local.lastSubtitle == null ? "" : " / " + local.lastSubtitle));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Component name = player.getTabListDisplayName() != null ? player.getTabListDisplayName() : player.getDisplayName();
            lines.add("tab " + name.getString());
        }
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == local) continue;
            Player seen = new Player(other.getScoreboardName(), other.getUUID()) {
                @Override
                public Scoreboard getScoreboard() {
                    return server.getScoreboard();
                }

                @Override
                public boolean hasPermissions(int level) {
                    return false;
                }
            };
            RenderNameTagEvent event = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(seen, seen.getDisplayName()));
            lines.add("nametag " + event.getContent().getString());
        }
        return lines;
    }

    public void stop() {
        Minecraft.getInstance().setScreen(null);
        logOutClient();
        server.stop();
    }
}
