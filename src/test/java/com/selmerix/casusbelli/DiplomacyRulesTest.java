/*
 * Tests the diplomacy rules against a real test server that TestGame starts in a temporary
 * directory, with the empire list written into the server config before each start. Most tests set
 * pair states directly with setState, then check which actions canPerformAction allows, how
 * treaties and offers resolve, which chat lines a player received and how reputation moved. Others
 * build DiplomacyData from hand-made NBT to test expiry and the legacy States layout. Others
 * restart the game with a different config to check empire lists, max_empires and saved data
 * across starts.
 */
package com.selmerix.casusbelli;

import static com.selmerix.casusbelli.DiplomaticState.ALIANCA;
import static com.selmerix.casusbelli.DiplomaticState.GUERRA;
import static com.selmerix.casusbelli.DiplomaticState.GUERRA_IMINENTE;
import static com.selmerix.casusbelli.DiplomaticState.PAZ;
import static com.selmerix.casusbelli.DiplomaticState.TENSO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The diplomacy rules the jobs rest on: the action ladder, bloc peace, expiry, ids, empire names, saves. */
class DiplomacyRulesTest {
    /**
     * Each entry follows the config's id|display name|colour|prefix form. With (default), the
     * tests expect the display names Western Roman Empire and Byzantine Empire, and WRE and BZE as
     * aliases.
     */
    private static final String WEST = "\"west|(default)|red|[WRE] \"";
    private static final String EAST = "\"east|(default)|dark_purple|[BZE] \"";
    private static final String GAUL = "\"gaul|Gallic Empire|dark_green|[GAL] \"";
    private static final String PALMYRA = "\"palmyra|Palmyrene Empire|gold|[PAL] \"";
    /**
     * The order of the words in allowed's output, so each expected string has to list its actions
     * in this order.
     */
    private static final String[] ACTIONS = {"preparewar", "declarewar", "peacetreaty", "ceasefire",
            "condemn", "alliance", "breakalliance", "announce", "tradeagreement"};

    @TempDir
    Path dir;

    /** Writes the server config with this empire list (and any further [empires] lines). */
    private void config(String extra, String... empires) throws Exception {
        // extra goes straight after the list line with no header of its own, so any keys it adds,
        // such as max_empires, fall in the [empires] section.
        TestGame.config(dir, "[empires]\nlist = [" + String.join(", ", empires) + "]\n" + extra);
    }

    private static Faction f(String id) {
        // An id that does not resolve fails the test here, so no later assert runs on a null
        // faction.
        Faction faction = Faction.parse(id);
        assertNotNull(faction, id);
        return faction;
    }

    /** The actions canPerformAction allows from a to b, in ACTIONS order. */
    private static String allowed(MinecraftServer server, Faction a, Faction b) {
        // Actions that are not allowed are skipped, so an empty string means nothing is allowed
        // between the two empires.
        List<String> out = new ArrayList<>();
        for (String action : ACTIONS) {
            if (DiplomacyManager.canPerformAction(server, action, a, b)) out.add(action);
        }
        return String.join(" ", out);
    }

