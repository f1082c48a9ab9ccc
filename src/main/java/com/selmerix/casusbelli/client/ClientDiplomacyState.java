/*
 * Holds the client's copy of everything the server syncs about factions: diplomatic states,
 * offers, treaties, reputation, leaders, laws, parties and politics. Each accept overload stores
 * one payload type, and the static readers answer screen questions from that copy. The laws,
 * parties and politics accepts also record the arrival time, which the countdown methods use to
 * estimate the time left without further packets. All data lives in static fields shared by every
 * caller, and reset() restores the defaults, including once at class load.
 */
package com.selmerix.casusbelli.client;

import com.selmerix.casusbelli.DiplomaticState;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.FactionPair;
import com.selmerix.casusbelli.config.CasusBelliConfig;
import com.selmerix.casusbelli.network.payload.ArchiveSyncPayload;
import com.selmerix.casusbelli.network.payload.DiplomacySyncPayload;
import com.selmerix.casusbelli.network.payload.LawsSyncPayload;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;
import com.selmerix.casusbelli.network.payload.PoliticsSyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.scores.PlayerTeam;

/** Estado diplomático que el servidor envía. En cliente. */
public final class ClientDiplomacyState {

    /**
     * Keyed by the FactionPair key string. Each diplomacy sync replaces the whole map, and a
     * missing pair reads as PAZ through state().
     */
    private static final Map<String, DiplomaticState> STATES = new HashMap<>();
    /**
     * Keeps the order in which the factions were received. When the set is empty, empires() falls
     * back to Faction.all().
     */
    private static final Set<Faction> ENABLED = new LinkedHashSet<>();
    /**
     * A diplomacy sync merges entries into this map rather than replacing it, so a faction left
     * out of a later payload keeps its earlier value until reset().
     */
    private static final Map<Faction, Integer> REPUTATION = new LinkedHashMap<>();
    private static final Map<Faction, String> LEADERS = new LinkedHashMap<>();
    private static final Map<Faction, Integer> VOTES_NEEDED = new LinkedHashMap<>();
    /**
     * Uses the same pair key as STATES, with at most one offer per pair.
     */
    private static final Map<String, DiplomacySyncPayload.Offer> OFFERS = new HashMap<>();
    /**
     * The list fields are replaced by List.copyOf copies, so readers always get unmodifiable
     * lists.
     */
    private static List<ArchiveSyncPayload.Entry> archive = List.of();
    /**
     * Overwritten only by a politics sync, with a floor of 1.
     */
    private static int daysPerYear = 20;
    private static int maxEmpires = 4;
    private static List<LawsSyncPayload.Entry> laws = List.of();
    private static List<PartiesSyncPayload.Entry> parties = List.of();
    /**
     * Client clock in milliseconds at the last parties sync. A value of 0 means no sync has
     * arrived, and the countdowns then return 0.
     */
    private static long partiesReceivedAt;
    private static PoliticsSyncPayload politics = PoliticsSyncPayload.empty();
    private static long politicsReceivedAt;
    private static long lawsReceivedAt;
    private static List<DiplomacySyncPayload.TreatyView> treaties = List.of();

    static {
        // Runs reset() once at class load, so the reputation defaults exist before the first sync.
        reset();
    }

    private ClientDiplomacyState() {
    }

    /**
     * Restores defaults and clears remote factions before refilling reputation; Faction.all() is
     * read after clearRemote(), so only the factions left after clearing get a zero entry.
     */
    public static void reset() {
        STATES.clear();
        REPUTATION.clear();
        LEADERS.clear();
        VOTES_NEEDED.clear();
        archive = List.of();
        laws = List.of();
        lawsReceivedAt = 0L;
        parties = List.of();
        partiesReceivedAt = 0L;
        politics = PoliticsSyncPayload.empty();
        politicsReceivedAt = 0L;
        ENABLED.clear();
        OFFERS.clear();
        maxEmpires = 4;
        daysPerYear = 20;
        treaties = List.of();
        Faction.clearRemote();
        for (Faction faction : Faction.all()) {
            REPUTATION.put(faction, 0);
        }
    }

