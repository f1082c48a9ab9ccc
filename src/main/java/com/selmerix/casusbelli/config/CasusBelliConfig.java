/*
 * Defines the whole server configuration in one static initializer, which walks a NeoForge
 * ModConfigSpec builder through nine pushed sections (empires, reputation, alliances, laws,
 * timers, permissions, politics, features, sounds) and then builds SPEC from it. Each entry the
 * builder returns is kept in a private static field, and the public static getters read the
 * current value back from that field. Some getters convert along the way: seconds become
 * milliseconds, a stored name becomes a Team.Visibility, and a double becomes a float. Order
 * inside the initializer matters, because comment() attaches to whatever is defined or pushed
 * next, and every push is closed by a pop before build(). The sound entries are not written out by
 * hand but generated from the ModSound constants.
 */
package com.selmerix.casusbelli.config;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.ModSound;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.world.scores.Team;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The whole server-side configuration.
 */
public final class CasusBelliConfig {
    /**
     * The built spec, assigned only at the very end of the static initializer after every entry
     * below has been defined on the builder, so each field here is an entry of this spec.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Raw empire lines in id|name|colour|tag form, typed as List<? extends String> because that is
     * what defineList returns; empireDefinitions narrows the element type for callers.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> EMPIRES;

    /**
     * Range 1 to 16 with a default of 4, which matches the 'more than four' wording in the list's
     * own comment.
     */
    private static final ModConfigSpec.IntValue MAX_EMPIRES;

    /**
     * Defaults to false, so members of one empire cannot hurt each other unless the file turns it
     * on.
     */
    private static final ModConfigSpec.BooleanValue FRIENDLY_FIRE;

    /**
     * Team nametag visibility, stored as the name of a {@link Team.Visibility}.
     */
    private static final ModConfigSpec.ConfigValue<String> NAME_TAG_VISIBILITY;

    /**
     * Starting reputation may be negative (-10000..10000), whereas the penalty and bonus entries
     * that follow are all stored as non-negative magnitudes in 0..10000.
     */
    private static final ModConfigSpec.IntValue STARTING_REPUTATION;
    private static final ModConfigSpec.IntValue CONDEMN_PENALTY;
    private static final ModConfigSpec.IntValue WAR_PENALTY;
    private static final ModConfigSpec.IntValue TRADE_BONUS;
    private static final ModConfigSpec.IntValue LAW_APPROVED_BONUS;
    private static final ModConfigSpec.IntValue DEESCALATION_BONUS;
    /**
     * Boolean switch; the wording of its comment ties the reset to an election that actually
     * installs a government.
     */
    private static final ModConfigSpec.BooleanValue RESET_REPUTATION_ON_ELECTION;
    /**
     * 0 is allowed here and is documented as switching off reputation's effect on the senate
     * entirely.
     */
    private static final ModConfigSpec.IntValue REPUTATION_PER_VOTE;
    private static final ModConfigSpec.IntValue MAX_EXTRA_VOTES;
    /**
     * Both interval entries hold whole seconds up to 86400 (one day); their getters hand back
     * milliseconds, and a stored 0 stays 0.
     */
    private static final ModConfigSpec.IntValue DECAY_INTERVAL_SECONDS;
    private static final ModConfigSpec.IntValue WAR_WEARINESS_INTERVAL_SECONDS;

    /**
     * Alliance entries: one switch, two structural limits and three reputation amounts, all in the
     * 'alliances' section.
     */
    private static final ModConfigSpec.BooleanValue ALLIANCES_ENABLED;
    private static final ModConfigSpec.IntValue MAX_ALLIANCES;
    private static final ModConfigSpec.IntValue ALLIANCE_MIN_EMPIRES;
    private static final ModConfigSpec.IntValue ALLIANCE_HONOURED_BONUS;
    private static final ModConfigSpec.IntValue ALLIANCE_REFUSED_PENALTY;
    private static final ModConfigSpec.IntValue ALLIANCE_BROKEN_PENALTY;

    /**
     * Master volume as a double in 0.0..1.0; soundVolume narrows it to float.
     */
    private static final ModConfigSpec.DoubleValue SOUND_VOLUME;

    /**
     * Law-vote entries; vote duration accepts 0, unlike the request, founding, election and
     * censure timers, which all have a non-zero floor.
     */
    private static final ModConfigSpec.IntValue VOTES_TO_DECIDE;
    private static final ModConfigSpec.BooleanValue ONE_VOTE_AT_A_TIME;
    private static final ModConfigSpec.IntValue VOTE_DURATION_SECONDS;
    private static final ModConfigSpec.IntValue REQUEST_EXPIRY_SECONDS;

