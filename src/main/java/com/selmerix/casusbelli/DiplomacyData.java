/*
 * Holds the server-wide persistent state of the faction politics layer: pairwise diplomatic
 * states, reputation, leaders, pending two-party requests, multi-faction treaties, a capped public
 * archive, parties, governments, elections, censure motions, laws and per-player votes. Callers
 * obtain the single instance through get, which asks the overworld's data storage to build it
 * fresh or restore it through load. The mutators call setDirty so the game writes the data back
 * through save, which writes the same keys that load reads. Pairs are stored under
 * FactionPair.key() strings, so a relation or request between two factions is one entry whichever
 * side is named first. Data for factions that no longer parse is carried through in a dormant map
 * and written back on save.
 */
package com.selmerix.casusbelli;

import com.selmerix.casusbelli.config.CasusBelliConfig;
import com.selmerix.casusbelli.politics.CensureMotion;
import com.selmerix.casusbelli.politics.Election;
import com.selmerix.casusbelli.politics.Government;
import com.selmerix.casusbelli.politics.Party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Extends SavedData so the world's data storage owns persistence; changes only reach disk after
 * setDirty, which is why the mutators below call it.
 */
public class DiplomacyData extends SavedData {

    /** Name of the saved-data file. */
    public static final String FILE_NAME = "casusbelli_diplomacy";

    /** Pair relationship state. Missing pair = peace. */
    private final Map<String, DiplomaticState> states = new HashMap<>();

    /** Reputation per faction; missing = config default. */
    private final Map<Faction, Integer> reputation = new LinkedHashMap<>();

    /** Leader of each faction (player name). */
    private final Map<Faction, String> leaders = new LinkedHashMap<>();

    /** Pending leader requests, keyed by pair. */
    private final Map<String, PendingRequest> pendingRequests = new HashMap<>();

    /** Last reputation tick of each faction (millis). */
    private final Map<Faction, Long> reputationTicks = new LinkedHashMap<>();

    /** Public archive entries (oldest first). */
    private final List<Archive.Entry> archive = new ArrayList<>();

    /** Political parties, keyed by id. Parties belong to a single faction. */
    private final Map<Integer, Party> parties = new HashMap<>();
    /**
     * Next id handed out by newPartyId; it only grows, so removing a party does not free its id
     * for reuse, and it is saved as NextPartyId.
     */
    private int nextPartyId = 1;

    /** Government and current election of each faction. */
    private final Map<Faction, Government> governments = new LinkedHashMap<>();
    /**
     * Only factions with a running election have an entry; setElection with null removes it, and
     * election returns null otherwise.
     */
    private final Map<Faction, Election> elections = new LinkedHashMap<>();

    /** Open censure motion of each faction. */
    private final Map<Faction, CensureMotion> censures = new LinkedHashMap<>();
    /**
     * Laws keyed by their id; laws() hands out this map itself, so callers edit it in place.
     */
    private final Map<Integer, LawSystem.Law> laws = new HashMap<>();
    /**
     * Law ids each player has voted on, read by hasVoted; a player with no entry has voted on
     * nothing.
     */
    private final Map<UUID, Set<Integer>> playerVotes = new HashMap<>();
    /**
     * Next law id, starting at 1 and restored from NextLawId on load.
     */
    private int nextLawId = 1;

    /** Saved data of factions that are no longer registered, keyed by id. */
    private final Map<String, CompoundTag> dormant = new LinkedHashMap<>();

    /**
     * Seeds every registered faction with the configured starting reputation and an empty
     * government, so load only has to overwrite what the saved tag holds.
     */
    public DiplomacyData() {
        for (Faction faction : Faction.all()) {
            reputation.put(faction, CasusBelliConfig.startingReputation());
            governments.put(faction, new Government());
        }
    }

