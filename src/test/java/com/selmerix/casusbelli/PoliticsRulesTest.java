/*
 * Pins the politics rules, partly by driving a hand-ticked TestGame server and partly by calling
 * rule methods directly. Most tests write a config, start a server with named players, and set
 * state through commands or DiplomacyData. They then tick, or close a vote, and check both the
 * stored state and the chat lines each player received. Party, Election and CensureMotion objects
 * are built here with random member UUIDs and put straight into the data, so outcomes can be set
 * vote by vote. Seat allocation, tag normalising, autocracy limits and boss bar modes are also
 * called as static rules.
 */
package com.selmerix.casusbelli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmerix.casusbelli.config.BossBarMode;
import com.selmerix.casusbelli.politics.CensureMotion;
import com.selmerix.casusbelli.politics.CensureSystem;
import com.selmerix.casusbelli.politics.Election;
import com.selmerix.casusbelli.politics.ElectionSystem;
import com.selmerix.casusbelli.politics.Government;
import com.selmerix.casusbelli.politics.Party;
import com.selmerix.casusbelli.politics.PartySystem;
import com.selmerix.casusbelli.politics.TermSystem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: vote thresholds, law endings, seats, winners, censure, tags, empires, terms. */
class PoliticsRulesTest {

    /**
     * The config must be written before the server starts, because the server reads it then. An
     * empty string leaves every value at its default.
     */
    private static TestGame start(Path dir, String toml, String... players) throws Exception {
        TestGame.config(dir, toml);
        return TestGame.start(dir, players);
    }

    private static void join(TestGame g, Faction faction, String... names) {
        for (String name : names) DiplomacyManager.joinTeam(g.game.player(name), faction);
    }

    /**
     * Counts every received line containing the text anywhere, so a test can check that a message
     * came exactly once rather than at least once.
     */
    private static long count(TestGame g, String who, String text) {
        return g.lines(who).stream().filter(l -> l.contains(text)).count();
    }

    /**
     * Builds, activates and registers a party directly, bypassing the commands. Members get random
     * UUIDs, so none of them is an online player, and ids come from newPartyId in call order.
     */
    private static Party party(DiplomacyData data, Faction faction, String name, String... members) {
        Party party = new Party(data.newPartyId(), faction, name, null, ChatFormatting.BLUE, 0);
        for (String member : members) party.addMember(UUID.randomUUID(), member);
        party.activate();
        data.addParty(party);
        return party;
    }

    /**
     * Each argument is one vote from a fresh random UUID, so repeating an id adds votes to that
     * party. The closing time is 600,000 ms (ten minutes) from now.
     */
    private static Election ballot(int... partyIdsPerVote) {
        Election election = new Election(System.currentTimeMillis() + 600_000L);
        for (int partyId : partyIdsPerVote) election.vote(UUID.randomUUID(), partyId);
        return election;
    }

    /**
     * Copying the entries to a list makes assertEquals also check the order in which the returned
     * map iterates.
     */
    private static List<Map.Entry<Integer, Integer>> seats(Map<Integer, Integer> votes, int total) {
        return new ArrayList<>(Election.allocateSeats(votes, total).entrySet());
    }

    @Test
    void votesToDecideRoundsHalvesUpAndStaysBetweenOneAndTheExtraCap(@TempDir Path dir) throws Exception {
        // The %d is filled with reputation_per_vote, so the same config can be rewritten with
        // scaling off before the restart below.
        String toml = "[reputation]\nstarting = 100\nreputation_per_vote = %d\nmax_extra_votes = 2\n"
                + "[laws]\nvotes_to_decide = 5\n";
        try (TestGame g = start(dir, toml.formatted(10), "alice")) {
            Faction west = Faction.byId("west");
            // With a start of 100 and 10 reputation per vote, 115 is 1.5 votes above the start and
            // 85 is 1.5 below. Halves round up, so these give 5-2=3 and 5+1=6, while 84 (1.6
            // below, rounding to 2) gives 7. A reputation of 1000 bottoms out at 1; -1000 stops at
            // base plus max_extra_votes, which is 7.
            int[][] cases = {{100, 5}, {115, 3}, {125, 2}, {85, 6}, {84, 7}, {1000, 1}, {-1000, 7}};
            for (int[] c : cases) {
                g.data().setReputation(west, c[0]);
                assertEquals(c[1], ReputationSystem.votesToDecide(g.server(), west), "reputation " + c[0]);
            }
            // reputation_per_vote = 0 turns scaling off: the base applies at any reputation.
            TestGame.config(dir, toml.formatted(0));
            // restart stops the old server and starts a new one that reads the rewritten config.
            // When the outer g closes afterwards, its server is no longer
            // MinecraftServer.current(), so close leaves the new one running.
            try (TestGame again = g.restart()) {
                again.data().setReputation(west, -1000);
                assertEquals(5, ReputationSystem.votesToDecide(again.server(), west));
            }
        }
    }