    /**
     * Operator level in 0..4, compared by callers against a command source's permission level.
     */
    private static final ModConfigSpec.IntValue ADMIN_PERMISSION_LEVEL;
    private static final ModConfigSpec.BooleanValue LEADER_ONLY_ACTIONS;

    /**
     * Politics entries: one master switch, membership floors, timers, percentage thresholds and
     * reputation costs, all in the 'politics' section.
     */
    private static final ModConfigSpec.BooleanValue POLITICS_ENABLED;
    private static final ModConfigSpec.IntValue MIN_EMPIRE_MEMBERS;
    private static final ModConfigSpec.IntValue MIN_PARTY_MEMBERS;
    private static final ModConfigSpec.IntValue FOUNDING_WINDOW_SECONDS;
    private static final ModConfigSpec.IntValue ELECTION_DURATION_SECONDS;
    private static final ModConfigSpec.IntValue PARLIAMENT_SEATS;
    /**
     * Both autocracy and censure thresholds are whole percentages whose range starts at 50, so
     * none of them can be set below half of the votes cast.
     */
    private static final ModConfigSpec.IntValue AUTOCRACY_THRESHOLD;
    private static final ModConfigSpec.IntValue AUTOCRACY_MIN_VOTES;
    private static final ModConfigSpec.IntValue AUTOCRACY_REPUTATION_COST;
    private static final ModConfigSpec.IntValue CENSURE_THRESHOLD_AUTOCRACY;
    private static final ModConfigSpec.IntValue CENSURE_THRESHOLD_REPUBLIC;

    /**
     * Capacity of the event chronicle; 0 is the documented off value.
     */
    private static final ModConfigSpec.IntValue ARCHIVE_SIZE;

    /**
     * Calendar entries: days per year times term years gives the term length in Minecraft days,
     * e.g. 20 x 4 = 80 with the defaults.
     */
    private static final ModConfigSpec.IntValue DAYS_PER_YEAR;
    private static final ModConfigSpec.IntValue TERM_YEARS;
    private static final ModConfigSpec.IntValue EARLY_ELECTION_COST;
    private static final ModConfigSpec.IntValue CENSURE_REPUTATION_GATE;
    private static final ModConfigSpec.IntValue CENSURE_DURATION_SECONDS;

    /**
     * Enum-backed entries; defineEnum stores the constant's name in the file and parses it back
     * into BossBarMode or SoundMode on load.
     */
    private static final ModConfigSpec.EnumValue<BossBarMode> BOSS_BAR_MODE;
    private static final ModConfigSpec.EnumValue<SoundMode> SOUND_MODE;

    /**
     * The vanilla sound id each {@link ModSound} plays under {@link SoundMode#MINECRAFT}.
     */
    private static final Map<ModSound, ModConfigSpec.ConfigValue<String>> VANILLA_SOUNDS =
            new EnumMap<>(ModSound.class);

