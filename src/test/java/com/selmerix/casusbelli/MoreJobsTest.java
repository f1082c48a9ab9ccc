/*
 * Drives jobs 10 to 18 through a TestGame that starts a server with named players and one client,
 * runs commands as any player or as the console (null), clicks and types on the client's screens,
 * and reads chat lines, screen text, saved data and the config file. Small helpers move the client
 * between players and join empires through the Empire tab. Each test may write its config before
 * starting, and several restart the game to check what survives a reload. Assertions pass the
 * current chat or screen text as the failure message so a failing run shows what was there.
 */
package com.selmerix.casusbelli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.politics.CensureMotion;
import com.selmerix.casusbelli.politics.Government;
import com.selmerix.casusbelli.politics.Party;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10 to 18 of JOBS.md, one test each, through the mod as the console host loads it. */
class MoreJobsTest {
    static final String WEST = "Western Roman Empire";
    static final String EAST = "Byzantine Empire";

    /**
     * Looks up the faction with id "west"; its display name defaults to WEST unless renamed.
     */
    static Faction west() {
        return Faction.byId("west");
    }

    static Faction east() {
        return Faction.byId("east");
    }

    /** The client here goes to {@code who}, who joins an empire from the Empire tab. */
    static void join(TestGame g, String who, String empire) {
        as(g, who);
        g.client().pressKey("g");
        g.ticks(1);
        g.click("Join " + empire);
    }

    static void as(TestGame g, String who) {
        // Switches players only when the client is someone else; settle runs either way so queued
        // work finishes before the caller acts.
        if (!g.client().player.getScoreboardName().equals(who)) g.game.as(who);
        g.game.settle();
    }

    static String screen(TestGame g) {
        // Joins the client's visible screen lines so tests can search them with contains.
        return String.join("\n", g.client().show());
    }

    static String said(TestGame g, String who) {
        // All chat lines the named player has received so far, joined; checks use contains, so an
        // earlier message also matches.
        return String.join("\n", g.lines(who));
    }

    static ServerPlayer player(TestGame g, String name) {
        return g.game.player(name);
    }

    /** Three westerners; bob founds Reds, carol founds Blues; alice's client is here again. */
    static void twoParties(TestGame g) {
        join(g, "alice", WEST);
        join(g, "bob", WEST);
        join(g, "carol", WEST);
        as(g, "alice");
        g.run("bob", "/casusbelli party create Reds");
        g.run("carol", "/casusbelli party create Blues");
    }