    // ---------------------------------------------------------------- tratados

    /** Tratado que involucra a una facción, o {@code null} si no tiene ninguno. */
    public static DiplomacySyncPayload.TreatyView treatyFor(Faction faction) {
        if (faction == null) {
            return null;
        }
        // Scans the treaties in the order they were received and returns the first match, so a
        // faction in several treaties only ever yields its earliest listed one.
        for (DiplomacySyncPayload.TreatyView treaty : treaties) {
            if (treaty.participants().contains(faction.id())) {
                return treaty;
            }
        }
        return null;
    }

    /** Convierte identificadores a facciones, descartando los que no existen y los repetidos. */
    public static List<Faction> resolve(List<String> ids) {
        // Keeps the position of each faction's first occurrence. For example, ids [x, y, x]
        // resolve to [X, Y].
        List<Faction> out = new ArrayList<>();
        for (String id : ids) {
            Faction faction = Faction.parse(id);
            if (faction != null && !out.contains(faction)) {
                out.add(faction);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- recepción

    public static void accept(DiplomacySyncPayload payload) {
        // A value of 0 or less becomes 1, so empiresFull() compares against at least one slot.
        maxEmpires = Math.max(1, payload.maxEmpires());
        treaties = List.copyOf(payload.treaties());
        ENABLED.clear();
        ENABLED.addAll(payload.enabled());
        STATES.clear();
        STATES.putAll(payload.states());
        // Merged rather than cleared, unlike STATES, LEADERS and OFFERS.
        REPUTATION.putAll(payload.reputation());
        VOTES_NEEDED.putAll(payload.votesNeeded());
        LEADERS.clear();
        LEADERS.putAll(payload.leaders());
        OFFERS.clear();
        OFFERS.putAll(payload.offers());
    }

    public static void acceptArchive(ArchiveSyncPayload payload) {
        archive = List.copyOf(payload.entries());
    }

    public static List<ArchiveSyncPayload.Entry> archive() {
        return archive;
    }

    /** A qué año pertenece un día, con la relación de días por año que manda el servidor. */
    public static long yearOfDay(long day) {
        // Integer division. For example, with 20 days per year, day 45 falls in year 2 and days 0
        // to 19 in year 0. The max guards against division by zero.
        return day / Math.max(1, daysPerYear);
    }

    public static void accept(LawsSyncPayload payload) {
        laws = List.copyOf(payload.laws());
        // Util.getMillis() is the game's millisecond clock. Only differences from this anchor are
        // used.
        lawsReceivedAt = Util.getMillis();
    }

    /** Segundos que le quedan a una ley, contando desde que llegó la sincronización. */
    public static int secondsLeft(LawsSyncPayload.Entry law) {
        // Returns 0 for an inactive law, for a law already at zero, or before any laws sync.
        if (!law.active() || law.secondsLeft() <= 0 || lawsReceivedAt == 0L) {
            return 0;
        }
        // Elapsed time is truncated to whole seconds. For example, a law sent with 90 s left and
        // received 30.5 s ago gives elapsed 30 and a result of 60.
        long elapsed = (Util.getMillis() - lawsReceivedAt) / 1000L;
        long remaining = law.secondsLeft() - elapsed;
        // Clamped at 0 once the estimate passes the deadline, until the next sync replaces the
        // list.
        return remaining <= 0 ? 0 : (int) remaining;
    }

    // ---------------------------------------------------------------- lectura

    public static List<Faction> empires() {
        // Returns a fresh copy when factions are enabled, so othersOf can remove from it without
        // touching ENABLED.
        return ENABLED.isEmpty() ? Faction.all() : new ArrayList<>(ENABLED);
    }

    public static int maxEmpires() {
        return maxEmpires;
    }

    public static boolean empiresFull() {
        // For example, 4 empires with maxEmpires 4 counts as full.
        return empires().size() >= maxEmpires;
    }

    public static List<Faction> othersOf(Faction faction) {
        List<Faction> out = new ArrayList<>(empires());
        out.remove(faction);
        return out;
    }

    public static DiplomaticState state(Faction a, Faction b) {
        // A missing faction, or a faction paired with itself, counts as peace.
        if (a == null || b == null || a == b) {
            return DiplomaticState.PAZ;
        }
        return STATES.getOrDefault(FactionPair.of(a, b).key(), DiplomaticState.PAZ);
    }

    /** Estado más severo que {@code faction} mantiene con cualquiera. */
    public static DiplomaticState worstState(Faction faction) {
        DiplomaticState worst = DiplomaticState.PAZ;
        for (Faction other : othersOf(faction)) {
            DiplomaticState state = state(faction, other);
            // Depends on the declaration order of DiplomaticState: a later constant counts as more
            // severe. With no other empires, the result stays PAZ.
            if (state.ordinal() > worst.ordinal()) {
                worst = state;
            }
        }
        return worst;
    }

    /** Aliados actuales de una facción. */
    public static List<Faction> alliesOf(Faction faction) {
        List<Faction> allies = new ArrayList<>();
        if (faction == null) {
            return allies;
        }
        for (Faction other : othersOf(faction)) {
            if (state(faction, other).isAllied()) {
                allies.add(other);
            }
        }
        return allies;
    }

    /** Si la configuración y las alianzas actuales permiten aliar a dos facciones. */
    public static boolean canAlly(Faction a, Faction b) {
        if (a == null || b == null || a == b || !CasusBelliConfig.alliancesEnabled()) {
            return false;
        }
        // Counts empires(), so when no factions are enabled the check uses every faction.
        if (empires().size() < CasusBelliConfig.allianceMinEmpires()) {
            return false;
        }
        int max = CasusBelliConfig.maxAlliances();
        // Both sides must be under the limit. For example, with max 2, if a already has 2 allies
        // the result is false whatever b has.
        return alliesOf(a).size() < max && alliesOf(b).size() < max;
    }

    /** ¿Hay conflicto abierto con alguien? */
    public static boolean atWarWithAnyone(Faction faction) {
        if (faction == null) {
            return false;
        }
        for (Faction other : othersOf(faction)) {
            if (state(faction, other).isAtWar()) {
                return true;
            }
        }
        return false;
    }

    public static int reputation(Faction faction) {
        return REPUTATION.getOrDefault(faction, 0);
    }

    public static int votesNeeded(Faction faction) {
        // Defaults to 1 when the server sent no count for the faction.
        return VOTES_NEEDED.getOrDefault(faction, 1);
    }

    /** Nombre del líder, o {@code null} si no hay. */
    public static String leader(Faction faction) {
        return LEADERS.get(faction);
    }

    public static DiplomacySyncPayload.Offer offer(Faction a, Faction b) {
        if (a == null || b == null || a == b) {
            return null;
        }
        return OFFERS.get(FactionPair.of(a, b).key());
    }

    /** Cuántas propuestas esperan respuesta a una facción. */
    public static int offersAwaiting(Faction faction) {
        int waiting = 0;
        for (Faction other : othersOf(faction)) {
            DiplomacySyncPayload.Offer offer = offer(faction, other);
            // Counts only offers made by the other side. An offer this faction sent itself is not
            // awaiting its answer.
            if (offer != null && offer.from() != faction) {
                waiting++;
            }
        }
        return waiting;
    }

    // ---------------------------------------------------------------- leyes

    public static List<LawsSyncPayload.Entry> laws() {
        return laws;
    }

    // ---------------------------------------------------------------- partidos

    public static void accept(PartiesSyncPayload payload) {
        parties = List.copyOf(payload.parties());
        partiesReceivedAt = Util.getMillis();
    }

    public static List<PartiesSyncPayload.Entry> parties() {
        return parties;
    }

    /** Partidos del reino del jugador local, en el orden recibido. */
    public static List<PartiesSyncPayload.Entry> localParties() {
        Faction faction = localFaction();
        if (faction == null) {
            return List.of();
        }
        List<PartiesSyncPayload.Entry> out = new ArrayList<>();
        for (PartiesSyncPayload.Entry party : parties) {
            // Matches on the faction id string that the party carries.
            if (faction.id().equals(party.faction())) {
                out.add(party);
            }
        }
        return out;
    }

    /** Partido en el que milita el jugador local, o {@code null} si no milita en ninguno. */
    public static PartiesSyncPayload.Entry myParty() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        String name = player.getScoreboardName();
        for (PartiesSyncPayload.Entry party : parties) {
            // Matches on the scoreboard name and returns the first party listing it.
            if (party.memberNames().contains(name)) {
                return party;
            }
        }
        return null;
    }

    public static void accept(PoliticsSyncPayload payload) {
        // Shared with yearOfDay, with the same floor of 1 as the other server-sent limits.
        daysPerYear = Math.max(1, payload.daysPerYear());
        politics = payload;
        politicsReceivedAt = Util.getMillis();
    }

    public static PoliticsSyncPayload politics() {
        return politics;
    }

    /** Segundos que le quedan a la elección, contando desde que llegó la sincronización. */
    public static int electionSecondsLeft() {
        // Same estimate as the law countdown, anchored to the last politics sync.
        if (!politics.electionRunning() || politicsReceivedAt == 0L) {
            return 0;
        }
        long elapsed = (Util.getMillis() - politicsReceivedAt) / 1000L;
        long remaining = politics.electionSecondsLeft() - elapsed;
        return remaining <= 0 ? 0 : (int) remaining;
    }

    public static int censureSecondsLeft() {
        // Shares the politics anchor with the election countdown, so one politics sync restarts
        // both estimates.
        if (!politics.censureRunning() || politicsReceivedAt == 0L) {
            return 0;
        }
        long elapsed = (Util.getMillis() - politicsReceivedAt) / 1000L;
        long remaining = politics.censureSecondsLeft() - elapsed;
        return remaining <= 0 ? 0 : (int) remaining;
    }

    public static PartiesSyncPayload.Entry partyById(int id) {
        for (PartiesSyncPayload.Entry party : parties) {
            if (party.id() == id) {
                return party;
            }
        }
        return null;
    }

    /** Segundos que le quedan a un partido en fundación, contando desde su llegada. */
    public static int foundingSecondsLeft(PartiesSyncPayload.Entry party) {
        // Only parties still forming count down. Established parties return 0.
        if (!party.forming() || party.secondsLeft() <= 0 || partiesReceivedAt == 0L) {
            return 0;
        }
        long elapsed = (Util.getMillis() - partiesReceivedAt) / 1000L;
        long remaining = party.secondsLeft() - elapsed;
        return remaining <= 0 ? 0 : (int) remaining;
    }

    /** Facción del jugador local, o {@code null}. */
    public static Faction localFaction() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Returns null when there is no player, no scoreboard, no team, or a team name that
        // Faction.parse does not recognise.
        if (player == null || player.getScoreboard() == null) {
            return null;
        }
        PlayerTeam team = player.getScoreboard().getPlayersTeam(player.getScoreboardName());
        return team == null ? null : Faction.parse(team.getName());
    }

    public static boolean localIsLeader() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        // True if the player leads any faction in LEADERS, not only their own.
        return LEADERS.containsValue(player.getScoreboardName());
    }

    /** Si el jugador local tiene el nivel de permiso de administrador configurado. */
    public static boolean mayManageEmpires() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Compares against the admin permission level from the config, evaluated on each call.
        return player != null && player.hasPermissions(CasusBelliConfig.adminPermissionLevel());
    }

    /** Editar una facción concreta: el admin, o su líder. */
    public static boolean mayEditEmpire(Faction faction) {
        if (mayManageEmpires()) {
            return true;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // A faction with no leader gives null, and equals(null) returns false.
        return player != null && faction != null && player.getScoreboardName().equals(leader(faction));
    }
}
