/*
 * Carries one faction's government, election and censure state to a single player. of() reads the
 * government, any running election and any censure motion from the diplomacy data, and adds facts
 * about the viewer: whether this player already voted, may proclaim autocracy, may propose censure
 * or may call an early election. An absent election or motion becomes false flags and zero counts.
 * write() and read() serialize the 22 components in declaration order, with the two integer maps
 * sent as a count followed by key/value pairs.
 */
package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.config.CasusBelliConfig;
import com.selmerix.casusbelli.politics.CensureMotion;
import com.selmerix.casusbelli.politics.CensureSystem;
import com.selmerix.casusbelli.politics.Election;
import com.selmerix.casusbelli.politics.Government;
import com.selmerix.casusbelli.politics.TermSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Сервер → клиент: состояние власти и выборов фракции. Собирается на сервере для конкретного игрока. */
public record PoliticsSyncPayload(
        String faction,
        String form,
        int rulingParty,
        Map<Integer, Integer> seats,
        int lastTotalVotes,
        boolean electionRunning,
        int electionSecondsLeft,
        Map<Integer, Integer> electionVotes,
        boolean alreadyVoted,
        boolean autocracyAvailable,
        boolean censureRunning,
        int censureSecondsLeft,
        int censureYes,
        int censureNo,
        int censureThreshold,
        int censureProposedBy,
        boolean censureVoted,
        boolean canProposeCensure,
        int year,
        int termEndsYear,
        boolean canCallElection,
        int daysPerYear
) implements CustomPacketPayload {

    public static final Type<PoliticsSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "politics_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PoliticsSyncPayload> STREAM_CODEC =
            StreamCodec.of(PoliticsSyncPayload::write, PoliticsSyncPayload::read);

    public static PoliticsSyncPayload of(DiplomacyData data, Faction faction, ServerPlayer viewer) {
        Government g = data.government(faction);
        // Both election() and censure() are treated as possibly null, and every field that depends
        // on them checks for null before calling into the object.
        Election e = data.election(faction);
        CensureMotion c = data.censure(faction);
        // With a null server, the censure and early-election permissions read as false and the
        // current year as 0.
        MinecraftServer server = viewer.getServer();
        // The maps are copied into LinkedHashMaps, which keep the source's iteration order and
        // detach the payload from later changes to the government or election. autocracyAvailable
        // is true only when the government allows it and the viewer's scoreboard name equals the
        // faction leader. termEndsYear is 0 when no term end day is set, that is, when the day is
        // 0 or less.
        return new PoliticsSyncPayload(
                faction.id(),
                g.form().name(),
                g.rulingParty(),
                new LinkedHashMap<>(g.seats()),
                g.lastTotalVotes(),
                e != null,
                e == null ? 0 : e.secondsLeft(),
                e == null ? Map.of() : new LinkedHashMap<>(e.votes()),
                e != null && e.hasVoted(viewer.getUUID()),
                g.autocracyAvailable() && viewer.getScoreboardName().equals(data.leader(faction)),
                c != null,
                c == null ? 0 : c.secondsLeft(),
                c == null ? 0 : c.yes(),
                c == null ? 0 : c.no(),
                CensureSystem.thresholdFor(g.form()),
                c == null ? 0 : c.proposedBy(),
                c != null && c.hasVoted(viewer.getUUID()),
                server != null && CensureSystem.canPropose(server, viewer),
                server == null ? 0 : (int) TermSystem.currentYear(server),
                g.termEndsAtDay() <= 0L ? 0 : (int) TermSystem.yearOfDay(g.termEndsAtDay()),
                server != null && TermSystem.canCallEarlyElection(server, viewer),
                CasusBelliConfig.daysPerYear()
        );
    }

    /**
     * Default state with a blank faction, REPUBLIC form, no seats, no running election or censure,
     * every permission false and daysPerYear 20.
     */
    public static PoliticsSyncPayload empty() {
        return new PoliticsSyncPayload("", Government.Form.REPUBLIC.name(), 0, Map.of(), 0, false, 0,
                Map.of(), false, false, false, 0, 0, 0, 0, 0, false, false, 0, 0, false, 20);
    }

    private static void writeMap(RegistryFriendlyByteBuf buf, Map<Integer, Integer> map) {
        // Entries are written in the map's iteration order, which readMap preserves on the other
        // side.
        buf.writeVarInt(map.size());
        for (Map.Entry<Integer, Integer> en : map.entrySet()) {
            buf.writeVarInt(en.getKey());
            buf.writeVarInt(en.getValue());
        }
    }

    private static Map<Integer, Integer> readMap(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A LinkedHashMap keeps the order the entries arrived in, so orderedSeats on the client
        // lists parties as the server's map did; a repeated key keeps only its last value.
        Map<Integer, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) map.put(buf.readVarInt(), buf.readVarInt());
        return map;
    }

    private static void write(RegistryFriendlyByteBuf buf, PoliticsSyncPayload t) {
        // Components are written in record declaration order, and read() depends on this exact
        // sequence, including the maps that follow rulingParty and electionSecondsLeft.
        buf.writeUtf(t.faction(), 32);
        buf.writeUtf(t.form(), 32);
        buf.writeVarInt(t.rulingParty());
        writeMap(buf, t.seats());
        buf.writeVarInt(t.lastTotalVotes());
        buf.writeBoolean(t.electionRunning());
        buf.writeVarInt(t.electionSecondsLeft());
        writeMap(buf, t.electionVotes());
        buf.writeBoolean(t.alreadyVoted());
        buf.writeBoolean(t.autocracyAvailable());
        buf.writeBoolean(t.censureRunning());
        buf.writeVarInt(t.censureSecondsLeft());
        buf.writeVarInt(t.censureYes());
        buf.writeVarInt(t.censureNo());
        buf.writeVarInt(t.censureThreshold());
        buf.writeVarInt(t.censureProposedBy());
        buf.writeBoolean(t.censureVoted());
        buf.writeBoolean(t.canProposeCensure());
        buf.writeVarInt(t.year());
        buf.writeVarInt(t.termEndsYear());
        buf.writeBoolean(t.canCallElection());
        buf.writeVarInt(t.daysPerYear());
    }

    private static PoliticsSyncPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so each read lines up with the matching write;
        // adding a component means changing both methods at the same position.
        return new PoliticsSyncPayload(
                buf.readUtf(32), buf.readUtf(32), buf.readVarInt(), readMap(buf), buf.readVarInt(),
                buf.readBoolean(), buf.readVarInt(), readMap(buf), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readVarInt());
    }

    /** Места партий списком, в порядке карты {@code seats}. */
    public List<Map.Entry<Integer, Integer>> orderedSeats() {
        // A new list is built on each call, so sorting or reordering it leaves seats untouched.
        return new ArrayList<>(seats.entrySet());
    }

    @Override
    public Type<PoliticsSyncPayload> type() {
        return TYPE;
    }
}