    static {
        // Single builder for the whole spec; entries appear in the generated file in the order
        // they are defined here, so this order is also the file layout.
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // A comment given just before push() labels the section being opened rather than an entry,
        // so these lines head the 'empires' table.
        builder.comment(
                "Casus Belli",
                "",
                "This file is sent to every player who connects, so the names and colours",
                "below are what they will see - nobody has to configure anything client-side.",
                "",
                "To give one world its own settings, copy this file to",
                "  <world>/serverconfig/casusbelli-server.toml",
                "That copy wins for that world. Without one, every world uses this file."
        ).push("empires");

        // No define follows this comment() directly in the chain; the builder holds the text and
        // attaches it to the next entry, the empire list.
        builder.comment(
                "Empires, one line each:  id|name|colour|tag",
                "",
                "  id     - never change it. It is the scoreboard team and the key in every",
                "           save; changing it orphans everyone standing in that empire.",
                "  name   - what players see. Leave it as (default) for the mod's own name,",
                "           which is translated into each player's game language.",
                "  colour - one of the 16 Minecraft colours: black, dark_blue, dark_green,",
                "           dark_aqua, dark_red, dark_purple, gold, gray, dark_gray, blue,",
                "           green, aqua, red, light_purple, yellow, white",
                "  tag    - shown before a member's name in chat and on their nametag.",
                "",
                "Two more, ready to paste, both real breakaway Roman empires:",
                "  \"gaul|Gallic Empire|dark_green|[GAL] \"",
                "  \"palmyra|Palmyrene Empire|gold|[PAL] \"",
                "",
                "Every extra empire is another side to every war, election and treaty, so the",
                "list is capped. Raise max_empires if you want more than four."
        );
        // The default holds the two built-in empires. The element predicate accepts any non-blank
        // String and rejects anything else, so the id|name|colour|tag shape of a line is not
        // checked by the spec itself.
        EMPIRES = builder.defineList(
                "list",
                List.of(
                    Faction.DEFAULT_WEST,
                    Faction.DEFAULT_EAST
                ),
                raw -> raw instanceof String text && !text.isBlank()
        );
        MAX_EMPIRES = builder.comment(
                "How many entries of 'list' are used. Anything past this is ignored, with a",
                "line in the log saying so."
        ).defineInRange("max_empires", 4, 1, 16);

        FRIENDLY_FIRE = builder
                .comment("Whether members of the same empire can hurt each other.")
                .define("friendly_fire", false);

        // The validator accepts only strings Team.Visibility.byName can resolve, so a misspelt
        // value is rejected when the file is read; the getter still has its own fallback.
        NAME_TAG_VISIBILITY = builder.comment(
                "Who can see an empire member's nametag: always, never, hideForOtherTeams, hideForOwnTeam"
        ).define("name_tag_visibility", "always", CasusBelliConfig::isValidVisibility);

        // Closes 'empires'; each later section is opened with push and closed with pop in the same
        // way, and a missing pop would nest the next section inside this one.
        builder.pop();

        builder.comment(
                "Reputation is a plain number per empire, shown in the diplomacy menu."
        ).push("reputation");

        // Starting value used for new worlds and, per reset_on_election, for reinstalled
        // governments.
        STARTING_REPUTATION = builder.comment("What each empire starts a new world with.")
                .defineInRange("starting", 100, -10000, 10000);
        CONDEMN_PENALTY = builder.comment("Reputation the condemned empire loses. Set to 0 to disable.")
                .defineInRange("condemn_penalty", 10, 0, 10000);
        WAR_PENALTY = builder.comment("Reputation the aggressor loses for declaring war.")
                .defineInRange("war_penalty", 20, 0, 10000);
        TRADE_BONUS = builder.comment(
                "Reputation both empires gain when a trade agreement is accepted. The empire",
                "that proposes it does not get it until the other one says yes."
        ).defineInRange("trade_bonus", 10, 0, 10000);
        // Paid per approved law; the comment makes a timed-out vote pay nothing, so callers must
        // tell a decided vote from an expired one.
        LAW_APPROVED_BONUS = builder.comment(
                "Reputation an empire gains for each law its senate approves. A vote that ran",
                "out of time pays nothing, because nothing was decided. Set to 0 to disable."
        ).defineInRange("law_approved_bonus", 5, 0, 10000);
        DEESCALATION_BONUS = builder.comment(
                "Reputation for accepting a ceasefire or a peace treaty. Only the empire that",
                "accepts is paid - paying both would let two friendly leaders stage an",
                "ask-and-accept and farm it. Set to 0 to disable."
        ).defineInRange("deescalation_bonus", 15, 0, 10000);
        RESET_REPUTATION_ON_ELECTION = builder.comment(
                "Put reputation back to 'starting' whenever an election installs a government.",
                "Reputation belongs to whoever is governing, not to the land, so a new party",
                "inherits neither the credit nor the debts of the one it replaced. An election",
                "nobody voted in changes nothing and resets nothing. An autocracy holds no",
                "elections, so its standing only ever goes one way.",
                "Set to false if you would rather reputation follow the empire across governments."
        ).define("reset_on_election", true);
        // Default 50 means an empire 50 points above its starting reputation needs one vote fewer
        // and 50 below needs one more, capped by max_extra_votes.
        REPUTATION_PER_VOTE = builder.comment(
                "How much reputation is worth one vote in the senate.",
                "An empire this far above its starting reputation carries its laws with one",
                "vote fewer; this far below, it needs one more. Set to 0 to make reputation",
                "stop affecting the senate at all."
        ).defineInRange("reputation_per_vote", 50, 0, 10000);
        // Range 0..100; 0 means reputation can never add votes to what laws.votes_to_decide
        // requires.
        MAX_EXTRA_VOTES = builder.comment(
                "Most extra votes a discredited empire can ever be made to find, on top of",
                "laws.votes_to_decide. Without a ceiling a long losing streak makes its laws",
                "arithmetically impossible to pass."
        ).defineInRange("max_extra_votes", 3, 0, 100);
        // Range 0..86400 seconds; with the default 120 an empire drifts one point towards its
        // starting value every two minutes.
        DECAY_INTERVAL_SECONDS = builder.comment(
                "Seconds between one point of drift back towards the starting reputation.",
                "Every source of reputation in this mod is a one-off event and most of them",
                "are negative, so without a restoring force the number walks downwards until",
                "everything it feeds is pinned at its worst value. 0 turns drift off."
        ).defineInRange("decay_interval_seconds", 120, 0, 86400);
        // Same range and default as decay, so with defaults a war costs one point per two minutes
        // while drift pulls the value back at the same rate.
        WAR_WEARINESS_INTERVAL_SECONDS = builder.comment(
                "Seconds between one point of reputation lost while at war. This is what",
                "makes a long war cost a leader their standing - and eventually their job,",
                "since a discredited republic can be censured. 0 turns weariness off."
        ).defineInRange("war_weariness_interval_seconds", 120, 0, 86400);

        builder.pop();

        builder.comment(
                "Alliances. An alliance is a state between two empires, like war is - it sits",
                "one step below peace rather than on the ladder up to war.",
                "",
                "Two things follow from signing one, and they are the whole feature:",
                "  - you cannot condemn, mobilise against or declare war on an ally. To attack",
                "    one you must break the alliance first, in public, and then walk the whole",
                "    ladder back up - which is the cooling-off period, and costs reputation.",
                "  - when somebody declares war on your ally, you are called to honour it. You",
                "    are asked, not conscripted: honouring joins the war and pays reputation,",
                "    refusing costs reputation and breaks the alliance. Ignoring the request",
                "    until it expires counts as refusing, because it is."
        ).push("alliances");

        // Master switch for the whole 'alliances' section; the limits below are only meaningful
        // while it is true.
        ALLIANCES_ENABLED = builder.comment("Turn alliances off entirely.")
                .define("enabled", true);
        // Range 1..8, so an enabled alliance system always allows at least one alliance per
        // empire.
        MAX_ALLIANCES = builder.comment(
                "How many alliances one empire may hold at once.",
                "One is the point. With four empires and no limit everybody allies with",
                "everybody, nobody is ever anybody's second choice, and the whole thing stops",
                "meaning anything. At 1, choosing an ally is refusing the others."
        ).defineInRange("max_per_empire", 1, 1, 8);
        // Range 2..16, with the same upper bound as max_empires.
        ALLIANCE_MIN_EMPIRES = builder.comment(
                "How many empires the server needs before alliances are available at all.",
                "With three, one alliance leaves a single empire facing two - which is not a",
                "diplomatic situation, it is a pile-on. Four is where choosing a side starts to",
                "be a choice rather than an ambush, so that is the floor."
        ).defineInRange("min_empires", 4, 2, 16);
        ALLIANCE_HONOURED_BONUS = builder.comment(
                "Reputation for answering a call to arms. Paid for entering a war you did not",
                "start and did not have to join."
        ).defineInRange("honoured_bonus", 15, 0, 10000);
        // Default 25 is larger than the honoured bonus of 15, which is the relationship the
        // comment relies on.
        ALLIANCE_REFUSED_PENALTY = builder.comment(
                "Reputation lost for refusing one, or for letting it expire unanswered. Larger",
                "than the bonus on purpose: the promise has to be worth more kept than broken,",
                "or signing one costs nothing and means nothing."
        ).defineInRange("refused_penalty", 25, 0, 10000);
        ALLIANCE_BROKEN_PENALTY = builder.comment(
                "Reputation the empire that walks away from an alliance loses."
        ).defineInRange("broken_penalty", 20, 0, 10000);

        builder.pop();

        builder.push("laws");

        // Range 1..1000, so a vote always needs at least one vote on one side before it can close
        // early.
        VOTES_TO_DECIDE = builder
                .comment("Votes one side needs before the vote closes automatically.")
                .defineInRange("votes_to_decide", 3, 1, 1000);

        ONE_VOTE_AT_A_TIME = builder
                .comment("When true, a new law cannot be proposed while another is still being voted on.")
                .define("one_vote_at_a_time", true);

        // 0 is allowed and means no time limit; the getter then returns 0 milliseconds.
        VOTE_DURATION_SECONDS = builder.comment(
                "How long a law stays open for voting before closing on its own, in seconds.",
                "Whichever side is ahead when the time runs out wins; a tie counts as rejected.",
                "Set to 0 for no time limit - but note that with one_vote_at_a_time = true a vote",
                "nobody finishes then blocks every future proposal for good."
        ).defineInRange("vote_duration_seconds", 600, 0, 86400);

        builder.pop();

        builder.push("timers");
        // Floor of 10 seconds, so unlike the law vote there is no value here meaning 'never
        // expires'.
        REQUEST_EXPIRY_SECONDS = builder
                .comment("How long a ceasefire or peace request waits for an answer before expiring.")
                .defineInRange("request_expiry_seconds", 300, 10, 86400);
        builder.pop();

        builder.push("permissions");
        // Levels 0..4; the comment names the commands this gates.
        ADMIN_PERMISSION_LEVEL = builder.comment(
                "Permission level needed for the administrative commands",
                "(/setupteams, /changeleader, /endvote, /updatebossbar).",
                "0 = everyone, 2 = normal operator, 4 = owner."
        ).defineInRange("admin_permission_level", 2, 0, 4);
        LEADER_ONLY_ACTIONS = builder.comment(
                "When true, only an empire's leader may use its diplomatic commands and the",
                "action buttons in the menu. When false, any member of the empire may."
        ).define("leader_only_actions", true);
        builder.pop();

        builder.comment("Parties, and later elections and parliament. Phase one: founding parties.")
                .push("politics");

        POLITICS_ENABLED = builder.comment("Turn the whole political system off.")
                .define("enabled", true);

        // Range 1..1000; the floor of 1 keeps parties available in any empire with a member under
        // the default.
        MIN_EMPIRE_MEMBERS = builder.comment(
                "Members an empire needs before parties are available in it at all.",
                "Defaults to 1 so the feature is never invisible out of the box - a system",
                "that silently hides itself gets reported as broken. Raise it on a big server",
                "where three people cosplaying a parliament would be silly."
        ).defineInRange("min_empire_members", 1, 1, 1000);

        // Range 1..100; at 1 a party skips the forming stage entirely.
        MIN_PARTY_MEMBERS = builder.comment(
                "Founders a new party must gather before it becomes real.",
                "At 1 a party is founded the instant somebody starts one, and the whole",
                "forming stage never happens - which also means nothing stops one-man parties.",
                "Set it to 2 or 3 on a populated server to get that check back."
        ).defineInRange("min_party_members", 1, 1, 100);

        // Both this and the election duration have a 30-second floor and a one-day ceiling.
        FOUNDING_WINDOW_SECONDS = builder
                .comment("How long a new party has to gather those founders before it dissolves.")
                .defineInRange("founding_window_seconds", 600, 30, 86400);

        ELECTION_DURATION_SECONDS = builder
                .comment("How long an election stays open for voting.")
                .defineInRange("election_duration_seconds", 600, 30, 86400);

        // Range 2..1000 seats, used only for drawing results.
        PARLIAMENT_SEATS = builder.comment(
                "Seats in the chamber the results are drawn on. They are a picture of the",
                "vote share and decide nothing - the party with the most votes governs."
        ).defineInRange("parliament_seats", 200, 2, 1000);

        AUTOCRACY_THRESHOLD = builder.comment(
                "Share of the votes cast the winning party needs before its leader may",
                "proclaim an autocracy."
        ).defineInRange("autocracy_threshold_percent", 90, 50, 100);
        // Range 1..1000 with default 8, a floor on votes cast that applies before the percentage
        // threshold is looked at.
        AUTOCRACY_MIN_VOTES = builder.comment(
                "Votes that must actually have been cast for that offer to appear at all.",
                "Without a floor, three people voting 3-0 is 100% and hands somebody an",
                "autocracy by accident rather than by conquest."
        ).defineInRange("autocracy_min_votes", 8, 1, 1000);
        AUTOCRACY_REPUTATION_COST = builder
                .comment("Reputation the empire loses for proclaiming one.")
                .defineInRange("autocracy_reputation_cost", 25, 0, 10000);
        CENSURE_THRESHOLD_AUTOCRACY = builder
                .comment("Share of votes cast needed to bring an autocracy down.")
                .defineInRange("censure_threshold_autocracy", 80, 50, 100);
        // The range allows 50, even though the default of 51 is what keeps a dead heat from
        // passing.
        CENSURE_THRESHOLD_REPUBLIC = builder.comment(
                "Share needed to bring a republic's government down. 51 rather than 50 so a",
                "dead heat leaves the government standing - a tie is not a mandate."
        ).defineInRange("censure_threshold_republic", 51, 50, 100);
        // The maximum equals the default of 200, so the chronicle can be shrunk or disabled but
        // not made longer.
        ARCHIVE_SIZE = builder.comment(
                "How many events the chronicle keeps. The oldest falls off the end when the",
                "list is full - a history that only grows would put a whole server's past into",
                "every world save for ever. 0 turns the chronicle off entirely."
        ).defineInRange("archive_size", 200, 0, 200);

        // Range 1..1000 days, so a year is never zero days long.
        DAYS_PER_YEAR = builder.comment(
                "Minecraft days in one year of the empire's calendar. A day is twenty real",
                "minutes with the daylight cycle running, and sleeping through a night skips",
                "the rest of it - so an active server ages faster than an idle one."
        ).defineInRange("days_per_year", 20, 1, 1000);
        // Range 0..1000; 0 switches automatic terms off.
        TERM_YEARS = builder.comment(
                "How many years a government holds office before an election is called on its",
                "own. With the defaults that is 4 x 20 = 80 days, about 26 hours of world time.",
                "Set to 0 to switch terms off and go back to calling every election by hand.",
                "Note: with doDaylightCycle off the day never advances and no term ever ends."
        ).defineInRange("term_years", 4, 0, 1000);
        EARLY_ELECTION_COST = builder.comment(
                "Reputation the leader spends to dissolve the chamber and go to the country",
                "early. Without a price this is just the button a government presses to outrun",
                "a motion of censure it can see coming. 0 makes it free."
        ).defineInRange("early_election_cost", 10, 0, 10000);
        // Range -10000..10000, the same as starting reputation, so the gate can sit below zero.
        CENSURE_REPUTATION_GATE = builder.comment(
                "In a republic, a motion can only be tabled while the empire's reputation is",
                "below this. It is what ties the two systems together: a government that is",
                "governing well cannot be harassed with motions, a discredited one can.",
                "An autocracy can always be challenged, whatever its reputation."
        ).defineInRange("censure_reputation_gate", 50, -10000, 10000);
        CENSURE_DURATION_SECONDS = builder
                .comment("How long a motion stays open for voting.")
                .defineInRange("censure_duration_seconds", 600, 30, 86400);

        builder.pop();

        builder.push("features");
        // Default WAR_ONLY; the comment lists the modes the file accepts.
        BOSS_BAR_MODE = builder.comment(
                "When the boss bar showing the diplomatic state is on screen:",
                "  NEVER            - off entirely",
                "  WAR_ONLY         - only while the empires are at war (default)",
                "  WAR_AND_IMMINENT - from Imminent War onwards",
                "  ALWAYS           - always, peacetime included"
        ).defineEnum("boss_bar", BossBarMode.WAR_ONLY);

        // Double range 0.0..1.0 with default 1.0, so the mod plays at full volume unless the file
        // lowers it.
        SOUND_VOLUME = builder.comment(
                "How loud every sound the mod plays is, from 0.0 (silent) to 1.0 (full).",
                "Relative loudness between the sounds is kept, so this is one dial for the",
                "whole mod. The click that accompanies each message is half of this.",
                "",
                "Left at full. This is a master dial, and turning a whole mod down with it is",
                "a blunt way to fix one sound that was recorded too loud - the level of each of",
                "the mod's own sounds belongs in assets/casusbelli/sounds.json, where every entry",
                "takes its own \"volume\", and the level of a vanilla stand-in belongs in the",
                "choice of which sound to use. Turn this down for the whole mod, not for one."
        ).defineInRange("sound_volume", 1.0D, 0.0D, 1.0D);
        // Closes 'features'; the sound section that follows is a separate table.
        builder.pop();

        builder.comment("Which sounds the mod plays, and what the vanilla stand-ins are.").push("sounds");

        // Default MINECRAFT, so vanilla ids from the entries below are what play out of the box.
        SOUND_MODE = builder.comment(
                "  MINECRAFT - vanilla sounds, chosen below (default)",
                "  CUSTOM    - the mod's own sound files",
                "  NONE      - no sounds at all",
                "Volume is features.sound_volume either way."
        ).defineEnum("mode", SoundMode.MINECRAFT);

        // Held by the builder and attached to the first entry the loop below defines.
        builder.comment(
                "The vanilla sound each action falls back to under MINECRAFT. Any sound id the",
                "game knows works here, so these are not limited to the defaults. The last four",
                "were always vanilla and are used under CUSTOM too. An id the game does not",
                "know is reported in the log once and then simply does not play."
        );
        // Defines one string entry per ModSound constant, keyed by sound.key() and defaulting to
        // sound.defaultVanillaId(), and records it in VANILLA_SOUNDS. No validator is given, so
        // any string is accepted here.
        for (final ModSound sound : ModSound.values()) {
            VANILLA_SOUNDS.put(
                    sound,
                    builder.define(sound.key(), sound.defaultVanillaId())
            );
        }
        // Last pop before build(); every push in the initializer has now been closed.
        builder.pop();

        // build() runs after all entries are defined, so SPEC covers every section above.
        SPEC = builder.build();
    }