    @Test
    void lawsEndAtTheThresholdOrByMajorityOnTimeoutAndATieIsRejected(@TempDir Path dir) throws Exception {
        // reputation_per_vote = 0 keeps the threshold at 2 whatever the reputation.
        // one_vote_at_a_time = false lets both proposals be open together.
        String toml = "[reputation]\nstarting = 100\nreputation_per_vote = 0\nlaw_approved_bonus = 5\n"
                + "decay_interval_seconds = 0\n"
                + "[laws]\nvotes_to_decide = 2\none_vote_at_a_time = false\n";
        // In TestGame's NAME[:LEVEL] form, alice joins at level 4 and bob without a level.
        try (TestGame g = start(dir, toml, "alice:4", "bob")) {
            Faction west = Faction.byId("west");
            g.run("alice", "/propose west Roads Build more roads");
            g.run("alice", "/propose west Walls Build high walls");
            // Two yes votes reach votes_to_decide = 2, so law #1 ends at once, and the 5-point
            // bonus lifts reputation from 100 to 105.
            g.run("alice", "/vote 1 yes").run("bob", "/vote 1 yes");
            assertTrue(g.lines("bob").contains("Law #1 is APPROVED."), g.all());
            assertEquals(105, g.data().reputation(west), "a law passed by the threshold earns the bonus");
            g.run("alice", "/vote 2 no").run("bob", "/vote 2 no");
            assertTrue(g.lines("bob").contains("Law #2 is REJECTED."), g.all());

            DiplomacyData data = g.data();
            // These laws go straight into the data and take ids 3, 4 and 5 after the two proposed
            // ones. None reaches the threshold of 2, so only a deadline can end them.
            LawSystem.Law majority = new LawSystem.Law(data.newLawId(), west, "Tax", "Raise the tax");
            majority.addVote(true);
            // A deadline of 1 has already passed by the time the ticks run, as the assertions
            // below rely on.
            majority.setDeadline(1L);
            LawSystem.Law tie = new LawSystem.Law(data.newLawId(), west, "Fleet", "Build a fleet");
            tie.addVote(true);
            tie.addVote(false);
            tie.setDeadline(1L);
            LawSystem.Law endless = new LawSystem.Law(data.newLawId(), west, "Bread", "Free bread");
            data.addLaw(majority);
            data.addLaw(tie);
            data.addLaw(endless);
            // The ticks let the law checks run. For the two expired laws, 1 yes against 0 no is a
            // majority, while 1 against 1 is a tie and is rejected.
            g.ticks(20);

            assertTrue(g.lines("bob").contains("Time is up! A simple majority decides."), g.all());
            assertTrue(g.lines("bob").contains("Law #3 is APPROVED."), g.all());
            assertTrue(g.lines("bob").contains("Law #4 is REJECTED."), g.all());
            assertFalse(majority.isActive());
            assertFalse(tie.wasApproved());
            assertTrue(endless.isActive(), "a law without a deadline never expires");
            // Reputation is still 105, so law #3's timeout approval added nothing.
            assertEquals(105, g.data().reputation(west), "a law passed on timeout earns no bonus");
        }
    }

