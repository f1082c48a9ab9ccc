/*
 * Sends the factions' parties from server to client. of() flattens each Party into an Entry with
 * its faction id, color name, leader, member names and forming status, then sorts the entries by
 * id. write() and read() mirror each other field by field; the signed spectrum is shifted by 100,
 * and the member list goes out as a count followed by the names.
 */
package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.politics.Party;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Сервер → клиент: актуальный список партий. */
public record PartiesSyncPayload(List<Entry> parties) implements CustomPacketPayload {

    /** {@code forming} — партия набирает состав. */
    public record Entry(int id, String faction, String name, String tag, String color,
                        int spectrum, String leaderName, List<String> memberNames,
                        boolean forming, int secondsLeft, int membersNeeded) {}

    public static final Type<PartiesSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "parties_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartiesSyncPayload> STREAM_CODEC =
            StreamCodec.of(PartiesSyncPayload::write, PartiesSyncPayload::read);

    /** {@code minParty} — размер состава, при котором формирующаяся партия учреждается. */
    public static PartiesSyncPayload of(DiplomacyData data, int minParty) {
        List<Entry> list = new ArrayList<>();
        for (Party p : data.parties()) {
            // A party without a leader is sent with an empty name, so the entry always holds a
            // string for writeUtf.
            String leader = p.leaderName();
            // List.copyOf snapshots the member names. membersNeeded is how many more members a
            // forming party lacks, floored at zero: with minParty 5 and size 3 it is 2, with size
            // 6 it is 0, and a party that isn't forming sends 0.
            list.add(new Entry(p.id(), p.faction().id(), p.name(), p.tag(),
                    p.color().getName(), p.spectrum(), leader == null ? "" : leader,
                    List.copyOf(p.members().values()),
                    p.isForming(), p.formingSecondsLeft(),
                    p.isForming() ? Math.max(0, minParty - p.size()) : 0));
        }
        // Sorting by id makes the client's order independent of the order data.parties() yields.
        list.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return new PartiesSyncPayload(list);
    }

    private static void write(RegistryFriendlyByteBuf buf, PartiesSyncPayload payload) {
        // Each write here has a matching read at the same position in read(), with the same string
        // limit on both sides.
        buf.writeVarInt(payload.parties.size());
        for (Entry e : payload.parties) {
            buf.writeVarInt(e.id());
            buf.writeUtf(e.faction(), 32);
            buf.writeUtf(e.name(), Party.MAX_NAME_LENGTH);
            buf.writeUtf(e.tag(), Party.MAX_TAG_LENGTH);
            buf.writeUtf(e.color(), 32);
            // спектр сдвинут на 100, чтобы VarInt был неотрицательным
            buf.writeVarInt(e.spectrum() + 100);
            buf.writeUtf(e.leaderName(), 64);
            buf.writeVarInt(e.memberNames().size());
            for (String m : e.memberNames()) buf.writeUtf(m, 64);
            buf.writeBoolean(e.forming());
            buf.writeVarInt(e.secondsLeft());
            buf.writeVarInt(e.membersNeeded());
        }
    }

    private static PartiesSyncPayload read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Capacity is capped at 256 so a large count from the wire doesn't preallocate a huge
        // array.
        List<Entry> list = new ArrayList<>(Math.min(count, 256));
        for (int i = 0; i < count; i++) {
            int id = buf.readVarInt();
            String faction = buf.readUtf(32);
            String name = buf.readUtf(Party.MAX_NAME_LENGTH);
            String tag = buf.readUtf(Party.MAX_TAG_LENGTH);
            String color = buf.readUtf(32);
            // Undoes the +100 shift from write(), e.g. a received 60 decodes back to spectrum -40.
            int spectrum = buf.readVarInt() - 100;
            String leader = buf.readUtf(64);
            int memberCount = buf.readVarInt();
            // Member capacity is capped at 512 for the same reason as the outer list.
            List<String> members = new ArrayList<>(Math.min(memberCount, 512));
            for (int j = 0; j < memberCount; j++) members.add(buf.readUtf(64));
            // The last three reads run left to right as forming, secondsLeft and membersNeeded,
            // matching write().
            list.add(new Entry(id, faction, name, tag, color, spectrum, leader, members,
                    buf.readBoolean(), buf.readVarInt(), buf.readVarInt()));
        }
        return new PartiesSyncPayload(list);
    }

    @Override
    public Type<PartiesSyncPayload> type() {
        return TYPE;
    }
}