    @Test
    void actionLadderFollowsThePairStateAndRefusesSkippedSteps() throws Exception {
        config("", WEST, EAST, GAUL, PALMYRA);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            MinecraftServer s = g.server();
            DiplomacyData d = g.data();
            Faction w = f("west"), e = f("east"), ga = f("gaul"), p = f("palmyra");

            assertEquals("condemn alliance announce tradeagreement", allowed(s, w, e));
            // Out-of-order steps are refused and change nothing.
            DiplomacyManager.prepareWar(s, w, e);
            DiplomacyManager.declareWar(s, w, e);
            assertEquals(PAZ, d.state(w, e));
            d.setState(w, e, TENSO);
            // At TENSO, preparewar becomes possible and alliance is no longer offered.
            assertEquals("preparewar condemn announce tradeagreement", allowed(s, w, e));
            // declareWar from TENSO still skips GUERRA_IMINENTE and is refused.
            DiplomacyManager.declareWar(s, w, e);
            assertEquals(TENSO, d.state(w, e));
            d.setState(w, e, GUERRA_IMINENTE);
            // At GUERRA_IMINENTE, declarewar and peacetreaty open, and preparewar is gone.
            assertEquals("declarewar peacetreaty condemn announce tradeagreement", allowed(s, w, e));
            d.setState(w, e, GUERRA);
            // Asked from east's side this time, so the expected ladder is the same whichever
            // empire acts.
            assertEquals("peacetreaty ceasefire condemn announce tradeagreement", allowed(s, e, w));
            // Action names match regardless of case. An unknown name gets false back rather than
            // an exception.
            assertTrue(DiplomacyManager.canPerformAction(s, "CeaseFire", w, e));
            assertFalse(DiplomacyManager.canPerformAction(s, "surrender", w, e));

            // Already at war: the ladder may be skipped against anyone but an ally.
            assertEquals("declarewar condemn alliance announce tradeagreement", allowed(s, w, ga));
            // Once gaul is west's ally, only breakalliance and the two neutral actions remain
            // between them.
            d.setState(w, ga, ALIANCA);
            assertEquals("breakalliance announce tradeagreement", allowed(s, ga, w));
            // Declaring war on an ally is refused outright and leaves ALIANCA.
            DiplomacyManager.declareWar(s, w, ga);
            assertEquals(ALIANCA, d.state(w, ga));
            // max_per_empire = 1: an empire with an ally cannot take a second one.
            assertEquals("declarewar condemn announce tradeagreement", allowed(s, w, p));
        }
    }

    @Test
    void blocCeasefireIsOneTreatyThatClosesEveryOpenFrontOnceAllSign() throws Exception {
        config("", WEST, EAST, GAUL, PALMYRA);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            MinecraftServer s = g.server();
            DiplomacyData d = g.data();
            Faction w = f("west"), e = f("east"), ga = f("gaul"), p = f("palmyra");
            // Two blocs, west with gaul and east with palmyra. Three cross-bloc pairs are at
            // GUERRA, and west–palmyra only at GUERRA_IMINENTE.
            d.setState(w, ga, ALIANCA);
            d.setState(e, p, ALIANCA);
            d.setState(w, e, GUERRA);
            d.setState(ga, e, GUERRA);
            d.setState(ga, p, GUERRA);
            d.setState(w, p, GUERRA_IMINENTE);

            // A ceasefire between blocs leaves no pairwise request. It becomes one treaty that can
            // be found from any participant, and the proposer already counts as signed.
            DiplomacyManager.request(s, w, e, RequestType.CEASEFIRE, "");
            assertNull(d.request(w, e));
            DiplomacyData.Treaty treaty = d.treatyFor(e);
            assertEquals(Set.of(w, e, ga, p), Set.copyOf(treaty.participants()));
            assertEquals(List.of(w), treaty.signed());
            // A ceasefire front leaves the imminent war out.
            assertEquals(Set.of(FactionPair.of(w, e), FactionPair.of(ga, e), FactionPair.of(ga, p)),
                    Set.copyOf(treaty.pairs()));

            // Nothing changes until the fourth and last signer. After the third signature,
            // west–east is still GUERRA.
            DiplomacyManager.signTreaty(s, e);
            DiplomacyManager.signTreaty(s, ga);
            assertEquals(GUERRA, d.state(w, e));
            DiplomacyManager.signTreaty(s, p);
            // Each war pair of the front drops one rung to TENSO, the imminent pair is left as it
            // was, and the finished treaty is removed.
            assertEquals(List.of(TENSO, TENSO, TENSO, GUERRA_IMINENTE),
                    List.of(d.state(w, e), d.state(ga, e), d.state(ga, p), d.state(w, p)));
            assertTrue(d.treaties().isEmpty());
            assertTrue(g.lines("alice").contains("A ceasefire holds between the blocs of Western Roman Empire, "
                    + "Gallic Empire and Byzantine Empire, Palmyrene Empire."), g.all());
            // Every signer but the proposer is paid the de-escalation bonus.
            assertEquals(List.of(100, 115, 115, 115),
                    List.of(d.reputation(w), d.reputation(e), d.reputation(ga), d.reputation(p)));

            // A peace front includes the imminent war; one refusal takes it off the table for all.
            d.setState(w, e, GUERRA);
            // The front now has west–east at war and west–palmyra at GUERRA_IMINENTE. gaul's two
            // pairs are at TENSO after the ceasefire, so they are not part of it.
            DiplomacyManager.request(s, e, w, RequestType.PEACE_TREATY, "");
            assertEquals(List.of(FactionPair.of(e, w), FactionPair.of(p, w)), d.treatyFor(w).pairs());
            // palmyra's refusal drops the whole treaty, and neither state on the front moves.
            DiplomacyManager.rejectTreaty(s, p, false);
            assertTrue(d.treaties().isEmpty());
            assertEquals(List.of(GUERRA, GUERRA_IMINENTE), List.of(d.state(w, e), d.state(w, p)));
            assertTrue(g.lines("alice").contains(
                    "Palmyrene Empire refused the treaty (Peace Treaty). It is off the table."), g.all());
        }
    }

    @Test
    void acceptedPeaceClosesTheFrontStoredWithTheOfferAndAMootOneChangesNothing() throws Exception {
        config("", WEST, EAST, GAUL);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            MinecraftServer s = g.server();
            DiplomacyData d = g.data();
            Faction w = f("west"), e = f("east"), ga = f("gaul");
            d.setState(w, e, GUERRA);
            DiplomacyManager.request(s, w, e, RequestType.PEACE_TREATY, "");
            // The front stored with the offer is the single pair west–east, in the pair key form.
            assertEquals("east|west", d.request(w, e).front());

            // The blocs change while the offer waits; acceptance closes only the stored front.
            d.setState(w, ga, ALIANCA);
            d.setState(ga, e, GUERRA);
            DiplomacyManager.acceptRequest(s, e, w);
            assertEquals(PAZ, d.state(w, e));
            assertEquals(GUERRA, d.state(ga, e));
            assertTrue(g.lines("alice").contains(
                    "Western Roman Empire and Byzantine Empire have signed a peace treaty."), g.all());
            // Only the accepting side, east, gains 15. The proposer west stays at 100.
            assertEquals(List.of(100, 115), List.of(d.reputation(w), d.reputation(e)));

            DiplomacyManager.request(s, ga, e, RequestType.CEASEFIRE, "");
            assertNotNull(d.request(ga, e));
            // The war ends before the ceasefire is accepted.
            d.setState(ga, e, TENSO);
            // Acceptance then clears the request, reports it moot, leaves TENSO as it is and pays
            // nothing, so east stays at 115.
            DiplomacyManager.acceptRequest(s, e, ga);
            assertNull(d.request(ga, e));
            assertEquals(TENSO, d.state(ga, e));
            assertTrue(g.lines("alice").contains("The treaty is moot: the fighting has already ended."), g.all());
            assertEquals(115, d.reputation(e));
        }
    }

    @Test
    void requestsAndTreatiesExpireOnlyPastTheGivenAge() throws Exception {
        config("", WEST, EAST);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            Faction w = f("west"), e = f("east");
            long now = System.currentTimeMillis();
            // One saved ceasefire sent 60 000 ms ago: older than a 30 000 ms limit and younger
            // than 120 000 ms.
            CompoundTag saved = new CompoundTag();
            saved.putString("Pair", "west|east");
            saved.putString("Type", "CEASEFIRE");
            saved.putString("From", "west");
            saved.putString("Front", "east|west");
            saved.putLong("SentAt", now - 60_000);
            ListTag requests = new ListTag();
            requests.add(saved);
            CompoundTag tag = new CompoundTag();
            tag.put("PendingRequests", requests);
            // A DiplomacyData read from this NBT alone, separate from the running server's data.
            DiplomacyData d = DiplomacyData.load(tag, HolderLookup.Provider.EMPTY);

            assertTrue(d.expireRequests(120_000).isEmpty());
            // The empires are queried in the other order from the saved Pair, and the request is
            // still found.
            assertTrue(d.hasPendingRequest(e, w));
            // With the 30 000 ms limit the request is removed. The Expired entry carries the pair
            // and the original request, which was sent by west.
            List<DiplomacyData.Expired> expired = d.expireRequests(30_000);
            assertEquals(1, expired.size());
            assertEquals(FactionPair.of(w, e), expired.get(0).pair());
            assertEquals(w, expired.get(0).request().from());
            assertFalse(d.hasPendingRequest(w, e));

            // A treaty of the same 60-second age follows the same rule under expireTreaties.
            d.putTreaty(new DiplomacyData.Treaty(RequestType.PEACE_TREATY, w, List.of(w, e), List.of(w),
                    "", "east|west", now - 60_000));
            assertTrue(d.expireTreaties(120_000).isEmpty());
            assertEquals(1, d.expireTreaties(30_000).size());
            assertTrue(d.treaties().isEmpty());

            // The server lapses a stale treaty at request_expiry_seconds and keeps a fresh offer.
            DiplomacyData live = g.data();
            // 301 000 ms old, one second past the default request_expiry_seconds of 300 that
            // job01Start finds in the config file.
            live.putTreaty(new DiplomacyData.Treaty(RequestType.PEACE_TREATY, w, List.of(w, e), List.of(w),
                    "", "east|west", now - 301_000));
            // A trade offer put just now has to survive the same check.
            live.putRequest(e, w, RequestType.TRADE, "grain");
            DiplomacyManager.checkRequestExpirations(g.server());
            assertTrue(live.treaties().isEmpty());
            assertTrue(live.hasPendingRequest(w, e));
            assertTrue(g.lines("alice").contains(
                    "The treaty (Peace Treaty) has lapsed: Byzantine Empire did not sign in time."), g.all());
        }
    }

    @Test
    void pairsAndIdListsRoundTripThroughTheirStrings() throws Exception {
        config("", WEST, EAST, GAUL);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            Faction w = f("west"), e = f("east"), ga = f("gaul");
            FactionPair we = FactionPair.of(w, e);
            assertEquals(we, FactionPair.of(e, w));
            // key() comes out the same for either argument order, and parse accepts the prefix
            // aliases in any case.
            assertEquals("east|west", we.key());
            assertEquals(we, FactionPair.parse("WRE|bze"));
            // Refused: the same empire twice, an empty side, no separator, and an id that is not
            // configured.
            for (String bad : List.of("west|west", "|west", "west|", "west", "west|rome")) {
                assertNull(FactionPair.parse(bad), bad);
            }
            // Three empires give three unordered pairs: 3 × 2 / 2.
            assertEquals(3, FactionPair.all().size());

            List<FactionPair> front = List.of(FactionPair.of(ga, w), we);
            assertEquals(front, DiplomacyData.parsePairs(DiplomacyData.writePairs(front)));
            // Here parsePairs trims spaces and skips the blank entry, the unknown rome and the
            // repeated west|gaul, so five entries give the two pairs in the order they first
            // appear.
            assertEquals(front, DiplomacyData.parsePairs("gaul|west; rome|west;west|east;;west|gaul"));

            assertEquals("gaul,west", DiplomacyManager.idList(List.of(ga, w)));
            assertEquals(List.of(ga, w), DiplomacyManager.parseIdList(DiplomacyManager.idList(List.of(ga, w))));
            // parseIdList likewise trims, reads the alias wre, skips rome, and drops GAUL because
            // gaul came earlier, whatever the case.
            assertEquals(List.of(ga, w), DiplomacyManager.parseIdList("gaul, wre,rome,GAUL"));
            assertEquals("", DiplomacyManager.idList(List.of()));
            assertTrue(DiplomacyManager.parseIdList("").isEmpty());
        }
    }

    @Test
    void empireNamesResolveByIdAliasOrOneDisplayNameWithinMaxEmpires() throws Exception {
        // Five entries under max_empires = 4, so palmyra is cut off. west borrows Gaul's display
        // name, and rome's display name equals sparta's id, which sets up the ambiguity checks
        // below.
        config("max_empires = 4\n", "\"west|Gallic Empire|red|[W] \"", GAUL, "\"rome|Sparta|gold|[R] \"",
                "\"sparta|Lakedaimon|blue|[S] \"", PALMYRA);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            Faction w = f("west");
            assertEquals(List.of("west", "gaul", "rome", "sparta"), Faction.all().stream().map(Faction::id).toList());
            assertNull(Faction.parse("palmyra"));
            // parse accepts ids, prefix aliases and the default display name. It refuses bze
            // because east is not configured in this run.
            assertEquals(w, Faction.parse(" WRE "));
            assertEquals(w, Faction.parse("western roman empire"));
            assertNull(Faction.parse("bze"));
            assertNull(Faction.parse("Lakedaimon"), "parse does not read display names");

            // parseUserInput also reads display names, but returns null when two empires share
            // one.
            assertNull(Faction.parseUserInput("gallic empire"), "two empires are called that");
            assertEquals(f("sparta"), Faction.parseUserInput("Sparta"), "an id beats a display name");
            assertEquals(f("sparta"), Faction.parseUserInput(" LAKEDAIMON"));
            assertNull(Faction.parseUserInput("Palmyrene Empire"));
        }
    }

    @Test
    void aRepeatedEmpireIdKeepsItsFirstDefinition() throws Exception {
        config("", WEST, EAST, GAUL, "\"gaul|Usurpers|gold|[USR] \"");
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            // Four entries, but gaul appears twice, so there are three empires.
            assertEquals(3, Faction.all().size());
            Faction gaul = f("gaul");
            assertEquals("Gallic Empire", gaul.displayName().getString());
            assertEquals("[GAL] ", gaul.prefix());
        }
    }

    @Test
    void aChangedMaxEmpiresAppliesOnTheNextStart() throws Exception {
        config("max_empires = 4\n", WEST, EAST, GAUL);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            assertEquals(3, Faction.all().size());
        }
        // The same list with max_empires = 2 keeps the first two entries in list order.
        config("max_empires = 2\n", WEST, EAST, GAUL);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            assertEquals(List.of("west", "east"), Faction.all().stream().map(Faction::id).toList());
        }
    }

    @Test
    void savesKeepDormantEmpiresAndReadTheLegacyState() throws Exception {
        config("", WEST, EAST, GAUL);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            // gaul's reputation and leader are saved while gaul is still configured.
            g.data().setReputation(f("gaul"), 42);
            g.data().setLeader(f("gaul"), "carl");
        }
        // Restarted without gaul: the id no longer parses, yet the values saved for it are
        // expected to survive this start.
        config("", WEST, EAST);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            assertNull(Faction.parse("gaul"));
            g.data().setReputation(f("west"), 55); // dirty, so the save is written again without gaul listed

            // A legacy States tag keyed by the bare WEST is read as the west–east state.
            CompoundTag states = new CompoundTag();
            states.putString("WEST", "GUERRA");
            CompoundTag legacy = new CompoundTag();
            legacy.put("States", states);
            assertEquals(GUERRA, DiplomacyData.load(legacy, HolderLookup.Provider.EMPTY).state(f("west"), f("east")));
            // Once a pair key entry is also present, it wins over the legacy one.
            states.putString("east|west", "TENSO");
            assertEquals(TENSO, DiplomacyData.load(legacy, HolderLookup.Provider.EMPTY).state(f("east"), f("west")));
        }
        config("", WEST, EAST, GAUL);
        try (TestGame g = TestGame.start(dir, "alice:4")) {
            // west's 55 from the second run and gaul's 42 from the first both come back, so the
            // second save kept gaul's entry.
            assertEquals(List.of(55, 42), List.of(g.data().reputation(f("west")), g.data().reputation(f("gaul"))));
            assertEquals("carl", g.data().leader(f("gaul")));
        }
    }
}
