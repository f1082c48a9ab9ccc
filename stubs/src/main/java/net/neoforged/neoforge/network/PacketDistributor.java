// Stand-in for NeoForge's payload sender: encodes, decodes and queues each payload for the other side.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads never cross a connection here: each is encoded, decoded and its handler queued in
 * process until deliver runs, unlike NeoForge, which sends it to the other side.
 */
public final class PacketDistributor {
    /** Handlers waiting for the client's next tick, and for the server's. */
    public static final Deque<Runnable> TO_CLIENT = new ArrayDeque<>();
    public static final Deque<Runnable> TO_SERVER = new ArrayDeque<>();

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) send(player, more);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = MinecraftServer.current();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        queue(PayloadRegistrar.TO_SERVER, TO_SERVER, payload, PacketDistributor::localServerPlayer);
        for (CustomPacketPayload more : payloads) queue(PayloadRegistrar.TO_SERVER, TO_SERVER, more, PacketDistributor::localServerPlayer);
    }

    /** Runs every queued handler of one side, in the order sent. */
    public static void deliver(Deque<Runnable> queue) {
        for (int n = queue.size(); n > 0 && !queue.isEmpty(); n--) queue.poll().run();
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        Player local = Minecraft.getInstance().player;
        boolean here = local != null && local.getScoreboardName().equals(player.getScoreboardName());
        // A payload for any player other than the local client is encoded and then dropped,
        // whereas NeoForge would deliver it to that player.
        queue(PayloadRegistrar.TO_CLIENT, here ? TO_CLIENT : null, payload, () -> Minecraft.getInstance().player);
    }

    private static ServerPlayer localServerPlayer() {
        MinecraftServer server = MinecraftServer.current();
        Player local = Minecraft.getInstance().player;
        return server == null || local == null ? null : server.getPlayerList().getPlayerByName(local.getScoreboardName());
    }

    /** Encodes and decodes through the registered codec; a null queue drops it (no client here). */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void queue(Map<?, PayloadRegistrar.Registration<?>> side,
            Deque<Runnable> queue, T payload, java.util.function.Supplier<Player> who) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) side.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buf, payload);
        if (queue == null) return;
        T decoded = ((StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buf);
        IPayloadHandler<T> handler = registration.handler();
        queue.add(() -> {
            Player player = who.get();
            if (player != null) handler.handle(decoded, () -> player);
        });
    }
}