    @Test
    void job10ElectionsAndTerms(@TempDir Path dir) throws Exception {
        // days_per_year = 2 and term_years = 1 make a term two in-game days long, so setDayTime
        // can drive the whole calendar; five seats give the 3 and 2 split checked below.
        TestGame.config(dir, "[reputation]\ndecay_interval_seconds = 0\n[politics]\nparliament_seats = 5\ndays_per_year = 2\nterm_years = 1\nearly_election_cost = 10\n");
        // The ":4" suffix gives alice a permission level; bob and carol have none.
        try (TestGame g = TestGame.start(dir, "alice:4", "bob", "carol")) {
            twoParties(g);
            DiplomacyData data = g.data();
            Party reds = data.partyByName(west(), "Reds");
            Party blues = data.partyByName(west(), "Blues");
            // alice joined first and leads before any election.
            assertEquals("alice", data.leader(west()));

            g.run("alice", "/casusbelli election start west");
            assertTrue(said(g, "carol").contains("The polls are open in"), said(g, "carol"));
            // alice votes from the Election screen, the others by command.
            g.run("alice", "/casusbelli parliament");
            g.click("Vote in the election");
            assertTrue(screen(g).contains("Blues"), screen(g));
            g.click("Reds");
            assertTrue(said(g, "alice").contains("You voted for"), said(g, "alice"));
            g.run("bob", "/casusbelli election vote Reds");
            g.run("carol", "/casusbelli election vote Blues");
            // carol's second vote, for another party, is refused because her first one stands.
            g.run("carol", "/casusbelli election vote Reds");
            assertTrue(said(g, "carol").contains("You have already voted in this election."));

            // A null player runs the command as the console.
            g.run(null, "/casusbelli election close west");
            Government gov = data.government(west());
            // 2 : 1 of 5 seats by largest remainder: quotas 3.33 and 1.67 give 3 and 2.
            assertEquals(3, gov.seatsFor(reds.id()));
            assertEquals(2, gov.seatsFor(blues.id()));
            assertEquals(reds.id(), gov.rulingParty());
            // Reds won and bob founded Reds, so leadership moves from alice to bob.
            assertEquals("bob", data.leader(west()), "the winner's leader leads");
            assertTrue(said(g, "alice").contains("now leads the empire"), said(g, "alice"));
            assertTrue(said(g, "alice").contains("A new term of 1 years begins. The next election is due in year 1."));
            // The election closes on day 0, and one year of two days puts the term's end at day 2.
            assertEquals(2, gov.termEndsAtDay());

            // The term calendar: a warning within the year, one the day before, then the polls.
            g.ticks(20);
            // Twenty ticks let the once-a-second check run; with a two-day year the term's end
            // already falls within the year.
            assertTrue(said(g, "carol").contains("The government's term ends within the year."));
            // 24_000 ticks is one full day, making this day 1, the day before the term ends.
            g.server().overworld().setDayTime(24_000);
            g.ticks(20);
            assertTrue(said(g, "carol").contains("The government's term ends tomorrow."));
            assertNull(data.election(west()));
            // Day 2 is the term's end, which opens the polls without a command.
            g.server().overworld().setDayTime(48_000);
            g.ticks(20);
            assertNotNull(data.election(west()), "the term's end opens the polls");
            g.run(null, "/casusbelli election close west");
            assertTrue(said(g, "bob").contains("Nobody voted. The election is void"));
            // With nobody voting, the term moves on by one year of two days, from 2 to 4.
            assertEquals(4, gov.termEndsAtDay(), "a void election postpones the term a year");

            // An early election, called by the leader from the Parliament screen, costs reputation.
            int before = data.reputation(west());
            // bob now leads, so the client switches to him before the button is offered.
            as(g, "bob");
            g.run("bob", "/casusbelli parliament");
            g.click("Call an early election");
            assertNotNull(data.election(west()));
            // The drop of 10 matches early_election_cost in this test's config.
            assertEquals(before - 10, data.reputation(west()));
            assertTrue(said(g, "carol").contains("bob has called an early election, at a cost of 10 reputation."));
        }
    }

    @Test
    void job11CensureAndAutocracy(@TempDir Path dir) throws Exception {
        // autocracy_min_votes = 3 and 60% mean three unanimous votes qualify: 3 of 3 is 100%, at
        // least 60%.
        TestGame.config(dir, "[reputation]\ndecay_interval_seconds = 0\n[politics]\ncensure_reputation_gate = 10000\nautocracy_min_votes = 3\nautocracy_threshold_percent = 60\n");
        try (TestGame g = TestGame.start(dir, "alice:4", "bob", "carol")) {
            twoParties(g);
            DiplomacyData data = g.data();
            g.run(null, "/casusbelli election start west");
            for (String voter : List.of("alice", "bob", "carol")) g.run(voter, "/casusbelli election vote Reds");
            g.run(null, "/casusbelli election close west");
            assertTrue(said(g, "bob").contains("With 100% of the vote, the leader may now proclaim an autocracy."));

            g.run("carol", "/casusbelli autocracy");
            // carol is not the leader, so her attempt fails and the form stays a republic.
            assertTrue(said(g, "carol").contains("Only the leader of your empire can proclaim an autocracy."));
            int before = data.reputation(west());
            g.run("bob", "/casusbelli autocracy");
            Government gov = data.government(west());
            assertEquals(Government.Form.AUTOCRACY, gov.form());
            // No autocracy cost is set in this config, so the 25 taken here is the one the mod
            // applies without it.
            assertEquals(before - 25, data.reputation(west()));
            // An autocracy has no term, shown as an end day of 0.
            assertEquals(0, gov.termEndsAtDay());
            assertTrue(said(g, "alice").contains("is now an autocracy! bob rules alone."), said(g, "alice"));
            g.run(null, "/casusbelli election start west");
            // The console's start is refused while the form is AUTOCRACY, so no election exists.
            assertNull(data.election(west()), "an autocracy holds no elections");

            // The console ends the autocracy for west; the same Government object then reports
            // REPUBLIC.
            g.run(null, "/casusbelli autocracy end west");
            assertEquals(Government.Form.REPUBLIC, gov.form());
            assertTrue(said(g, "carol").contains("It is a republic again."));

            // carol's Blues table a motion; alice votes from the Censure screen.
            g.run("carol", "/casusbelli censure");
            assertTrue(said(g, "bob").contains("has tabled a motion of censure against"), said(g, "bob"));
            g.run("alice", "/casusbelli parliament");
            g.click("Vote on the censure motion");
            // The screen counts no votes yet: carol tabled the motion but has not voted on it.
            assertTrue(screen(g).contains("0 for, 0 against"), screen(g));
            g.click("In favour");
            assertTrue(said(g, "alice").contains("You voted in favour of the motion of censure."));
            g.run("carol", "/casusbelli censure yes");
            g.run("bob", "/casusbelli censure no");
            // bob's second vote is refused, so the tally stays 2 for (alice, carol) and 1 against
            // (bob).
            g.run("bob", "/casusbelli censure yes");
            assertTrue(said(g, "bob").contains("You have already voted on this motion."));

            // The motion's deadline passes: it closes on the next second's tick.
            CensureMotion motion = data.censure(west());
            // The deadline is wall-clock milliseconds; saving the motion, setting it one
            // millisecond in the past and loading it back makes it due without waiting.
            net.minecraft.nbt.CompoundTag saved = motion.save();
            saved.putLong("Deadline", System.currentTimeMillis() - 1);
            data.setCensure(west(), CensureMotion.load(saved));
            g.ticks(20);
            assertNull(data.censure(west()));
            // 2 of 3 is 67%, above the 51% needed, so the motion carries.
            assertTrue(said(g, "bob").contains("2 for, 1 against (67% in favour, 51% needed)"), said(g, "bob"));
            assertTrue(said(g, "bob").contains("The motion is carried! The government falls."));
            // A ruling party of 0 means no party rules after the government falls.
            assertEquals(0, gov.rulingParty());
            assertNotNull(data.election(west()), "a carried motion opens an election");
        }
    }