    /**
     * Private constructor; the class holds only static entries and getters.
     */
    private CasusBelliConfig() {
    }

    private static boolean isValidColor(final Object raw) {
        if (raw instanceof String name) {
            final ChatFormatting formatting = ChatFormatting.getByName(name);

            return formatting != null && formatting.isColor();
        }

        return false;
    }

    /**
     * Returns true only for a String that Team.Visibility.byName resolves; a non-String or an
     * unknown name fails validation.
     */
    private static boolean isValidVisibility(final Object raw) {
        return raw instanceof String name && Team.Visibility.byName(name) != null;
    }

    /**
     * Returns the list as the config entry holds it; the cast only narrows List<? extends String>
     * to List<String>.
     */
    public static List<String> empireDefinitions() {
        return (List<String>) EMPIRES.get();
    }

    public static int maxEmpires() {
        return MAX_EMPIRES.get();
    }

    /**
     * List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list do not reach
     * the config, and it throws NullPointerException on a null list or null element. set() runs
     * before save(), so the file written out holds the new list.
     */
    public static void setEmpireDefinitions(final List<String> definitions) {
        EMPIRES.set(List.copyOf(definitions));
        EMPIRES.save();
    }

    public static boolean friendlyFire() {
        return FRIENDLY_FIRE.get();
    }