    @Test
    void seatsGoByLargestRemainderWithTiesToMoreVotesThenLowerId() {
        // With 10 votes and 4 seats the quotas are 2.0, 1.2 and 0.8. The floors hand out 3 seats,
        // and the fourth goes to party 3, which has the largest remainder, 0.8.
        assertEquals(List.of(Map.entry(1, 2), Map.entry(2, 1), Map.entry(3, 1)),
                seats(Map.of(1, 5, 2, 3, 3, 2), 4));
        // Remainders 0.5 and 0.5: the last seat goes to the party with more votes, not the lower id.
        assertEquals(List.of(Map.entry(2, 2), Map.entry(1, 0)), seats(Map.of(1, 1, 2, 3), 2));
        // The parties are inserted as 3, 1, 2 so that the result cannot come from insertion order.
        // Each quota is 66.67; the floors give 198 seats, and the two left over go to the lowest
        // ids, 1 and 2.
        Map<Integer, Integer> even = new LinkedHashMap<>();
        even.put(3, 1);
        even.put(1, 1);
        even.put(2, 1);
        assertEquals(List.of(Map.entry(1, 67), Map.entry(2, 67), Map.entry(3, 66)), seats(even, 200));
        // A party with zero votes gets no entry at all, unlike party 1 in the second case, whose
        // votes earned no seat but which keeps an entry of 0.
        assertEquals(List.of(Map.entry(2, 3)), seats(Map.of(1, 0, 2, 4), 3), "no votes, no entry");
        // With no votes to count, or no seats to give, the result is empty.
        assertTrue(seats(Map.of(1, 0), 5).isEmpty());
        assertTrue(seats(Map.of(1, 3), 0).isEmpty());
    }

    @Test
    void electionWinnerHasMostVotesThenLargestPartyThenLowestId(@TempDir Path dir) throws Exception {
        try (TestGame g = start(dir, "", "alice")) {
            Faction west = Faction.byId("west");
            join(g, west, "alice");
            DiplomacyData data = g.data();
            // The lower-id tie-break below relies on Beta, created before Gamma, having the lower
            // id.
            Party small = party(data, west, "Alpha", "Ann");
            Party large = party(data, west, "Beta", "Bea", "Ben");
            Party twin = party(data, west, "Gamma", "Gus", "Gil");
            Government government = data.government(west);

            // Alpha and Beta get two votes each, but Beta has two members to Alpha's one, so Beta
            // rules and Bea, its first member, leads.
            data.setElection(west, ballot(small.id(), small.id(), large.id(), large.id()));
            ElectionSystem.closeElection(g.server(), west);
            assertEquals(large.id(), government.rulingParty(), "equal votes: the larger party");
            assertEquals("Bea", data.leader(west));

            data.setElection(west, ballot(twin.id(), twin.id(), large.id(), large.id()));
            ElectionSystem.closeElection(g.server(), west);
            assertEquals(large.id(), government.rulingParty(), "equal votes and size: the lower id");

            // Nine votes go to Alpha and one to Beta, so the seats are 9/10 and 1/10 of 200,
            // giving 180 and 20. Nine of 10 is 90% with at least 8 votes, so an autocracy is
            // offered.
            int[] landslide = new int[10];
            java.util.Arrays.fill(landslide, small.id());
            landslide[9] = large.id();
            data.setElection(west, ballot(landslide));
            ElectionSystem.closeElection(g.server(), west);
            assertEquals(small.id(), government.rulingParty(), "more votes beat a larger party");
            assertEquals(Map.of(small.id(), 180, large.id(), 20), government.seats());
            assertTrue(government.autocracyAvailable(), "90% of 10 votes offers an autocracy");
            assertEquals(1, count(g, "alice", "the leader may now proclaim an autocracy"), g.all());
        }
    }