    @Test
    void job12ManagingEmpires(@TempDir Path dir) throws Exception {
        try (TestGame g = TestGame.start(dir, "alice:4", "bob")) {
            // Founding, renaming and dissolving are written to this file's empire list, which
            // empireList reads back.
            Path file = dir.resolve("config/casusbelli-server.toml");
            g.client().pressKey("g");
            g.ticks(1);
            g.click("Found or edit empires");
            // The two default empires count toward a limit of four.
            assertTrue(screen(g).contains("Empires: 2 of 4"), screen(g));
            g.click("Found a new empire");
            g.client().type("Gallic Empire");
            g.click("Tag");
            g.client().type("[GAL]");
            g.click("Colour"); // red -> gold
            g.click("Found empire");
            // Entries read id|name|colour|tag; the new id is the name lowercased without spaces,
            // "Gallic Empire" giving "gallicempire", while defaults keep "(default)" as their
            // name.
            assertEquals("list = [\"west|(default)|red|[WRE] \", \"east|(default)|dark_purple|[BZE] \", "
                    + "\"gallicempire|Gallic Empire|gold|[GAL] \"]", empireList(file));
            assertTrue(said(g, "bob").contains("has been founded by alice!"), said(g, "bob"));
            assertTrue(screen(g).contains("Empires: 3 of 4"), screen(g));

            g.click("Gallic Empire");
            // Typing appends to the existing name, so the result is "Gallic Empire Reborn".
            g.client().type(" Re|born"); // "|" separates a definition's fields and is dropped
            g.click("Save changes");
            assertTrue(empireList(file).contains("|Gallic Empire Reborn|gold|[GAL] \"]"), empireList(file));
            assertTrue(said(g, "bob").contains("is now known as"), said(g, "bob"));

            g.click("Gallic Empire Reborn");
            g.click("Dissolve");
            // Dissolving asks for confirmation first; the list is unchanged until "Really
            // dissolve" is clicked.
            assertTrue(screen(g).contains("Really dissolve Gallic"), screen(g));
            g.click("Really dissolve");
            assertEquals("list = [\"west|(default)|red|[WRE] \", \"east|(default)|dark_purple|[BZE] \"]", empireList(file));
            assertTrue(said(g, "bob").contains("has been dissolved."), said(g, "bob"));
            // Dissolving removes the faction from the live list too, not only from the file.
            assertEquals(2, Faction.all().size());

            // A player without the permission level is not offered the page.
            as(g, "bob");
            g.client().pressKey("g");
            g.ticks(1);
            assertTrue(screen(g).contains("Join " + EAST), screen(g));
            assertFalse(screen(g).contains("Found or edit empires"), screen(g));
        }
    }