    /**
     * Parses the stored name on every call, e.g. "hideForOwnTeam" gives HIDE_FOR_OWN_TEAM; a name
     * that does not resolve yields ALWAYS, which matches the default string.
     */
    public static Team.Visibility nameTagVisibility() {
        Team.Visibility visibility = Team.Visibility.byName(NAME_TAG_VISIBILITY.get());

        return visibility != null ? visibility : Team.Visibility.ALWAYS;
    }

    public static int startingReputation() {
        return STARTING_REPUTATION.get();
    }

    public static int condemnPenalty() {
        return CONDEMN_PENALTY.get();
    }

    public static int warPenalty() {
        return WAR_PENALTY.get();
    }

    public static int tradeBonus() {
        return TRADE_BONUS.get();
    }

    public static int lawApprovedBonus() {
        return LAW_APPROVED_BONUS.get();
    }

    public static int deescalationBonus() {
        return DEESCALATION_BONUS.get();
    }

    /**
     * True means callers should reset reputation to startingReputation when an election installs a
     * government.
     */
    public static boolean resetReputationOnElection() {
        return RESET_REPUTATION_ON_ELECTION.get();
    }

    /**
     * 0 disables the reputation-to-votes link, so callers dividing by this value must handle 0.
     */
    public static int reputationPerVote() {
        return REPUTATION_PER_VOTE.get();
    }