    /** Retrieves or creates data in the overworld. */
    public static DiplomacyData get(MinecraftServer server) {
        // Stored in the overworld only, so every dimension shares one instance.
        ServerLevel level = server.overworld();
        // computeIfAbsent restores the file through load when it exists and otherwise calls the
        // no-argument constructor; the storage caches the result, so later calls get the same
        // object.
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(DiplomacyData::new, DiplomacyData::load), FILE_NAME);
    }

    // Pending leader requests

    /** A pending request sent by one faction to another. */
    public record PendingRequest(RequestType type, Faction from, String terms, String front, long sentAt) {
        /**
         * Decodes front on each call, so the record itself keeps a plain string that saves as is.
         */
        public List<FactionPair> pairs() {
            return DiplomacyData.parsePairs(front);
        }
    }

    /** Serializes {@code pairs} for the {@link PendingRequest#front} field. */
    public static String writePairs(List<FactionPair> pairs) {
        List<String> keys = new ArrayList<>();
        for (FactionPair pair : pairs) {
            keys.add(pair.key());
        }
        // Pair keys are joined by semicolons; an empty list yields an empty string, which
        // parsePairs reads back as no pairs.
        return String.join(";", keys);
    }

    /** Parses {@link PendingRequest#front} back into a list of {@link FactionPair}. */
    public static List<FactionPair> parsePairs(String raw) {
        List<FactionPair> out = new ArrayList<>();
        // Null and blank strings return early, since splitting a blank string would give one blank
        // piece to parse.
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String key : raw.split(";")) {
            FactionPair pair = FactionPair.parse(key.trim());
            // Pieces that fail to parse are skipped and a key listed twice appears once, so the
            // result keeps first-seen order without duplicates.
            if (pair != null && !out.contains(pair)) {
                out.add(pair);
            }
        }
        return out;
    }

    /** Accumulating state for a multi-faction treaty. */
    public record Treaty(
            RequestType type,
            Faction proposer,
            List<Faction> participants,
            List<Faction> signed,
            String terms,
            String front,
            long sentAt
    ) {
        public List<FactionPair> pairs() {
            return DiplomacyData.parsePairs(front);
        }

        /** Participants that have not signed yet. */
        public List<Faction> outstanding() {
            // Walks participants in their stored order, so the waiting list keeps that order;
            // entries of signed that are not participants have no effect here.
            List<Faction> waiting = new ArrayList<>();
            for (Faction faction : participants) {
                if (!signed.contains(faction)) {
                    waiting.add(faction);
                }
            }
            return waiting;
        }

        public boolean complete() {
            // The proposer is itself a participant, so it must also be in signed for this to be
            // true.
            return outstanding().isEmpty();
        }

        public boolean involves(Faction faction) {
            return participants.contains(faction);
        }

        /** Unique key based on treaty participants regardless of their order. */
        public String key() {
            return keyOf(participants);
        }

        public static String keyOf(List<Faction> participants) {
            List<String> ids = new ArrayList<>();
            for (Faction faction : participants) {
                ids.add(faction.id());
            }
            // Sorting makes the key independent of order: participants [b, a] and [a, b] both give
            // "a|b", so putTreaty replaces an open treaty over the same factions instead of adding
            // a second one.
            Collections.sort(ids);
            return String.join("|", ids);
        }
    }

    /** Open multi-faction treaties keyed by participant keys. */
    private final Map<String, Treaty> treaties = new HashMap<>();

    /**
     * Comma-joined faction ids used only inside saved treaty entries; readFactions reverses it.
     */
    private static String writeFactions(List<Faction> factions) {
        List<String> ids = new ArrayList<>();
        for (Faction faction : factions) {
            ids.add(faction.id());
        }
        return String.join(",", ids);
    }

    private static List<Faction> readFactions(String raw) {
        List<Faction> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String id : raw.split(",")) {
            Faction faction = Faction.parse(id.trim());
            // Ids that Faction.parse rejects are dropped and repeats collapse, so a loaded treaty
            // can have fewer participants than were saved.
            if (faction != null && !out.contains(faction)) {
                out.add(faction);
            }
        }
        return out;
    }

    /** Open multi-faction treaties.*/
    public Collection<Treaty> treaties() {
        // Returns a copy so callers can call takeTreaty or putTreaty while iterating the result.
        return new ArrayList<>(treaties.values());
    }

    /** First treaty that {@code faction} participates in. */
    public Treaty treatyFor(Faction faction) {
        // Iterates a HashMap, so when a faction is in several treaties, which one comes back
        // follows hash order, not the order they were opened.
        for (Treaty treaty : treaties.values()) {
            if (treaty.involves(faction)) {
                return treaty;
            }
        }
        return null;
    }

    public void putTreaty(Treaty treaty) {
        // Keyed by participant set, so a second treaty among the same factions overwrites the
        // first.
        treaties.put(treaty.key(), treaty);
        setDirty();
    }

    public Treaty takeTreaty(String key) {
        Treaty removed = treaties.remove(key);
        if (removed != null) {
            setDirty();
        }
        return removed;
    }

    /** Drops treaties opened more than {@code maxAgeMillis} ago and returns them. */
    public List<Treaty> expireTreaties(long maxAgeMillis) {
        // A treaty expires only when strictly more than maxAgeMillis has passed since sentAt,
        // measured in wall-clock milliseconds rather than game ticks.
        long now = System.currentTimeMillis();
        List<Treaty> expired = new ArrayList<>();
        for (Treaty treaty : treaties.values()) {
            if (now - treaty.sentAt() > maxAgeMillis) {
                expired.add(treaty);
            }
        }
        // Removal happens in a second pass because removing from the map while iterating its
        // values would throw ConcurrentModificationException.
        for (Treaty treaty : expired) {
            treaties.remove(treaty.key());
        }
        // Marks dirty only when something was removed, so a periodic sweep that finds nothing does
        // not force a save.
        if (!expired.isEmpty()) {
            setDirty();
        }
        return expired;
    }

    // Diplomatic state

    /** Diplomatic status of specific pair. Order doesn't matter. */
    public DiplomaticState state(Faction a, Faction b) {
        // No stored entry means PAZ, so pairs that never changed state need no map entry.
        return states.getOrDefault(FactionPair.of(a, b).key(), DiplomaticState.PAZ);
    }

    public DiplomaticState state(FactionPair pair) {
        return states.getOrDefault(pair.key(), DiplomaticState.PAZ);
    }

    /** Sets the state of the pair immediately. */
    public void setState(Faction a, Faction b, DiplomaticState state) {
        states.put(FactionPair.of(a, b).key(), state);
        setDirty();
    }

    /** Worst state of {@code faction} with any other faction. */
    public DiplomaticState worstState(Faction faction) {
        DiplomaticState worst = DiplomaticState.PAZ;
        // Relies on DiplomaticState declaration order: a constant declared later counts as worse,
        // and since the search starts at PAZ, the result is never a constant declared before PAZ.
        for (Faction other : faction.others()) {
            DiplomaticState state = state(faction, other);
            if (state.ordinal() > worst.ordinal()) {
                worst = state;
            }
        }
        return worst;
    }

    /** Factions in active war with {@code faction}. */
    public List<Faction> atWarWith(Faction faction) {
        List<Faction> enemies = new ArrayList<>();
        for (Faction other : faction.others()) {
            // Membership is whatever DiplomaticState.isAtWar accepts, checked against each other
            // registered faction.
            if (state(faction, other).isAtWar()) {
                enemies.add(other);
            }
        }
        return enemies;
    }

    // Public archive

    /** Archive entries from newer to older. */
    public List<Archive.Entry> archive() {
        // Copies before reversing so the stored list stays oldest-first, which addArchiveEntry
        // relies on when trimming from index 0.
        List<Archive.Entry> newestFirst = new ArrayList<>(archive);
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    /** Records new event in the public archive (oldest entries discarded). */
    public void addArchiveEntry(Archive.Entry entry) {
        archive.add(entry);
        // The cap is read on each add, so lowering archiveSize trims the surplus at the next
        // entry: with a cap of 3 and 5 stored, one add brings it to 6 and three removals leave the
        // newest 3.
        int cap = CasusBelliConfig.archiveSize();
        while (archive.size() > cap) {
            archive.remove(0);
        }
        setDirty();
    }

    // Reputation

    public int reputation(Faction faction) {
        // Factions missing from the map fall back to the configured starting value instead of
        // zero.
        return reputation.getOrDefault(faction, CasusBelliConfig.startingReputation());
    }

    public void addReputation(Faction faction, int delta) {
        // Adds to the current value, default fallback included, with no clamping here; a negative
        // delta lowers reputation.
        reputation.put(faction, reputation(faction) + delta);
        setDirty();
    }

    public void setReputation(Faction faction, int value) {
        reputation.put(faction, value);
        setDirty();
    }

    public long lastReputationTick(Faction faction) {
        // Zero for a faction never ticked, so an elapsed-time check against it sees a very large
        // gap.
        return reputationTicks.getOrDefault(faction, 0L);
    }

    public void setLastReputationTick(Faction faction, long millis) {
        reputationTicks.put(faction, millis);
        setDirty();
    }

    // Leaders

    /** Leader of {@code faction}, or {@code null} if vacant. */
    public String leader(Faction faction) {
        return leaders.get(faction);
    }

    /** Assigns (or removes, with null) the leader of {@code faction}. */
    public void setLeader(Faction faction, String playerName) {
        // Null clears the seat rather than storing a null value, so leader() reports vacancy with
        // null and save never writes a null name.
        if (playerName == null) {
            leaders.remove(faction);
        } else {
            leaders.put(faction, playerName);
        }
        setDirty();
    }

    /** Whether {@code playerName} is some faction's leader. */
    public boolean isLeader(String playerName) {
        // Scans all leader names with exact, case-sensitive comparison.
        return playerName != null && leaders.containsValue(playerName);
    }

    /** Faction led by {@code playerName}, or {@code null}. */
    public Faction factionLedBy(String playerName) {
        if (playerName == null) {
            return null;
        }
        // Returns the first match in the leaders map's insertion order.
        for (Map.Entry<Faction, String> entry : leaders.entrySet()) {
            if (playerName.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    // Leader diplomacy requests

    /** Snapshot of all pending requests, keyed by pair. */
    public Map<String, PendingRequest> pendingRequests() {
        // Returns a copy, so callers may take or expire requests while iterating it.
        return new HashMap<>(pendingRequests);
    }

    public PendingRequest request(Faction a, Faction b) {
        return pendingRequests.get(FactionPair.of(a, b).key());
    }

    /** Pending request aimed at {@code faction} coming from another faction, or {@code null}. */
    public PendingRequest requestTo(Faction faction, Faction from) {
        PendingRequest request = request(faction, from);
        // Requests are stored per pair, not per direction, so the sender is checked: a request
        // that faction itself sent to from yields null.
        return request != null && request.from() != faction ? request : null;
    }

    public boolean hasPendingRequest(Faction a, Faction b) {
        // Pair keys ignore order, so this is true whichever side sent the request.
        return pendingRequests.containsKey(FactionPair.of(a, b).key());
    }

    /** Registers a pending request with an empty {@link PendingRequest#front}. */
    public void putRequest(Faction from, Faction target, RequestType type, String terms) {
        putRequest(from, target, type, terms, "");
    }

    /** Registers a request with the given {@link PendingRequest#front}. */
    public void putRequest(Faction from, Faction target, RequestType type, String terms, String front) {
        // One slot per pair: a new request between the same two factions replaces any earlier one
        // from either side. Null terms and front become empty strings so save never writes a null.
        pendingRequests.put(FactionPair.of(from, target).key(),
                new PendingRequest(type, from, terms == null ? "" : terms, front == null ? "" : front,
                        System.currentTimeMillis()));
        setDirty();
    }

    /** Removes and returns the pending request of the pair. */
    public PendingRequest takeRequest(Faction a, Faction b) {
        // Marks dirty only when a request was actually removed.
        PendingRequest request = pendingRequests.remove(FactionPair.of(a, b).key());
        if (request != null) {
            setDirty();
        }
        return request;
    }

    /** A pending request that expired without response: who sent it to whom. */
    public record Expired(FactionPair pair, PendingRequest request) {}

    /**
     * Removes requests sent more than {@code maxAgeMillis} ago.
     *
     * @return expired requests.
     */
    public List<Expired> expireRequests(long maxAgeMillis) {
        long now = System.currentTimeMillis();
        List<Expired> expired = new ArrayList<>();
        for (Map.Entry<String, PendingRequest> entry : pendingRequests.entrySet()) {
            if (now - entry.getValue().sentAt() > maxAgeMillis) {
                // The pair is rebuilt from the stored key; only entries whose key parses are
                // reported and removed below.
                FactionPair pair = FactionPair.parse(entry.getKey());
                if (pair != null) {
                    expired.add(new Expired(pair, entry.getValue()));
                }
            }
        }
        // Removed after the loop so the map is not modified while it is being iterated.
        for (Expired entry : expired) {
            pendingRequests.remove(entry.pair().key());
        }
        if (!expired.isEmpty()) {
            setDirty();
        }
        return expired;
    }

    // Alliances

    /** Factions with which {@code faction} has alliance. */
    public List<Faction> alliesOf(Faction faction) {
        List<Faction> allies = new ArrayList<>();
        // A null faction yields an empty list rather than failing on faction.others().
        if (faction == null) {
            return allies;
        }
        for (Faction other : faction.others()) {
            if (state(faction, other).isAllied()) {
                allies.add(other);
            }
        }
        return allies;
    }

    // Parties (server-wide registry; every party belongs to one faction).

    public Collection<Party> parties() {
        // This is the map's live values view, so it reflects later additions and removals, and
        // calling addParty or removeParty while iterating it would throw.
        return parties.values();
    }

    public Party party(int id) {
        return parties.get(id);
    }

    /** Parties of {@code faction}, in id order. */
    public List<Party> partiesOf(Faction faction) {
        List<Party> out = new ArrayList<>();
        for (Party party : parties.values()) {
            // Factions are compared with ==, so this matches only the same Faction instance.
            if (party.faction() == faction) {
                out.add(party);
            }
        }
        // Sorted by id because the backing HashMap has no useful order; lowest id comes first.
        out.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return out;
    }

    /** Party {@code player} belongs to, or {@code null}. */
    public Party partyOf(UUID player) {
        for (Party party : parties.values()) {
            // Returns the first party found holding the player; if more than one holds them,
            // HashMap order decides.
            if (party.hasMember(player)) {
                return party;
            }
        }
        return null;
    }

    /** Party of {@code faction} with the given name (case-insensitive), or {@code null}. */
    public Party partyByName(Faction faction, String name) {
        if (name == null) {
            return null;
        }
        for (Party party : parties.values()) {
            // Only the query is trimmed, and the comparison ignores case, so "Reds " finds a party
            // stored as "reds".
            if (party.faction() == faction && party.name().equalsIgnoreCase(name.trim())) {
                return party;
            }
        }
        return null;
    }

    /** Party of {@code faction} with the given tag (case-insensitive), or {@code null}. */
    public Party partyByTag(Faction faction, String tag) {
        if (tag == null) {
            return null;
        }
        for (Party party : parties.values()) {
            if (party.faction() == faction && party.tag().equalsIgnoreCase(tag.trim())) {
                return party;
            }
        }
        return null;
    }

    /** Allocates the next unused party id. */
    public int newPartyId() {
        // Post-increment returns the current value and advances the counter; marking dirty
        // persists the advance even if the caller never adds a party.
        int id = nextPartyId++;
        setDirty();
        return id;
    }

    public void addParty(Party party) {
        parties.put(party.id(), party);
        setDirty();
    }

    /** Removes {@code id} and makes every government forget the party. */
    public void removeParty(int id) {
        // Governments are told to forget the id only when a party was actually removed, so an
        // unknown id changes nothing and triggers no save.
        if (parties.remove(id) != null) {
            for (Government government : governments.values()) {
                government.forget(id);
            }
            setDirty();
        }
    }

    // Government and election

    /** Government of {@code faction}, lazily created (empty) if it has none. */
    public Government government(Faction faction) {
        // Creates a missing government without calling setDirty; it is still written on the next
        // save, which stores one government per registered faction.
        return governments.computeIfAbsent(faction, f -> new Government());
    }

    /** Current election of {@code faction}, or {@code null} when there is none. */
    public Election election(Faction faction) {
        return elections.get(faction);
    }

    public void setElection(Faction faction, Election election) {
        if (election == null) {
            elections.remove(faction);
        } else {
            elections.put(faction, election);
        }
        setDirty();
    }

    /** Open censure motion of {@code faction}, or {@code null}. */
    public CensureMotion censure(Faction faction) {
        return censures.get(faction);
    }

    public void setCensure(Faction faction, CensureMotion motion) {
        if (motion == null) {
            censures.remove(faction);
        } else {
            censures.put(faction, motion);
        }
        setDirty();
    }

    /**
     * Hands out the backing map, not a copy; edits made through it do not mark the data dirty by
     * themselves.
     */
    public Map<Integer, LawSystem.Law> laws() {
        return laws;
    }

    public LawSystem.Law law(int id) {
        return laws.get(id);
    }

    /** Allocates the next unused law id. */
    public int newLawId() {
        int id = nextLawId++;
        setDirty();
        return id;
    }

    public void addLaw(LawSystem.Law law) {
        laws.put(law.id(), law);
        setDirty();
    }

    /** Whether at least one law is in voting. */
    public boolean hasLawInVoting() {
        // Scans every stored law and stops at the first one whose isActive is true.
        return laws.values().stream().anyMatch(LawSystem.Law::isActive);
    }

    /** Whether {@code playerId} has already registered a vote on the {@code lawId}. */
    public boolean hasVoted(UUID playerId, int lawId) {
        Set<Integer> voted = playerVotes.get(playerId);
        // A player with no recorded set has voted on nothing, so this returns false.
        return voted != null && voted.contains(lawId);
    }

    /** Registers that {@code playerId} has voted on the {@code lawId}. */
    public void recordVote(UUID playerId, int lawId) {
        // Creates the player's set on their first vote; recording the same law twice leaves the
        // set unchanged.
        playerVotes.computeIfAbsent(playerId, key -> new HashSet<>()).add(lawId);
        setDirty();
    }

    // Serialization

    public static DiplomacyData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Starts from constructor defaults, so factions missing from the tag keep the starting
        // reputation and an empty government.
        DiplomacyData data = new DiplomacyData();

        // getCompound returns an empty compound for a missing key, so older or partial saves load
        // without null checks.
        CompoundTag statesTag = tag.getCompound("States");
        CompoundTag repTag = tag.getCompound("Reputation");
        CompoundTag leadersTag = tag.getCompound("Leaders");
        CompoundTag reputationTicksTag = tag.getCompound("ReputationTicks");

        // Reputation of each faction registered.
        for (Faction faction : Faction.all()) {
            String key = faction.id();
            if (repTag.contains(key)) {
                data.reputation.put(faction, repTag.getInt(key));
            }
            if (leadersTag.contains(key)) {
                data.leaders.put(faction, leadersTag.getString(key));
            }
            if (reputationTicksTag.contains(key)) {
                data.reputationTicks.put(faction, reputationTicksTag.getLong(key));
            }
        }
        // All saved relationships.
        for (String key : statesTag.getAllKeys()) {
            // Keys that do not parse as a faction pair are dropped.
            if (FactionPair.parse(key) != null) {
                data.states.put(key, DiplomaticState.byName(statesTag.getString(key)));
            }
        }
        // Legacy saves keep a single state under WEST or EAST; map it to the first two factions.
        if (data.states.isEmpty()) {
            List<Faction> original = Faction.all();
            if (original.size() >= 2) {
                for (String legacy : new String[]{"WEST", "EAST"}) {
                    if (statesTag.contains(legacy)) {
                        data.states.put(FactionPair.of(original.get(0), original.get(1)).key(),
                                DiplomaticState.byName(statesTag.getString(legacy)));
                        break;
                    }
                }
            }
        }
        // Pending leader requests.
        ListTag requestList = tag.getList("PendingRequests", Tag.TAG_COMPOUND);
        for (int i = 0; i < requestList.size(); i++) {
            CompoundTag entry = requestList.getCompound(i);
            FactionPair pair = FactionPair.parse(entry.getString("Pair"));
            RequestType type = RequestType.byName(entry.getString("Type"));
            Faction from = Faction.parse(entry.getString("From"));
            // A request is kept only when its pair, type and sender all parse and the sender is
            // one of the pair's two factions.
            if (pair != null && type != null && from != null && pair.has(from)) {
                data.pendingRequests.put(pair.key(), new PendingRequest(type, from,
                        entry.getString("Terms"), entry.getString("Front"), entry.getLong("SentAt")));
            }
        }
        // Multi-faction open treaties.
        ListTag treatyList = tag.getList("Treaties", Tag.TAG_COMPOUND);
        for (int i = 0; i < treatyList.size(); i++) {
            CompoundTag entry = treatyList.getCompound(i);
            RequestType type = RequestType.byName(entry.getString("Type"));
            Faction proposer = Faction.parse(entry.getString("Proposer"));
            List<Faction> participants = readFactions(entry.getString("Participants"));
            List<Faction> signed = readFactions(entry.getString("Signed"));
            // Skips entries with an unknown type or proposer, fewer than two participants left
            // after unknown ids are dropped, or a proposer not among the participants.
            if (type == null || proposer == null || participants.size() < 2 || !participants.contains(proposer)) {
                continue;
            }
            signed.retainAll(participants); // Drop signatures of factions that are not participants.
            Treaty treaty = new Treaty(type, proposer, participants, signed,
                    entry.getString("Terms"), entry.getString("Front"), entry.getLong("SentAt"));
            // The key is recomputed from the parsed participants, so two saved treaties over the
            // same factions collapse into the later one.
            data.treaties.put(treaty.key(), treaty);
        }
        // Public archive.
        ListTag archiveList = tag.getList("Archive", Tag.TAG_COMPOUND);
        for (int i = 0; i < archiveList.size(); i++) {
            data.archive.add(Archive.Entry.load(archiveList.getCompound(i)));
        }
        // Parties.
        data.nextLawId = Math.max(1, tag.getInt("NextLawId"));
        data.nextPartyId = Math.max(1, tag.getInt("NextPartyId"));
        ListTag partyList = tag.getList("Parties", Tag.TAG_COMPOUND);
        for (int i = 0; i < partyList.size(); i++) {
            Party party = Party.load(partyList.getCompound(i));
            // Entries that Party.load returns as null are skipped.
            if (party != null) {
                data.parties.put(party.id(), party);
            }
        }
        CompoundTag governmentsTag = tag.getCompound("Governments");
        CompoundTag electionsTag = tag.getCompound("Elections");
        CompoundTag censuresTag = tag.getCompound("Censures");
        // Keep reputation, leader, tick and government of factions no longer registered in "dormant".
        for (String key : repTag.getAllKeys()) {
            if (Faction.parse(key) == null) {
                CompoundTag kept = new CompoundTag();
                kept.putInt("Reputation", repTag.getInt(key));
                if (leadersTag.contains(key)) {
                    kept.putString("Leader", leadersTag.getString(key));
                }
                if (reputationTicksTag.contains(key)) {
                    kept.putLong("ReputationTick", reputationTicksTag.getLong(key));
                }
                if (governmentsTag.contains(key)) {
                    kept.put("Government", governmentsTag.getCompound(key));
                }
                data.dormant.put(key, kept);
            }
        }
        // Loaded governments replace the empty ones the constructor created.
        for (Faction faction : Faction.all()) {
            String key = faction.id();
            if (governmentsTag.contains(key)) {
                data.governments.put(faction, Government.load(governmentsTag.getCompound(key)));
            }
            if (electionsTag.contains(key)) {
                data.elections.put(faction, Election.load(electionsTag.getCompound(key)));
            }
            if (censuresTag.contains(key)) {
                data.censures.put(faction, CensureMotion.load(censuresTag.getCompound(key)));
            }
        }
        // Laws and player votes.
        ListTag lawList = tag.getList("Laws", Tag.TAG_COMPOUND);
        for (int i = 0; i < lawList.size(); i++) {
            LawSystem.Law law = LawSystem.Law.load(lawList.getCompound(i));
            if (law != null) {
                data.laws.put(law.id(), law);
            }
        }
        ListTag voteList = tag.getList("PlayerVotes", Tag.TAG_COMPOUND);
        for (int i = 0; i < voteList.size(); i++) {
            CompoundTag entry = voteList.getCompound(i);
            // Entries without a player UUID are skipped.
            if (entry.hasUUID("Player")) {
                UUID playerId = entry.getUUID("Player");
                Set<Integer> voted = new HashSet<>();
                for (int lawId : entry.getIntArray("Laws")) {
                    voted.add(lawId);
                }
                data.playerVotes.put(playerId, voted);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag statesTag = new CompoundTag();
        CompoundTag repTag = new CompoundTag();
        CompoundTag leadersTag = new CompoundTag();
        CompoundTag reputationTicksTag = new CompoundTag();
        // Writes reputation and tick for every registered faction, defaults included, so a tick of
        // 0 is saved explicitly.
        for (Faction faction : Faction.all()) {
            String key = faction.id();
            repTag.putInt(key, reputation(faction));
            String leader = leaders.get(faction);
            if (leader != null) {
                leadersTag.putString(key, leader);
            }
            reputationTicksTag.putLong(key, lastReputationTick(faction));
        }
        // Factions no longer registered are written back with their kept data.
        for (Map.Entry<String, CompoundTag> entry : dormant.entrySet()) {
            CompoundTag kept = entry.getValue();
            repTag.putInt(entry.getKey(), kept.getInt("Reputation"));
            if (kept.contains("Leader")) {
                leadersTag.putString(entry.getKey(), kept.getString("Leader"));
            }
            if (kept.contains("ReputationTick")) {
                reputationTicksTag.putLong(entry.getKey(), kept.getLong("ReputationTick"));
            }
        }
        for (Map.Entry<String, DiplomaticState> entry : states.entrySet()) {
            statesTag.putString(entry.getKey(), entry.getValue().name());
        }
        ListTag requestList = new ListTag();
        for (Map.Entry<String, PendingRequest> entry : pendingRequests.entrySet()) {
            PendingRequest request = entry.getValue();
            CompoundTag saved = new CompoundTag();
            // The pair is written as the map key itself, which load parses back with
            // FactionPair.parse.
            saved.putString("Pair", entry.getKey());
            saved.putString("Type", request.type().name());
            saved.putString("From", request.from().id());
            saved.putString("Terms", request.terms());
            saved.putString("Front", request.front());
            saved.putLong("SentAt", request.sentAt());
            requestList.add(saved);
        }
        tag.put("States", statesTag);
        tag.put("Reputation", repTag);
        tag.put("Leaders", leadersTag);
        tag.put("ReputationTicks", reputationTicksTag);
        tag.put("PendingRequests", requestList);

        ListTag treatyList = new ListTag();
        for (Treaty treaty : treaties.values()) {
            CompoundTag saved = new CompoundTag();
            saved.putString("Type", treaty.type().name());
            saved.putString("Proposer", treaty.proposer().id());
            saved.putString("Participants", writeFactions(treaty.participants()));
            saved.putString("Signed", writeFactions(treaty.signed()));
            saved.putString("Terms", treaty.terms());
            saved.putString("Front", treaty.front());
            saved.putLong("SentAt", treaty.sentAt());
            treatyList.add(saved);
        }
        tag.put("Treaties", treatyList);

        ListTag archiveList = new ListTag();
        for (Archive.Entry entry : archive) {
            archiveList.add(entry.save());
        }
        tag.put("Archive", archiveList);
        tag.putInt("NextLawId", nextLawId);
        tag.putInt("NextPartyId", nextPartyId);
        ListTag partyList = new ListTag();
        for (Party party : parties.values()) {
            partyList.add(party.save());
        }
        tag.put("Parties", partyList);
        CompoundTag governmentsTag = new CompoundTag();
        CompoundTag electionsTag = new CompoundTag();
        CompoundTag censuresTag = new CompoundTag();
        for (Faction faction : Faction.all()) {
            // government() creates missing governments, so every registered faction gets a
            // Governments entry.
            governmentsTag.put(faction.id(), government(faction).save());
            Election election = elections.get(faction);
            if (election != null) {
                electionsTag.put(faction.id(), election.save());
            }
            CensureMotion motion = censures.get(faction);
            if (motion != null) {
                censuresTag.put(faction.id(), motion.save());
            }
        }
        // Dormant governments are added after the registered ones, using the compound exactly as
        // it was loaded.
        for (Map.Entry<String, CompoundTag> entry : dormant.entrySet()) {
            if (entry.getValue().contains("Government")) {
                governmentsTag.put(entry.getKey(), entry.getValue().getCompound("Government"));
            }
        }
        tag.put("Governments", governmentsTag);
        tag.put("Elections", electionsTag);
        tag.put("Censures", censuresTag);

        ListTag lawList = new ListTag();
        for (LawSystem.Law law : laws.values()) {
            lawList.add(law.save());
        }
        tag.put("Laws", lawList);
        ListTag voteList = new ListTag();
        for (Map.Entry<UUID, Set<Integer>> entry : playerVotes.entrySet()) {
            CompoundTag voteTag = new CompoundTag();
            voteTag.putUUID("Player", entry.getKey());
            // Each player's vote set is flattened to an int array, in whatever order the HashSet
            // iterates.
            voteTag.putIntArray("Laws", entry.getValue().stream().mapToInt(Integer::intValue).toArray());
            voteList.add(voteTag);
        }
        tag.put("PlayerVotes", voteList);
        return tag;
    }
}