    @Test
    void job13Chronicle(@TempDir Path dir) {
        try (TestGame g = TestGame.start(dir, "alice:4", "bob")) {
            join(g, "bob", EAST);
            join(g, "alice", WEST);
            g.run("alice", "/condemn east border raids");
            g.run("alice", "/preparewar east");
            g.run("alice", "/declarewar east");
            g.run("alice", "/propose west Tax raise the grain tax");
            // The console ends law 1 with no votes cast, which rejects it and archives that
            // result.
            g.run(null, "/endvote 1");
            List<Archive.Entry> archive = g.data().archive();
            // Newest first.
            assertEquals(List.of("casusbelli.archive.law_rejected", "casusbelli.archive.declare_war",
                            "casusbelli.archive.prepare_war", "casusbelli.archive.condemn"),
                    archive.stream().map(Archive.Entry::key).toList());
            assertEquals(Archive.Kind.LAW, archive.get(0).kind());
            assertEquals(Archive.Kind.WAR, archive.get(3).kind());
            // A condemnation stores the condemning empire's name, the target's name and the reason
            // as its arguments.
            assertEquals(List.of(WEST, EAST, "border raids"), archive.get(3).args());

            g.run("alice", "/casusbelli history");
            String shown = screen(g);
            assertTrue(shown.contains("condemned"), shown);
            assertTrue(shown.contains("declared war on"), shown);
            assertTrue(shown.contains("Law #1 \"Tax\" was rejected"), shown);

            g.client().pressKey("escape");
            g.client().pressKey("g");
            g.ticks(1);
            g.click("Archive");
            // The Archive tab shows the same entries as /casusbelli history.
            assertTrue(screen(g).contains("prepared for war against"), screen(g));
        }
    }

    @Test
    void job14ScreensAndKeys(@TempDir Path dir) {
        try (TestGame g = TestGame.start(dir, "alice:4", "bob")) {
            join(g, "bob", EAST);
            join(g, "alice", WEST);
            // Each pair is a key and the simple class name of the screen it must open.
            String[][] keys = {{"g", "DiplomacyScreen"}, {"l", "LawsScreen"}, {"p", "ParliamentScreen"}};
            for (String[] key : keys) {
                g.client().pressKey(key[0]);
                g.ticks(1);
                assertEquals(key[1], g.client().screen.getClass().getSimpleName());
                g.client().pressKey("escape");
                // Escape closes the screen, leaving none open before the next key.
                assertNull(g.client().screen);
            }
            String[][] commands = {{"/diplomacygui", "DiplomacyScreen"}, {"/lawsgui", "LawsScreen"},
                    {"/casusbelli parliament", "ParliamentScreen"}, {"/casusbelli history", "ArchiveScreen"}};
            for (String[] command : commands) {
                // Commands open the screen without extra ticks, unlike the keys above.
                g.run("alice", command[0]);
                assertEquals(command[1], g.client().screen.getClass().getSimpleName());
            }
            // The tab bar switches screens.
            String[][] tabs = {{"Senate", "LawsScreen"}, {"Parliament", "ParliamentScreen"},
                    {"Empire", "DiplomacyScreen"}, {"Archive", "ArchiveScreen"}};
            // Each tab click replaces the open screen; the loop ends on ArchiveScreen.
            for (String[] tab : tabs) {
                g.click(tab[0]);
                assertEquals(tab[1], g.client().screen.getClass().getSimpleName());
            }
            // The open screen rebuilds when a sync arrives from someone else's act.
            assertFalse(screen(g).contains("condemned"));
            g.run("bob", "/condemn west stolen grain");
            // The condemnation by bob reaches alice's open Archive screen, which redraws with the
            // new entry.
            assertTrue(screen(g).contains("Byzantine Empire condemned Western Roman Empire"), screen(g));

            // Another server's empire names, synced here, are forgotten when the client leaves it.
            Faction.applyRemote(List.of("west|Rome|gold|[ROM] "));
            Faction.define("west|Rome|gold|[ROM] ");
            ClientDiplomacyState.reset();
            // After reset the display name is the default again despite both calls naming it Rome.
            assertEquals(WEST, west().displayName().getString());
        }
    }