    public static int maxExtraVotes() {
        return MAX_EXTRA_VOTES.get();
    }

    /**
     * Seconds times 1000L in long arithmetic, e.g. the default 120 gives 120000 ms, and 0 gives 0
     * (drift off).
     */
    public static long reputationDecayIntervalMillis() {
        return DECAY_INTERVAL_SECONDS.get() * 1000L;
    }

    /**
     * Same conversion as decay: 120 gives 120000 ms, and 0 means no war weariness.
     */
    public static long warWearinessIntervalMillis() {
        return WAR_WEARINESS_INTERVAL_SECONDS.get() * 1000L;
    }

    /**
     * Narrows the stored double to float; the 0.0..1.0 range is kept, e.g. 1.0 returns 1.0f.
     */
    public static float soundVolume() {
        return SOUND_VOLUME.get().floatValue();
    }

    public static boolean alliancesEnabled() {
        return ALLIANCES_ENABLED.get();
    }

    /**
     * At least 1, because of the entry's range.
     */
    public static int maxAlliances() {
        return MAX_ALLIANCES.get();
    }

    public static int allianceMinEmpires() {
        return ALLIANCE_MIN_EMPIRES.get();
    }

    public static int allianceHonouredBonus() {
        return ALLIANCE_HONOURED_BONUS.get();
    }

