/*
 * Pushes the whole diplomacy state from server to client: the active factions with reputation,
 * votes needed and optional leader, the relation state of every faction pair, standing treaties,
 * pending offers and the empire cap. of() builds it from DiplomacyData, and write() puts it on the
 * wire in a fixed section order. read() decodes the same order on the client and rebuilds the
 * faction registry from the sent definitions before resolving them. It drops states, offers and
 * treaties it cannot use while still consuming their bytes, so later sections stay aligned.
 */
package com.selmerix.casusbelli.network.payload;

import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomaticState;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.FactionPair;
import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Full diplomacy state push: which empires exist, their reputations, leaders, pair relations, treaties and standing offers. */
public record DiplomacySyncPayload(
        Set<Faction> enabled,
        Map<Faction, Integer> reputation,
        Map<Faction, Integer> votesNeeded,
        Map<Faction, String> leaders,
        Map<String, DiplomaticState> states,
        Map<String, Offer> offers,
        int maxEmpires,
        List<TreatyView> treaties) implements CustomPacketPayload {

    /**
     * Offer and treaty terms use this limit on both sides.
     */
    public static final int MAX_TERMS_LENGTH = 200;
    /** A standing offer for the client: kind, offering side, terms. */
    public record Offer(String type, Faction from, String terms) {
    }

    /** A standing treaty for the client: kind, proposer, members, signatories, terms text. */
    public record TreatyView(String type, String proposer, List<String> participants,
                             List<String> signed, String terms) {
    }

    public static final CustomPacketPayload.Type<DiplomacySyncPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("casusbelli", "diplomacy_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DiplomacySyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> write(buf, p),
            buf -> read(buf));

    /**
     * votesNeeded is called once per active faction and its result is stored, so the writer sends
     * a number rather than the function.
     */
    public static DiplomacySyncPayload of(DiplomacyData data, ToIntFunction<Faction> votesNeeded) {
        Set<Faction> enabled = new LinkedHashSet<>();
        Map<Faction, Integer> reputation = new LinkedHashMap<>();
        Map<Faction, Integer> votes = new LinkedHashMap<>();
        Map<Faction, String> leaders = new LinkedHashMap<>();
        // Only Faction.active() factions are collected; the linked collections keep that order,
        // which write() follows when sending definitions.
        for (Faction faction : Faction.active()) {
            enabled.add(faction);
            reputation.put(faction, data.reputation(faction));
            votes.put(faction, votesNeeded.applyAsInt(faction));
            String leader = data.leader(faction);
            // A faction without a leader gets no map entry, and write() sends that as a false
            // presence flag.
            if (leader != null) {
                leaders.put(faction, leader);
            }
        }
        Map<String, DiplomaticState> states = new HashMap<>();
        Map<String, Offer> offers = new HashMap<>();
        // Every pair from FactionPair.all() gets a state entry keyed by pair.key(), while an offer
        // is added only when a request is pending for the pair's low and high factions.
        for (FactionPair pair : FactionPair.all()) {
            states.put(pair.key(), data.state(pair));
            DiplomacyData.PendingRequest request = data.request(pair.low(), pair.high());
            if (request != null) {
                offers.put(pair.key(), new Offer(request.type().name(), request.from(), request.terms()));
            }
        }
        List<TreatyView> treaties = new ArrayList<>();
        for (DiplomacyData.Treaty t : data.treaties()) {
            // Treaty kind goes as its enum name and each faction as its id, so the client holds
            // them as plain strings.
            treaties.add(new TreatyView(t.type().name(), t.proposer().id(), ids(t.participants()), ids(t.signed()), t.terms()));
        }
        return new DiplomacySyncPayload(enabled, reputation, votes, leaders, states, offers, CasusBelliConfig.maxEmpires(), treaties);
    }

    private static List<String> ids(List<Faction> factions) {
        List<String> out = new ArrayList<>();
        for (Faction f : factions) out.add(f.id());
        return out;
    }

    /** Longest faction definition sent; every definition is carried so clients can rebuild the registry. */
    private static final int MAX_DEFINITION_LENGTH = 128;

    private static void write(RegistryFriendlyByteBuf buf, DiplomacySyncPayload p) {
        // Sections go in this order: empire cap, faction blocks, states, treaties, offers; read()
        // must follow it exactly.
        buf.writeVarInt(p.maxEmpires());
        List<Faction> factions = new ArrayList<>(p.enabled());
        buf.writeVarInt(factions.size());
        for (Faction faction : factions) {
            buf.writeUtf(faction.definition(), MAX_DEFINITION_LENGTH);
            // A faction missing from these maps is sent with reputation 0 and one vote needed.
            buf.writeVarInt(p.reputation().getOrDefault(faction, 0));
            buf.writeVarInt(p.votesNeeded().getOrDefault(faction, 1));
            String leader = p.leaders().get(faction);
            buf.writeBoolean(leader != null);
            if (leader != null) {
                // Written with the default writeUtf limit, which the reader's plain readUtf()
                // matches.
                buf.writeUtf(leader);
            }
        }
        // states and offers are HashMaps, so their entries go in no fixed order; each entry
        // carries its pair key, so the order does not matter.
        buf.writeVarInt(p.states().size());
        for (Map.Entry<String, DiplomaticState> entry : p.states().entrySet()) {
            buf.writeUtf(entry.getKey(), 64);
            buf.writeUtf(entry.getValue().name(), 32);
        }
        // The realm's standing treaties.
        buf.writeVarInt(p.treaties().size());
        for (TreatyView t : p.treaties()) {
            buf.writeUtf(t.type(), 32);
            buf.writeUtf(t.proposer(), 32);
            // The lists are joined with commas and split again by split() on read; with
            // participants x, y and z the field is "x,y,z", which must fit in 256 characters.
            buf.writeUtf(String.join(",", t.participants()), 256);
            buf.writeUtf(String.join(",", t.signed()), 256);
            buf.writeUtf(t.terms(), MAX_TERMS_LENGTH);
        }
        buf.writeVarInt(p.offers().size());
        for (Map.Entry<String, Offer> entry : p.offers().entrySet()) {
            buf.writeUtf(entry.getKey(), 64);
            buf.writeUtf(entry.getValue().type(), 32);
            // The offering side is sent by id, and the reader parses it back with
            // Faction.parse.
            buf.writeUtf(entry.getValue().from().id(), 32);
            buf.writeUtf(entry.getValue().terms(), MAX_TERMS_LENGTH);
        }
    }

    private static DiplomacySyncPayload read(RegistryFriendlyByteBuf buf) {
        Set<Faction> enabled = new LinkedHashSet<>();
        Map<Faction, Integer> reputation = new LinkedHashMap<>();
        Map<Faction, Integer> votesNeeded = new LinkedHashMap<>();
        Map<Faction, String> leaders = new LinkedHashMap<>();
        int maxEmpires = buf.readVarInt();
        int count = buf.readVarInt();
        // Definitions, numbers and leaders are buffered first, so Faction.applyRemote receives the
        // full definition list before any Faction.define call resolves one.
        List<String> definitions = new ArrayList<>(count);
        List<int[]> numbers = new ArrayList<>(count);
        List<String> leaderNames = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            definitions.add(buf.readUtf(MAX_DEFINITION_LENGTH));
            // Slot 0 holds reputation and slot 1 holds votes needed, matching the order write()
            // uses.
            numbers.add(new int[]{buf.readVarInt(), buf.readVarInt()});
            leaderNames.add(buf.readBoolean() ? buf.readUtf() : null);
        }
        Faction.applyRemote(definitions);
        for (int i = 0; i < count; i++) {
            Faction faction = Faction.define(definitions.get(i));
            // A definition that define() rejects is skipped; its values were already read, so the
            // stream stays aligned.
            if (faction == null) continue;
            enabled.add(faction);
            reputation.put(faction, numbers.get(i)[0]);
            votesNeeded.put(faction, numbers.get(i)[1]);
            String leader = leaderNames.get(i);
            if (leader != null) {
                leaders.put(faction, leader);
            }
        }
        Map<String, DiplomaticState> states = new HashMap<>();
        int stateCount = buf.readVarInt();
        for (int i = 0; i < stateCount; i++) {
            String key = buf.readUtf(64);
            DiplomaticState state = DiplomaticState.byName(buf.readUtf(32));
            // Both strings are read before the key is checked, so a state with an unparseable pair
            // key is dropped without shifting later reads.
            if (FactionPair.parse(key) != null) {
                states.put(key, state);
            }
        }
        List<TreatyView> treaties = new ArrayList<>();
        int treatyCount = buf.readVarInt();
        for (int i = 0; i < treatyCount; i++) {
            String type = buf.readUtf(32);
            String proposer = buf.readUtf(32);
            List<String> participants = split(buf.readUtf(256));
            List<String> signed = split(buf.readUtf(256));
            String terms = buf.readUtf(MAX_TERMS_LENGTH);
            // A treaty naming fewer than two distinct participants after split() is read but not
            // kept.
            if (participants.size() >= 2) {
                treaties.add(new TreatyView(type, proposer, participants, signed, terms));
            }
        }
        Map<String, Offer> offers = new HashMap<>();
        int offerCount = buf.readVarInt();
        for (int i = 0; i < offerCount; i++) {
            String key = buf.readUtf(64);
            String type = buf.readUtf(32);
            Faction from = Faction.parse(buf.readUtf(32));
            String terms = buf.readUtf(MAX_TERMS_LENGTH);
            // An offer is kept only when its key parses as a pair and its sender resolves to a
            // faction.
            if (FactionPair.parse(key) != null && from != null) {
                offers.put(key, new Offer(type, from, terms));
            }
        }
        return new DiplomacySyncPayload(enabled, reputation, votesNeeded, leaders, states, offers, maxEmpires, treaties);
    }

    private static List<String> split(String raw) {
        List<String> out = new ArrayList<>();
        // Null or blank input yields an empty list; otherwise parts are trimmed and empty or
        // repeated ones are dropped, so " x, y,,x" becomes [x, y].
        if (raw == null || raw.isBlank()) return out;
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty() && !out.contains(trimmed)) {
                out.add(trimmed);
            }
        }
        return out;
    }

    @Override
    public CustomPacketPayload.Type<DiplomacySyncPayload> type() {
        return TYPE;
    }
}