    @Test
    void job15OfficeTitles(@TempDir Path dir) {
        try (TestGame g = TestGame.start(dir, "alice:4", "bob")) {
            join(g, "alice", WEST);
            join(g, "bob", WEST);
            as(g, "alice");
            // alice joined first, so she leads and her display name carries the [President] title.
            assertTrue(player(g, "alice").getDisplayName().getString().contains("[President] alice"),
                    player(g, "alice").getDisplayName().getString());
            assertFalse(player(g, "bob").getDisplayName().getString().contains("President"));
            List<String> shown = g.game.show();
            assertTrue(shown.contains("tab [President] alice"), shown.toString());
            // In the tab list a non-leader shows the empire's tag instead of a title.
            assertTrue(shown.contains("tab [WRE] bob"), shown.toString());

            // The console hands leadership to bob; both players' names and tab entries update at
            // once.
            g.run(null, "/changeleader west bob");
            assertTrue(player(g, "bob").getDisplayName().getString().contains("[President] bob"));
            assertFalse(player(g, "alice").getDisplayName().getString().contains("President"));
            shown = g.game.show();
            assertTrue(shown.contains("tab [President] bob"), shown.toString());
            assertTrue(shown.contains("tab [WRE] alice"), shown.toString());
        }
    }

    @Test
    void job16BossBar(@TempDir Path dir) throws Exception {
        // WAR_AND_IMMINENT shows a bar only in war or imminent war, so tension alone shows none.
        TestGame.config(dir, "[features]\nboss_bar = \"WAR_AND_IMMINENT\"\n");
        try (TestGame g = TestGame.start(dir, "alice:4", "bob")) {
            join(g, "bob", EAST);
            join(g, "alice", WEST);
            g.run("alice", "/condemn east spies");
            assertFalse(g.game.show().toString().contains("bossbar"), "no bar while tension rises");
            g.run("alice", "/preparewar east");
            assertTrue(g.game.show().contains("bossbar [YELLOW] War Is Imminent - " + EAST), g.game.show().toString());

            // Peace made behind the bar's back shows once /updatebossbar runs.
            g.data().setState(west(), east(), DiplomaticState.PAZ);
            g.run(null, "/updatebossbar");
            assertFalse(g.game.show().toString().contains("bossbar"), g.game.show().toString());

            Path file = dir.resolve("config/casusbelli-server.toml");
            // Switching the mode to ALWAYS takes effect after a restart, which reloads the config.
            Files.writeString(file, Files.readString(file).replace("\"WAR_AND_IMMINENT\"", "\"ALWAYS\""));
            TestGame again = g.restart();
            // The peace set above survived the restart, so the always-on bar reads At Peace in
            // green.
            assertTrue(again.game.show().toString().contains("bossbar [GREEN] At Peace"), again.game.show().toString());
            // g is closed by the try; the restarted game is closed separately here.
            again.close();
        }
    }

    @Test
    void job17Persistence(@TempDir Path dir) {
        try (TestGame g = TestGame.start(dir, "alice:4", "bob")) {
            join(g, "bob", EAST);
            join(g, "alice", WEST);
            g.run("alice", "/condemn east spies");
            g.run("alice", "/propose west Tax raise the grain tax");
            g.run("alice", "/vote 1 yes");
            g.run("alice", "/casusbelli party create Reds");
            g.run(null, "/casusbelli election start west");
            g.run("alice", "/casusbelli election vote Reds");
            int reputation = g.data().reputation(west());

            // Everything below reads from the restarted game to check what was saved.
            TestGame again = g.restart();
            DiplomacyData data = again.data();
            // The condemnation left the pair in TENSO, and the restart kept it.
            assertEquals(DiplomaticState.TENSO, data.state(west(), east()));
            assertEquals("alice", data.leader(west()));
            assertEquals("bob", data.leader(east()));
            assertEquals(reputation, data.reputation(west()));
            LawSystem.Law law = data.law(1);
            assertEquals("Tax", law.title());
            assertTrue(law.isActive());
            assertEquals(1, law.votesYes());
            Party reds = data.partyByName(west(), "Reds");
            assertTrue(reds.members().containsKey(player(again, "alice").getUUID()));
            // The open election and alice's vote in it both survive the restart.
            assertTrue(data.election(west()).hasVoted(player(again, "alice").getUUID()));
            // The newest entry is still the condemnation, so none of the later steps added an
            // archive entry.
            assertEquals("casusbelli.archive.condemn", data.archive().get(0).key());

            // The players find it all again through the mod.
            again.run("alice", "/vote 1 yes");
            again.run("alice", "/casusbelli party list");
            again.run("alice", "/lawsgui");
            assertTrue(screen(again).contains("Tax"), screen(again));
            again.run("alice", "/declarewar east");
            // From TENSO a declaration is refused; only GUERRA_IMINENTE allows it.
            assertEquals(DiplomaticState.TENSO, data.state(west(), east()), "war still needs the imminent step");
            again.run("alice", "/preparewar east");
            assertEquals(DiplomaticState.GUERRA_IMINENTE, data.state(west(), east()));
            String alice = String.join("\n", again.lines("alice"));
            assertTrue(alice.contains("Reds"), alice);
            assertTrue(alice.contains("already voted"), alice);
            assertTrue(again.game.show().contains("tab [President] alice"), again.game.show().toString());
            again.close();
        }
    }