    public static int allianceRefusedPenalty() {
        return ALLIANCE_REFUSED_PENALTY.get();
    }

    public static int allianceBrokenPenalty() {
        return ALLIANCE_BROKEN_PENALTY.get();
    }

    public static int votesToDecide() {
        return VOTES_TO_DECIDE.get();
    }

    public static boolean oneVoteAtATime() {
        return ONE_VOTE_AT_A_TIME.get();
    }

    /**
     * 0 stays 0 ms and still means no time limit, so callers must not treat it as an instant
     * deadline.
     */
    public static long voteDurationMillis() {
        return VOTE_DURATION_SECONDS.get() * 1000L;
    }

    /**
     * With the 10-second floor this is never below 10000 ms; the default 300 gives 300000 ms.
     */
    public static long requestExpiryMillis() {
        return REQUEST_EXPIRY_SECONDS.get() * 1000L;
    }

    public static int adminPermissionLevel() {
        return ADMIN_PERMISSION_LEVEL.get();
    }

    public static boolean leaderOnlyActions() {
        return LEADER_ONLY_ACTIONS.get();
    }

    public static boolean politicsEnabled() {
        return POLITICS_ENABLED.get();
    }

    public static int minEmpireMembers() {
        return MIN_EMPIRE_MEMBERS.get();
    }