    @Test
    void autocracyNeedsEnoughVotesAndShareAndCensureCarriesAtItsRegimesThreshold(@TempDir Path dir)
            throws Exception {
        try (TestGame g = start(dir, "", "alice")) {
            // Defaults: autocracy at 90% of at least 8 votes; censure 51% in a republic, 80% in an autocracy.
            assertTrue(CensureSystem.qualifiesForAutocracy(8, 8));
            assertFalse(CensureSystem.qualifiesForAutocracy(7, 7), "fewer than 8 votes");
            assertTrue(CensureSystem.qualifiesForAutocracy(9, 10));
            assertFalse(CensureSystem.qualifiesForAutocracy(8, 9), "89% is short of 90%");

            Faction west = Faction.byId("west");
            join(g, west, "alice");
            DiplomacyData data = g.data();
            Party ruling = party(data, west, "Crown", "Ann");
            Government government = data.government(west);
            // Censure needs a ruling party to bring down, so one is installed here without an
            // election.
            government.setRulingParty(ruling.id());

            censure(g, west, ruling, 1, 1);
            assertEquals(ruling.id(), government.rulingParty(), "a dead heat leaves a republic standing");
            assertEquals(1, count(g, "alice", "(50% in favour, 51% needed)"), g.all());

            // 2 of 3 is about 67%, above the republic's 51%, so the government falls and the
            // ruling party resets to 0.
            censure(g, west, ruling, 2, 1);
            assertEquals(0, government.rulingParty());
            assertNotNull(data.election(west), "a carried motion opens an election");
            assertEquals(1, count(g, "alice", "The government falls."), g.all());

            // The carried motion left an open election and no ruling party, so both are reset
            // before the autocracy case.
            data.setElection(west, null);
            government.setRulingParty(ruling.id());
            government.setForm(Government.Form.AUTOCRACY);
            censure(g, west, ruling, 3, 1);
            assertEquals(Government.Form.AUTOCRACY, government.form(), "75% is short of 80%");

            // 4 of 5 is exactly 80%, enough to turn the autocracy back into a republic.
            censure(g, west, ruling, 4, 1);
            assertEquals(Government.Form.REPUBLIC, government.form());
            assertEquals(0, government.rulingParty());
            assertEquals(1, count(g, "alice", "The autocracy falls"), g.all());
        }
    }

    private static void censure(TestGame g, Faction faction, Party by, int yes, int no) {
        CensureMotion motion = new CensureMotion(1L, by.id());
        // The yes votes come first, then the no votes, each from a fresh UUID. The 20 ticks then
        // decide the expired motion and clear it.
        for (int i = 0; i < yes + no; i++) motion.vote(UUID.randomUUID(), i < yes);
        g.data().setCensure(faction, motion);
        g.ticks(20);
        assertNull(g.data().censure(faction), "an expired motion is closed");
    }

    @Test
    void partyTagsDeriveFromTheNameAndOnlyDerivedTagsDodgeAClash(@TempDir Path dir) throws Exception {
        // Non-letters are dropped and letters upper-cased, and a tag is cut to four letters. A
        // blank tag is derived from the name's letters, and "PTY" is used when the name has none
        // either.
        assertEquals("AB", Party.normaliseTag("a-b!", "Other"));
        assertEquals("REDG", Party.normaliseTag(" ", "Red Guard"));
        assertEquals("PTY", Party.normaliseTag(null, "!!"));
        assertEquals("TOOL", Party.normaliseTag("toolong", "x"));
        try (TestGame g = start(dir, "", "alice", "bob", "carol", "dave")) {
            Faction west = Faction.byId("west");
            join(g, west, "alice", "bob", "carol", "dave");
            g.run("alice", "/casusbelli party create Red Guard");
            // "Red Gardeners" also derives REDG. Because that tag was derived rather than given,
            // it becomes RED2 instead of failing.
            g.run("bob", "/casusbelli party create Red Gardeners");
            assertEquals("REDG", g.data().partyByName(west, "Red Guard").tag());
            assertEquals("RED2", g.data().partyByName(west, "Red Gardeners").tag());

            // A given tag is normalised before the clash check, so "redg" collides with REDG and
            // no party is created.
            assertNull(PartySystem.createParty(g.server(), g.game.player("carol"), "Red Lions", "redg",
                    ChatFormatting.RED, 0));
            assertTrue(g.lines("carol").contains("Another party already uses that tag."), g.all());
            assertNull(g.data().partyByName(west, "Red Lions"));

            // Upper-casing can lengthen a tag ("ß" -> "SS"): the clash check must see the stored four letters.
            g.run("carol", "/casusbelli party create Großmacht");
            g.run("dave", "/casusbelli party create Großreich");
            assertEquals("GROS", g.data().partyByName(west, "Großmacht").tag());
            assertEquals("GRO2", g.data().partyByName(west, "Großreich").tag(), "a derived tag never clashes");
        }
    }

