/*
 * Drives the mod end to end through TestGame, one test for each job. Each test writes any config
 * it needs, starts a server with named players, and then acts through chat commands, key presses
 * and clicks on screen buttons found by their label. It checks pair states, reputation, leaders,
 * teams, titles, sounds and the chat lines each player received. Rules that depend on time are
 * driven by g.ticks, where 20 ticks run one second of mod jobs. Where a deadline is measured in
 * milliseconds of real time, the test also uses Thread.sleep. The helpers keep the player's
 * perspective, the screens and the lookups short.
 */
package com.selmerix.casusbelli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selmerix.casusbelli.client.ClientEventHandler;
import com.selmerix.casusbelli.network.payload.DiplomacyActionPayload;
import com.selmerix.casusbelli.network.payload.DiplomacySyncPayload;
import com.selmerix.casusbelli.network.payload.JoinTeamPayload;
import com.selmerix.casusbelli.network.payload.OpenScreenPayload;
import com.selmerix.casusbelli.politics.Party;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** One test for each of jobs 1 to 9 (JOBS.md), through the mod as the host loads it. */
class JobsTest {
    /**
     * A three-empire config. FOUR replaces the closing text of gaul's entry and the list to append
     * a palmyra entry before the list closes.
     */
    private static final String THREE = "[empires]\nlist = [\"west|(default)|red|[WRE] \", "
            + "\"east|(default)|dark_purple|[BZE] \", \"gaul|Gallic Empire|dark_green|[GAL] \"]\n";
    private static final String FOUR = THREE.replace("] \"]", "] \", \"palmyra|Palmyrene Empire|gold|[PAL] \"]");

    @TempDir
    Path dir;

    // ------------------------------------------------------------------ helpers --

    /** Starts the game and lets its first second pass (the first reputation tick marks every empire). */
    private TestGame game(String... players) {
        return TestGame.start(dir, players).ticks(20);
    }

    private static Faction f(String id) {
        // Unlike the checking helper in DiplomacyRulesTest, this may return null for an id that is
        // not configured.
        return Faction.parse(id);
    }

    /** The player joins the empire as the Empire tab's Join button has the server do. */
    private static void join(TestGame g, String player, String empire) {
        // Calls the same server join the Join button leads to, then settles the game, so team
        // changes and chat lines are in place before the next assert.
        DiplomacyManager.joinTeam(g.game.player(player), f(empire));
        g.game.settle();
    }

    private static void key(TestGame g, String key) {
        // Closes any open screen first so the key reaches the game's key mappings. The single tick
        // then lets the client act on it.
        g.client().setScreen(null);
        g.client().pressKey(key);
        g.ticks(1);
    }

    private static boolean got(TestGame g, String who, String text) {
        // A substring match over every line the player received, so part of a message is enough.
        return g.lines(who).stream().anyMatch(line -> line.contains(text));
    }

    private static void assertGot(TestGame g, String who, String text) {
        assertTrue(got(g, who, text), who + " never got '" + text + "':\n" + String.join("\n", g.lines(who)));
    }

    private static DiplomaticState state(TestGame g, String a, String b) {
        return g.data().state(f(a), f(b));
    }

    private static int rep(TestGame g, String empire) {
        return g.data().reputation(f(empire));
    }

    private static String team(TestGame g, String player) {
        // Null when the player is on no team, as after Leave.
        PlayerTeam team = g.server().getScoreboard().getPlayersTeam(player);
        return team == null ? null : team.getName();
    }

    // --------------------------------------------------------------------- jobs --