    public static int minPartyMembers() {
        return MIN_PARTY_MEMBERS.get();
    }

    /**
     * The 30-second floor means at least 30000 ms; the default 600 gives 600000 ms.
     */
    public static long foundingWindowMillis() {
        return FOUNDING_WINDOW_SECONDS.get() * 1000L;
    }

    /**
     * Same floor and default as the founding window: 30000 ms minimum, 600000 ms by default.
     */
    public static long electionDurationMillis() {
        return ELECTION_DURATION_SECONDS.get() * 1000L;
    }

    public static int parliamentSeats() {
        return PARLIAMENT_SEATS.get();
    }

    /**
     * A whole percentage in 50..100, not a fraction.
     */
    public static int autocracyThresholdPercent() {
        return AUTOCRACY_THRESHOLD.get();
    }

    public static int autocracyMinVotes() {
        return AUTOCRACY_MIN_VOTES.get();
    }

    public static int autocracyReputationCost() {
        return AUTOCRACY_REPUTATION_COST.get();
    }

    public static int censureThresholdAutocracy() {
        return CENSURE_THRESHOLD_AUTOCRACY.get();
    }

    /**
     * A whole percentage in 50..100, default 51.
     */
    public static int censureThresholdRepublic() {
        return CENSURE_THRESHOLD_REPUBLIC.get();
    }

    /**
     * 0 means the chronicle is off; the value is never above 200.
     */
    public static int archiveSize() {
        return ARCHIVE_SIZE.get();
    }

    public static int daysPerYear() {
        return DAYS_PER_YEAR.get();
    }

    /**
     * 0 means no term ever ends on its own.
     */
    public static int termYears() {
        return TERM_YEARS.get();
    }

    public static int earlyElectionCost() {
        return EARLY_ELECTION_COST.get();
    }

    /**
     * May be negative; a republic can be challenged only while its reputation is below this value.
     */
    public static int censureReputationGate() {
        return CENSURE_REPUTATION_GATE.get();
    }

    /**
     * At least 30000 ms; the default 600 gives 600000 ms.
     */
    public static long censureDurationMillis() {
        return CENSURE_DURATION_SECONDS.get() * 1000L;
    }

    public static BossBarMode bossBarMode() {
        return BOSS_BAR_MODE.get();
    }

    public static SoundMode soundMode() {
        return SOUND_MODE.get();
    }

    /**
     * Reads the entry registered for this sound in the static loop, falling back to the sound's
     * built-in default id when the map has no entry for it.
     */
    public static String vanillaSoundId(final ModSound sound) {
        final ModConfigSpec.ConfigValue<String> value = VANILLA_SOUNDS.get(sound);

        return value == null ? sound.defaultVanillaId() : value.get();
    }

    /**
     * Config default is MINECRAFT; NONE silences every sound the mod plays.
     */
    public enum SoundMode {CUSTOM, MINECRAFT, NONE}

    /**
     * Formats with Locale.ROOT, so digits do not depend on the server's default locale; with two
     * active empires and defaults it gives "empires=2 rep=100 votes=3". The empire count comes
     * from Faction.active(), not from the size of the raw list.
     */
    public static String summary() {
        return String.format(
                Locale.ROOT,
                "empires=%d rep=%d votes=%d",
                Faction.active().size(),
                STARTING_REPUTATION.get(),
                VOTES_TO_DECIDE.get()
        );
    }
}