    @Test
    void empireIdsAndPrefixesDeriveFromTheNameAndTwoEmpiresAlwaysRemain(@TempDir Path dir) throws Exception {
        // max_empires = 8 leaves room for the two new empires beside the default west and east.
        try (TestGame g = start(dir, "[empires]\nmax_empires = 8\n", "alice:4")) {
            var alice = g.game.player("alice");
            assertTrue(EmpireSystem.create(g.server(), alice, "K. u. K. Monarchy of Austria-Hungary", "gold", ""));
            // The id keeps ASCII letters and digits, lower-cased and cut to 16 characters;
            // "kukmonarchyofaus" is exactly 16.
            Faction kuk = Faction.byId("kukmonarchyofaus");
            assertNotNull(kuk, "ids keep ASCII letters and digits, at most 16: " + Faction.all());
            assertEquals("[KUK] ", kuk.prefix());
            assertEquals(ChatFormatting.GOLD, kuk.color());

            // "West" derives the taken id west, so a number is appended. The given prefix GR gains
            // a trailing space, and "bold" names a format code rather than a colour, so white is
            // used.
            assertTrue(EmpireSystem.create(g.server(), alice, "West", "bold", "GR"));
            Faction west2 = Faction.byId("west2");
            assertNotNull(west2, "a taken id gets a number: " + Faction.all());
            assertEquals("GR ", west2.prefix());
            assertEquals(ChatFormatting.WHITE, west2.color(), "a format code is no colour");

            // The Greek name has no ASCII letters or digits, so no id can be derived and no empire
            // is created.
            assertFalse(EmpireSystem.create(g.server(), alice, "Ελλάς", "blue", ""));
            assertTrue(g.lines("alice").contains("That name cannot be used for an empire. Use some letters or digits."));

            // With four empires, two can be dissolved; dissolving a third would leave only one, so
            // it is refused.
            assertTrue(EmpireSystem.dissolve(g.server(), alice, "kukmonarchyofaus"));
            assertTrue(EmpireSystem.dissolve(g.server(), alice, "west2"));
            assertFalse(EmpireSystem.dissolve(g.server(), alice, "east"));
            assertTrue(g.lines("alice").contains("At least two empires must remain."), g.all());
            assertEquals(List.of(Faction.byId("west"), Faction.byId("east")), Faction.all());
        }
    }

    @Test
    void bossBarModesShowTheStatesTheyName() {
        // Every state is checked against all four modes, so a state added to DiplomaticState is
        // covered without changing this test.
        for (DiplomaticState state : DiplomaticState.values()) {
            boolean war = state == DiplomaticState.GUERRA;
            boolean imminent = state == DiplomaticState.GUERRA_IMINENTE;
            assertFalse(BossBarMode.NEVER.shouldShow(state), state.name());
            assertEquals(war, BossBarMode.WAR_ONLY.shouldShow(state), state.name());
            assertEquals(war || imminent, BossBarMode.WAR_AND_IMMINENT.shouldShow(state), state.name());
            assertTrue(BossBarMode.ALWAYS.shouldShow(state), state.name());
        }
    }

    @Test
    void termWarnsOnceAYearAheadAndOnceTheDayBeforeThenPostponesWithoutCandidates(@TempDir Path dir)
            throws Exception {
        // With 10 days a year and 2-year terms, a term started here ends on day 20.
        try (TestGame g = start(dir, "[politics]\ndays_per_year = 10\nterm_years = 2\n", "alice")) {
            Faction west = Faction.byId("west");
            join(g, west, "alice");
            Government government = g.data().government(west);
            TermSystem.startTerm(g.server(), west);
            assertEquals(20, government.termEndsAtDay());
            String year = "The government's term ends within the year.";
            String tomorrow = "The government's term ends tomorrow.";

            g.ticks(20);
            assertEquals(0, count(g, "alice", year), "20 days left is more than a year");
            // Day 10 is the first with a year or less left. Repeating days 10 and 19 checks that
            // each warning is sent only once, and the day-before warning waits for day 19.
            for (int day : new int[] {10, 10, 15, 18, 19, 19}) {
                // A Minecraft day is 24,000 ticks, so this moves the clock to the start of the
                // given day.
                g.server().overworld().setDayTime(day * 24_000L);
                g.ticks(20);
                assertEquals(1, count(g, "alice", year), "day " + day + ": " + g.all());
                assertEquals(day < 19 ? 0 : 1, count(g, "alice", tomorrow), "day " + day);
            }

            // On day 20 the term ends, but no party exists, so the end moves on one year, from 20
            // to 30.
            g.server().overworld().setDayTime(20 * 24_000L);
            g.ticks(20);
            assertEquals(1, count(g, "alice", "no party stands for election"), g.all());
            assertEquals(30, government.termEndsAtDay(), "postponed by one year");
        }
    }
}