    @Test
    void job18Config(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/casusbelli-server.toml");
        Path world = dir.resolve("world/serverconfig/casusbelli-server.toml");
        // No try-with-resources here because g is replaced on each restart; the finally closes the
        // latest one.
        TestGame g = TestGame.start(dir, "alice:4");
        try {
            join(g, "alice", WEST);
            // Without a config file the mod writes defaults: the vanilla bell at volume 1.0.
            assertEquals(List.of(new ServerPlayer.PlayedSound("minecraft:block.note_block.bell", 1.0F)),
                    announce(g), "defaults: vanilla sounds at full volume");
            String defaults = Files.readString(file);
            assertTrue(defaults.contains("mode = \"MINECRAFT\""), defaults);

            // Three edits to config/: custom sound mode, half volume and five votes to decide a
            // law.
            Files.writeString(file, defaults.replace("mode = \"MINECRAFT\"", "mode = \"CUSTOM\"")
                    .replace("sound_volume = 1.0", "sound_volume = 0.5").replace("votes_to_decide = 3", "votes_to_decide = 5"));
            g = g.restart();
            assertEquals(List.of(new ServerPlayer.PlayedSound("casusbelli:announce", 0.5F)), announce(g));
            // The game's output logs each sound played with its id and volume.
            assertTrue(g.out.contains("[alice sound] casusbelli:announce 0.5"), g.all());
            assertTrue(lawsScreen(g).contains("5 votes decide a law"), "votes_to_decide read from config/");

            // The world's own copy wins over config/.
            Files.createDirectories(world.getParent());
            // The world copy keeps votes_to_decide = 3 from the defaults, so its 3 showing below
            // proves the world file is read instead of config/, not merged with it.
            Files.writeString(world, defaults.replace("mode = \"MINECRAFT\"", "mode = \"NONE\""));
            g = g.restart();
            assertEquals(List.of(), announce(g), "NONE plays nothing");
            assertTrue(lawsScreen(g).contains("3 votes decide a law"), lawsScreen(g));

            // A value out of its range reads as its default.
            Files.writeString(world, defaults.replace("sound_volume = 1.0", "sound_volume = 7.5")
                    .replace("votes_to_decide = 3", "votes_to_decide = 0"));
            g = g.restart();
            assertEquals(List.of(new ServerPlayer.PlayedSound("minecraft:block.note_block.bell", 1.0F)), announce(g));
            assertTrue(lawsScreen(g).contains("3 votes decide a law"), "votes_to_decide = 0 is out of range");
        } finally {
            g.close();
        }
    }

    /** The empire list line of the config file. */
    static String empireList(Path file) throws Exception {
        // Lines are trimmed before matching, and a file without the line yields an empty string.
        return Files.readAllLines(file).stream().map(String::trim).filter(l -> l.startsWith("list =")).findFirst().orElse("");
    }

    static String lawsScreen(TestGame g) {
        // Opens the Laws screen as alice and returns its text.
        g.run("alice", "/lawsgui");
        return screen(g);
    }

    /** alice announces; the sounds she hears, without the message clicks. */
    static List<ServerPlayer.PlayedSound> announce(TestGame g) {
        ServerPlayer alice = player(g, "alice");
        // Clearing first leaves only the sounds from this one announcement.
        alice.sounds.clear();
        g.run("alice", "/announce west hear ye");
        assertTrue(said(g, "alice").contains("hear ye"));
        // Sounds whose id ends in "click" are dropped, leaving the announcement sound alone.
        return alice.sounds.stream().filter(s -> !s.id().endsWith("click")).toList();
    }
}