    @Test
    void job01Start() throws IOException {
        // stderr is captured only while the game starts, where the ready message is logged.
        // finally puts the old stream back even if start throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        TestGame game;
        try {
            game = TestGame.start(dir, "alice:4", "bob");
        } finally {
            System.setErr(err);
        }
        try (TestGame g = game) {
            assertTrue(log.toString().contains("Casus Belli ready"), log.toString());
            // Start writes the config file with its defaults: two empires, a 300-second expiry and
            // 3 votes to decide.
            String toml = Files.readString(dir.resolve("config/casusbelli-server.toml"));
            assertTrue(toml.contains("list = [\"west|(default)|red|[WRE] \", \"east|(default)|dark_purple|[BZE] \"]"), toml);
            assertTrue(toml.contains("request_expiry_seconds = 300"), toml);
            assertTrue(toml.contains("votes_to_decide = 3"), toml);

            assertNotNull(BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("casusbelli", "war_declare")));
            assertNotNull(BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("casusbelli", "cease_fire")));
            assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(DiplomacySyncPayload.TYPE.id()));
            assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(OpenScreenPayload.TYPE.id()));
            assertTrue(PayloadRegistrar.TO_SERVER.containsKey(DiplomacyActionPayload.TYPE.id()));
            assertTrue(PayloadRegistrar.TO_SERVER.containsKey(JoinTeamPayload.TYPE.id()));
            // Exact counts, so any payload added or removed must be reflected here.
            assertEquals(6, PayloadRegistrar.TO_CLIENT.size());
            assertEquals(12, PayloadRegistrar.TO_SERVER.size());
            assertTrue(KeyMapping.ALL.containsAll(List.of(ClientEventHandler.OPEN_DIPLOMACY,
                    ClientEventHandler.OPEN_LAWS, ClientEventHandler.OPEN_POLITICS)));
            // Completions for a bare slash list every root command.
            List<String> commands = g.game.complete(null, "/");
            for (String command : List.of("declarewar", "preparewar", "condemn", "announce", "ceasefire", "peacetreaty",
                    "tradeagreement", "treaty", "propose", "vote", "lawstatus", "endvote", "diplomacygui", "lawsgui",
                    "casusbelli", "setupteams", "changeleader", "updatebossbar")) {
                assertTrue(commands.contains(command), command + " not in " + commands);
            }

            // Teams: a team spoilt by hand is set right again when an operator types /setupteams.
            PlayerTeam west = g.server().getScoreboard().getPlayerTeam(f("west").teamName());
            // bob's /setupteams changes nothing: the hand-set WHITE stays and he gets no
            // confirmation.
            west.setColor(ChatFormatting.WHITE);
            g.run("bob", "/setupteams");
            assertEquals(ChatFormatting.WHITE, west.getColor());
            assertFalse(got(g, "bob", "The empire teams are set up."));
            // alice's run restores each team's configured colour and prefix.
            g.run("alice", "/setupteams");
            assertGot(g, "alice", "The empire teams are set up.");
            PlayerTeam east = g.server().getScoreboard().getPlayerTeam(f("east").teamName());
            assertEquals(ChatFormatting.RED, west.getColor());
            assertEquals("[WRE] ", west.getPlayerPrefix().getString());
            assertEquals(ChatFormatting.DARK_PURPLE, east.getColor());
            assertEquals("[BZE] ", east.getPlayerPrefix().getString());
        }
    }

    @Test
    void job02EmpiresAndMembership() {
        try (TestGame g = game("alice:4", "bob")) {
            // g opens the empire screen. The first player to join an empty empire becomes its
            // leader and is announced to everyone.
            key(g, "g");
            g.click("Join Western Roman Empire");
            assertEquals("West", team(g, "alice"));
            assertEquals("alice", g.data().leader(f("west")));
            assertGot(g, "bob", "alice is now the leader of Western Roman Empire.");
            assertGot(g, "alice", "You have joined Western Roman Empire.");

            g.game.as("bob");
            key(g, "g");
            g.click("Join Western Roman Empire");
            assertEquals("West", team(g, "bob"));
            assertEquals("alice", g.data().leader(f("west")), "only the first member leads");

            // Run with a null sender rather than a player.
            g.run(null, "/changeleader west bob");
            assertEquals("bob", g.data().leader(f("west")));
            assertGot(g, "alice", "Western Roman Empire has a new leader: bob");

            g.game.as("alice");
            // show() lists what alice's client draws. bob's nametag now carries west's prefix.
            assertTrue(g.game.show().contains("nametag [WRE] bob"), g.game.show().toString());
            key(g, "g");
            g.click("Leave");
            assertNull(team(g, "alice"));
            assertGot(g, "alice", "You have left your empire.");
            // A plain member leaving does not move the leadership.
            assertEquals("bob", g.data().leader(f("west")));

            // A leader who moves straight to another empire no longer leads the old one.
            join(g, "bob", "east");
            assertNull(g.data().leader(f("west")));
            assertEquals("bob", g.data().leader(f("east")));
        }
    }

    @Test
    void job03Escalation() throws IOException, InterruptedException {
        TestGame.config(dir, THREE);
        try (TestGame g = game("alice:4", "bob", "carol", "dave")) {
            join(g, "alice", "west");
            join(g, "bob", "east");
            join(g, "carol", "gaul");

            // dave is in no empire, so /condemn is not even available to him. alice's two condemns
            // hit west itself and the unknown rome, which gives two Unknown empire lines. Her
            // preparewar from PAZ is refused.
            g.run("dave", "/condemn east Nothing");
            g.run("alice", "/condemn west Ourselves");
            g.run("alice", "/condemn rome Nobody");
            g.run("alice", "/preparewar east");
            assertGot(g, "dave", "Unknown or incomplete command"); // dave acts for no empire
            assertEquals(2, g.lines("alice").stream().filter(l -> l.equals("Unknown empire.")).count());
            assertEquals(DiplomaticState.PAZ, state(g, "west", "east"));

            g.run("alice", "/condemn east Border raids");
            assertEquals(DiplomaticState.TENSO, state(g, "west", "east"));
            // Condemning takes 10 from the target's starting 100.
            assertEquals(90, rep(g, "east"));
            assertGot(g, "carol", "Byzantine Empire has been condemned: Border raids");
            assertEquals("Condemned", g.game.player("bob").lastTitle);

            g.run("alice", "/preparewar east");
            assertEquals(DiplomaticState.GUERRA_IMINENTE, state(g, "west", "east"));
            assertGot(g, "bob", "Western Roman Empire is preparing for war against Byzantine Empire!");

            Thread.sleep(150); // of two loud sounds closer than 120 ms, the newer is dropped
            g.run("alice", "/declarewar east");
            assertEquals(DiplomaticState.GUERRA, state(g, "west", "east"));
            // Declaring war costs the aggressor 20, from 100 to 80.
            assertEquals(80, rep(g, "west"));
            assertGot(g, "carol", "Western Roman Empire has declared war on Byzantine Empire!");
            assertEquals("War!", g.game.player("bob").lastTitle);
            assertTrue(g.game.player("alice").sounds.stream().anyMatch(s -> s.id().equals("minecraft:entity.wither.spawn")));
            assertTrue(g.game.show().contains("bossbar [RED] At War - Byzantine Empire"), g.game.show().toString());
            // Gaul is still at peace, so there is no world war yet.
            assertFalse(got(g, "carol", "WORLD WAR"));

            // Already at war, the west may go straight to war with the Gauls: every empire is now fighting.
            g.run("alice", "/declarewar gaul");
            assertEquals(DiplomaticState.GUERRA, state(g, "west", "gaul"));
            // With west now fighting gaul as well, every one of the three empires is at war.
            assertGot(g, "carol", "WORLD WAR! Every empire is at war.");
            assertTrue(g.game.show().contains("bossbar [RED] World War"), g.game.show().toString());
        }
    }

    @Test
    void job04OffersAndTreaties() throws IOException, InterruptedException {
        // The 10-second expiry is what the sleep at the end of this test relies on.
        TestGame.config(dir, THREE + "[alliances]\nmin_empires = 3\n[timers]\nrequest_expiry_seconds = 10\n");
        try (TestGame g = game("alice:4", "bob", "carol")) {
            join(g, "alice", "west");
            join(g, "bob", "east");
            join(g, "carol", "gaul");

            // An offer accepted on the relation page.
            g.run("bob", "/tradeagreement west Grain for gold");
            // Offer terms are shown to the receiving empire.
            assertGot(g, "alice", "Terms: Grain for gold");
            key(g, "g");
            // Relation buttons show the other empire's name and the pair's state, two spaces
            // apart. The client is alice's, so this is West's page.
            g.click("Byzantine Empire  Peace");
            g.click("Accept");
            assertNull(g.data().request(f("west"), f("east")));
            // An accepted trade agreement pays both sides 10, from 100 to 110.
            assertEquals(110, rep(g, "west"));
            assertEquals(110, rep(g, "east"));
            assertGot(g, "carol", "Western Roman Empire and Byzantine Empire have signed a trade agreement.");

            // An offer rejected there.
            g.run("bob", "/tradeagreement west More grain");
            key(g, "g");
            g.click("Byzantine Empire  Peace");
            g.click("Reject");
            assertNull(g.data().request(f("west"), f("east")));
            assertGot(g, "carol", "Western Roman Empire rejects the offer: Trade Agreement");
            // A rejection pays nothing either way.
            assertEquals(110, rep(g, "west"));

            // A treaty across two fronts: the West and its Gallic ally at war with the East.
            g.data().setState(f("west"), f("gaul"), DiplomaticState.ALIANCA);
            g.data().setState(f("west"), f("east"), DiplomaticState.GUERRA);
            g.data().setState(f("gaul"), f("east"), DiplomaticState.GUERRA);
            // bob offers peace to west, whose ally gaul is also at war with east. That makes one
            // treaty with three participants, and East's signature is already counted.
            g.run("bob", "/peacetreaty west");
            assertNotNull(g.data().treatyFor(f("west")));
            assertGot(g, "carol", "1 of 3 have signed.");
            key(g, "g");
            g.click("Sign");
            assertGot(g, "bob", "Western Roman Empire has signed the treaty.");
            g.game.as("carol");
            key(g, "g");
            g.click("Sign");
            // alice and then carol sign, which completes the treaty. Both war pairs go straight to
            // PAZ under a peace treaty.
            assertNull(g.data().treatyFor(f("west")));
            assertEquals(DiplomaticState.PAZ, state(g, "west", "east"));
            assertEquals(DiplomaticState.PAZ, state(g, "gaul", "east"));
            assertGot(g, "bob", "Peace is signed between the blocs of");

            // The same, refused by one of them.
            g.data().setState(f("west"), f("east"), DiplomaticState.GUERRA);
            g.data().setState(f("gaul"), f("east"), DiplomaticState.GUERRA);
            // The client is still carol's, so the refusal is Gaul's, and the whole treaty is
            // dropped.
            g.run("bob", "/ceasefire gaul");
            key(g, "g");
            g.click("Refuse");
            assertNull(g.data().treatyFor(f("gaul")));
            assertEquals(DiplomaticState.GUERRA, state(g, "gaul", "east"));
            assertGot(g, "alice", "Gallic Empire refused the treaty (");

            // An offer and a treaty left unanswered lapse after request_expiry_seconds.
            g.run("carol", "/tradeagreement west Wine");
            g.run("bob", "/peacetreaty west");
            assertNotNull(g.data().request(f("gaul"), f("west")));
            assertNotNull(g.data().treatyFor(f("west")));
            // One second is far under the 10-second limit, so the offer stays.
            g.ticks(20);
            assertNotNull(g.data().request(f("gaul"), f("west")));
            // Just over 10 seconds later, the next second's check removes both the offer and the
            // unsigned treaty.
            Thread.sleep(10_200);
            g.ticks(20);
            assertNull(g.data().request(f("gaul"), f("west")));
            assertNull(g.data().treatyFor(f("west")));
            assertGot(g, "alice", "has expired.");
            assertGot(g, "alice", "has lapsed:");
        }
    }

    @Test
    void job05Alliances() throws IOException {
        TestGame.config(dir, FOUR);
        try (TestGame g = game("alice:4", "bob", "carol", "dave")) {
            join(g, "alice", "west");
            join(g, "bob", "east");
            join(g, "carol", "gaul");
            join(g, "dave", "palmyra");

            // The client is alice's, so West proposes and bob accepts from East's page.
            key(g, "g");
            g.click("Byzantine Empire  Peace");
            g.click("Propose an alliance");
            g.game.as("bob");
            key(g, "g");
            g.click("Western Roman Empire  Peace");
            g.click("Accept");
            assertEquals(DiplomaticState.ALIANCA, state(g, "west", "east"));
            assertGot(g, "carol", "have formed an alliance!");

            // The East, at war with Palmyra, calls its ally in; the West honours it.
            g.run("bob", "/condemn palmyra Piracy");
            // East climbs the full ladder to war, since it is not yet at war with anyone.
            g.run("bob", "/preparewar palmyra");
            g.run("bob", "/declarewar palmyra");
            key(g, "g");
            g.click("Western Roman Empire  Alliance");
            g.click("Call Western Roman Empire to");
            assertGot(g, "dave", "Byzantine Empire asks its ally Western Roman Empire to join the war against Palmyrene Empire.");
            g.game.as("alice");
            key(g, "g");
            g.click("Byzantine Empire  Alliance");
            g.click("Honour");
            assertEquals(DiplomaticState.GUERRA, state(g, "west", "palmyra"));
            // Honouring an ally's call pays 15, from 100 to 115.
            assertEquals(115, rep(g, "west"));

            // The Gauls attack the East: its ally is called to arms and honours the call.
            g.run("carol", "/condemn east Heresy");
            g.run("carol", "/preparewar east");
            g.run("carol", "/declarewar east");
            // The call to arms goes out with the declaration itself; no one has to press a button
            // for it.
            assertGot(g, "dave", "Byzantine Empire calls on its ally Western Roman Empire to take up arms against Gallic Empire!");
            key(g, "g");
            g.click("Byzantine Empire  Alliance");
            g.click("Honour");
            assertEquals(DiplomaticState.GUERRA, state(g, "west", "gaul"));
            assertGot(g, "dave", "Western Roman Empire honours its alliance with Byzantine Empire and declares war on Gallic Empire!");
            // A second honoured call gives another 15: 130.
            assertEquals(130, rep(g, "west"));

            key(g, "g");
            g.click("Byzantine Empire  Alliance");
            g.click("Break alliance");
            assertEquals(DiplomaticState.PAZ, state(g, "west", "east"));
            // Breaking the alliance costs 20, from 130 to 110.
            assertEquals(110, rep(g, "west"));
            assertGot(g, "bob", "Western Roman Empire has broken its alliance with Byzantine Empire!");
        }
    }

    @Test
    void job06Announcements() {
        try (TestGame g = game("alice:4", "bob")) {
            join(g, "alice", "west");
            join(g, "bob", "east");

            g.run("bob", "/announce east Hear ye");
            assertGot(g, "alice", "Byzantine Empire proclaims:");
            assertGot(g, "alice", "  » Hear ye");
            // bob names west, which he does not act for, so he is refused and nothing reaches
            // alice.
            g.run("bob", "/announce west Forged words");
            assertGot(g, "bob", "You do not act for any empire.");
            assertFalse(got(g, "alice", "Forged words"));

            // The quoted first argument is the treaty's name. The rest is its text, shown in
            // quotes and followed by the signing line.
            g.run("alice", "/treaty \"Pax Romana\" Peace for all");
            assertGot(g, "bob", "Pax Romana");
            assertGot(g, "bob", "The treaty has been signed.");
            assertGot(g, "bob", "\"Peace for all\"");
            assertEquals("Pax Romana", g.game.player("bob").lastTitle);

            key(g, "g");
            // The client belongs to alice, the first player, so the proclamation typed here comes
            // from West.
            g.click("Announce");
            g.client().type("Bread and circuses");
            g.click("Proclaim");
            assertGot(g, "bob", "Western Roman Empire proclaims:");
            assertGot(g, "bob", "  » Bread and circuses");
        }
    }

    @Test
    void job07Senate() throws IOException, InterruptedException {
        // Two matching votes decide a law, and a vote closes after three seconds.
        TestGame.config(dir, "[laws]\nvotes_to_decide = 2\nvote_duration_seconds = 3\n");
        try (TestGame g = game("alice:4", "bob", "carol")) {
            join(g, "alice", "west");
            join(g, "bob", "east");

            // Proposing casts no vote. bob's yes is the only vote until alice's yes from the
            // Senate tab.
            g.run("alice", "/propose west \"Bread Law\" Free bread for all");
            assertGot(g, "carol", "[1] Bread Law");
            g.run("bob", "/vote 1 yes");
            assertGot(g, "bob", "Your vote on law #1 has been counted.");
            g.run("bob", "/vote 1 no");
            assertGot(g, "bob", "You have already voted on this law.");
            g.run("carol", "/lawstatus 1");
            assertGot(g, "carol", "Votes: 1 yes, 0 no");

            // The Senate tab: the law's details, and the deciding vote.
            key(g, "l");
            g.click("Bread Law");
            g.click("Vote yes");
            assertFalse(g.data().law(1).isActive());
            assertTrue(g.data().law(1).wasApproved());
            assertGot(g, "carol", "Law #1 is APPROVED.");
            // The approved law pays its proposing empire 5, from 100 to 105.
            assertEquals(105, rep(g, "west"));

            // Proposing from the Senate tab, then ended by an operator.
            g.click("Propose a law");
            g.client().type("Wine Law");
            g.click("Description");
            g.client().type("Wine for the legions");
            g.click("Submit");
            assertEquals("Wine Law", g.data().law(2).title());
            g.run("bob", "/endvote 2");
            assertTrue(g.data().law(2).isActive(), "only operators end votes");
            g.run("alice", "/endvote 2");
            assertFalse(g.data().law(2).isActive());
            assertGot(g, "carol", "Law #2 is REJECTED.");

            // A law decided at a threshold that reputation lowered stays approved.
            g.run("alice", "/propose west Roads More roads");
            g.run("bob", "/vote 3 no");
            g.data().setReputation(f("west"), 130);
            g.run("carol", "/vote 3 yes");
            assertGot(g, "carol", "Law #3 is APPROVED.");
            g.run("carol", "/lawstatus 3");
            assertGot(g, "carol", "Status: approved");
            key(g, "l");
            assertTrue(g.client().show().toString().contains("[3] Roads - Approved"), g.client().show().toString());

            // A vote closes on its own at its deadline.
            g.run("bob", "/propose east Tax Less tax");
            g.run("alice", "/vote 4 yes");
            // 3.1 seconds passes the 3-second duration. The next second's check closes law 4 with
            // 1 yes to 0 no.
            Thread.sleep(3_100);
            g.ticks(20);
            assertFalse(g.data().law(4).isActive());
            assertTrue(g.data().law(4).wasApproved());
            assertGot(g, "carol", "Time is up! A simple majority decides.");
            assertEquals(100, rep(g, "east"), "a vote that ran out of time pays nothing");
        }
    }

    @Test
    void job08Reputation() throws IOException, InterruptedException {
        // The one-second intervals are what the 1.1-second sleeps below rely on.
        TestGame.config(dir, "[reputation]\nreputation_per_vote = 10\ndecay_interval_seconds = 1\nwar_weariness_interval_seconds = 1\n"
                + "[politics]\ncensure_reputation_gate = 95\n");
        try (TestGame g = game("alice:4", "bob")) {
            join(g, "alice", "west");
            join(g, "bob", "east");

            g.run("alice", "/condemn east Lies");
            assertEquals(90, rep(g, "east"));
            assertGot(g, "alice", "Byzantine Empire is discredited: its reputation has fallen to 90");
            // At reputation 90, with 10 per vote, the test expects 4 votes to decide, one more
            // than the default of 3.
            assertEquals(4, ReputationSystem.votesToDecide(g.server(), f("east")));
            g.run("bob", "/propose east Amnesty Forgive us");
            assertGot(g, "alice", "4 matching votes decide a law (reputation 90)");

            // Drift back towards the starting value, one point an interval.
            int before = rep(g, "east");
            // Just over one decay interval, then a second of ticks so the decay job runs.
            Thread.sleep(1_100);
            g.ticks(20);
            assertEquals(before + 1, rep(g, "east"));
            // West is already at the starting value, so it does not drift.
            assertEquals(100, rep(g, "west"));

            // War weariness: one point lost an interval while at war.
            g.run("alice", "/preparewar east");
            g.run("alice", "/declarewar east");
            // The values are read after the declaration, so only the weariness loss is compared.
            int west = rep(g, "west");
            int east = rep(g, "east");
            Thread.sleep(1_100);
            g.ticks(20);
            assertEquals(west - 1, rep(g, "west"));
            assertEquals(east - 1, rep(g, "east"));
        }
    }

    @Test
    void job09Parties() throws IOException {
        // With this setting, two members are enough to found a party.
        TestGame.config(dir, "[politics]\nmin_party_members = 2\n");
        try (TestGame g = game("alice:4", "bob", "carol")) {
            join(g, "alice", "west");
            join(g, "bob", "west");
            join(g, "carol", "west");

            g.run("bob", "/casusbelli party create Bread Party");
            Party bread = g.data().partyByName(f("west"), "Bread Party");
            assertTrue(bread.isForming());
            // The party is forming with bob alone, one member short of two.
            assertGot(g, "carol", "It needs 1 more members to be founded.");
            g.run("carol", "/casusbelli party join Bread Party");
            assertTrue(bread.isActive());
            assertGot(g, "alice", "has been founded!");
            g.run("bob", "/casusbelli party list");
            assertGot(g, "bob", "2 members");
            // An active party's tag is shown before the empire prefix on the nametag.
            assertTrue(g.game.show().contains("nametag [BREA] [WRE] bob"), g.game.show().toString());
            g.run("carol", "/casusbelli party leave");
            assertGot(g, "carol", "You have left");
            assertFalse(bread.hasMember(g.game.player("carol").getUUID()));

            // Founding from the Parties screen; the party lapses when its forming window closes.
            key(g, "p");
            g.click("Parties");
            g.click("Found a party");
            // Clicks the name field by its position before typing.
            g.client().click(120, 70);
            g.client().type("Wine Party");
            g.click("Found party");
            Party wine = g.data().partyByName(f("west"), "Wine Party");
            assertTrue(wine.isForming());
            // One second with the deadline still ahead leaves the forming party in place.
            g.ticks(20);
            assertNotNull(g.data().party(wine.id()));
            // The deadline is moved 1 ms into the past, so the next second's expiry dissolves the
            // party and announces it.
            wine.setFormingDeadline(System.currentTimeMillis() - 1);
            g.ticks(20);
            assertNull(g.data().party(wine.id()));
            assertGot(g, "alice", "did not find enough members in time and has dissolved.");

            key(g, "p");
            g.click("Parties");
            // Wine Party is gone, so this Join adds alice to Bread Party.
            g.click("Join");
            assertTrue(bread.hasMember(g.game.player("alice").getUUID()));
        }
    }
}
