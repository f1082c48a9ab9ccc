/*
 * Carries the law list from server to client. of() snapshots every law in the diplomacy data into
 * a flat Entry and adds the vote threshold that the caller's function gives for that law's
 * faction, then sorts the entries by id. write() sends a count followed by each entry's ten
 * fields, and read() rebuilds them in the same sequence, so the two methods must always change
 * together.
 */
package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Сервер → клиент: актуальный список законов. */
public record LawsSyncPayload(List<Entry> laws) implements CustomPacketPayload {

    /** {@code active} = уже принят; {@code approved} = итог закрытого голосования; {@code secondsLeft} = до принятия, когда ещё на голосовании. */
    public record Entry(int id, String faction, String title, String description,
                        int votesYes, int votesNo, boolean active, boolean approved, int secondsLeft, int votesNeeded) {}

    /**
     * Channel id casusbelli:laws_sync, under which this payload is registered and routed.
     */
    public static final Type<LawsSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "laws_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LawsSyncPayload> STREAM_CODEC =
            StreamCodec.of(LawsSyncPayload::write, LawsSyncPayload::read);

    /** {@code votesNeeded} берётся с сервера — порог голосов для фракции закона. */
    public static LawsSyncPayload of(DiplomacyData data, ToIntFunction<Faction> votesNeeded) {
        List<Entry> list = new ArrayList<>();
        // Laws are taken from the values of data.laws(), whose iteration order isn't relied on;
        // the sort below fixes the order.
        for (LawSystem.Law l : data.laws().values()) {
            list.add(new Entry(l.id(), l.faction().id(), l.title(), l.description(),
                    l.votesYes(), l.votesNo(), l.isActive(), l.wasApproved(), l.secondsLeft(), votesNeeded.applyAsInt(l.faction())));
        }
        // Ascending id order gives the client a stable list whatever the map order is, e.g. ids 7,
        // 2, 5 arrive as 2, 5, 7.
        list.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return new LawsSyncPayload(list);
    }

    private static void write(RegistryFriendlyByteBuf buf, LawsSyncPayload payload) {
        // The field sequence written here is the wire format, and read() must consume it in
        // exactly this order.
        buf.writeVarInt(payload.laws.size());
        for (Entry e : payload.laws) {
            buf.writeVarInt(e.id());
            buf.writeUtf(e.faction());
            // Title and description use the same LawSystem limits as read(), so writeUtf rejects
            // an overlong string here before the reader could reject it.
            buf.writeUtf(e.title(), LawSystem.MAX_TITLE_LENGTH);
            buf.writeUtf(e.description(), LawSystem.MAX_DESCRIPTION_LENGTH);
            buf.writeVarInt(e.votesYes());
            buf.writeVarInt(e.votesNo());
            buf.writeBoolean(e.active());
            buf.writeBoolean(e.approved());
            buf.writeVarInt(e.secondsLeft());
            buf.writeVarInt(e.votesNeeded());
        }
    }

    private static LawsSyncPayload read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Capacity is capped at 256 so a large count read from the wire doesn't preallocate a huge
        // array; the list still grows past 256 if needed.
        List<Entry> list = new ArrayList<>(Math.min(count, 256));
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // fields in the order write() emitted them.
            list.add(new Entry(buf.readVarInt(), buf.readUtf(), buf.readUtf(LawSystem.MAX_TITLE_LENGTH), buf.readUtf(LawSystem.MAX_DESCRIPTION_LENGTH),
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt()));
        }
        return new LawsSyncPayload(list);
    }

    @Override
    public Type<LawsSyncPayload> type() {
        return TYPE;
    }
}
