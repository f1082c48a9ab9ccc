/*
 * Keeps each empire's term as an end day on the overworld day clock, where a day is 24000 ticks
 * and a year is daysPerYear days. startTerm, postpone and clearTerm write that day into the
 * faction's Government, with 0 meaning unscheduled. tick compares the end day with today, warns at
 * most twice, and at expiry starts an election through ElectionSystem, postponing a year when none
 * can start. The in-memory WARNED map is cleared whenever an end day is rewritten, so the new date
 * gets fresh warnings. A ruler can also call an election early at a reputation cost.
 */
package com.selmerix.casusbelli.politics;

import com.selmerix.casusbelli.CasusBelliMod;
import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomacyManager;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

/**
 * The election calendar in in-world years, anchored to the overworld day clock.
 *
 * <p>The term end date is just a day number compared against the current day.
 */
public final class TermSystem {

    private static final long TICKS_PER_DAY = 24_000L;

    /** Last warning sent per empire (term end day and threshold), so we don't nag every tick. */
    private static final Map<Faction, long[]> WARNED = new LinkedHashMap<>();

    /**
     * A static flag, so the frozen-clock warning is logged at most once while the server process
     * runs.
     */
    private static boolean warnedAboutFrozenClock;

    private TermSystem() {}

    // ---------------------------------------------------------------------
    // Clock
    // ---------------------------------------------------------------------

    public static long currentDay(MinecraftServer server) {
        // Integer division counts whole days, so a day time of 50000 is day 2; commands that set
        // the time move this value too.
        return server.overworld().getDayTime() / TICKS_PER_DAY;
    }

    public static long currentYear(MinecraftServer server) {
        // Clamping to at least 1 keeps a zero or negative daysPerYear setting from dividing by
        // zero.
        return currentDay(server) / Math.max(1, CasusBelliConfig.daysPerYear());
    }

    public static long yearOfDay(long day) {
        return day / Math.max(1, CasusBelliConfig.daysPerYear());
    }

    public static long termDays() {
        // The cast makes the multiplication run in long; 4 term years at 20 days per year gives
        // 80, and 0 term years gives 0, which disables scheduling.
        return (long) CasusBelliConfig.termYears() * Math.max(1, CasusBelliConfig.daysPerYear());
    }

    // ---------------------------------------------------------------------
    // Scheduling
    // ---------------------------------------------------------------------

    /** Schedules the end of a new term. An end day of 0 means "unscheduled". */
    public static void startTerm(MinecraftServer server, Faction faction) {
        long days = termDays();
        Government gov = DiplomacyData.get(server).government(faction);
        // With no term length, the end day is set to unscheduled and no announcement is sent.
        if (days <= 0) {
            gov.setTermEndsAtDay(0L);
            DiplomacyData.get(server).setDirty();
            return;
        }
        // With today at 100 and an 80-day term, the end day is 180, which the announcement shows
        // as year 9 at 20 days per year.
        long end = currentDay(server) + days;
        gov.setTermEndsAtDay(end);
        WARNED.remove(faction);
        DiplomacyData.get(server).setDirty();
        announce(server, faction, Component.translatable("casusbelli.term.begins",
                CasusBelliConfig.termYears(), yearOfDay(end)).withStyle(ChatFormatting.GOLD));
    }

    public static void clearTerm(MinecraftServer server, Faction faction) {
        DiplomacyData.get(server).government(faction).setTermEndsAtDay(0L);
        WARNED.remove(faction);
        DiplomacyData.get(server).setDirty();
    }

    /** The race went nowhere. Try again a year from now. */
    public static void postpone(MinecraftServer server, Faction faction) {
        Government gov = DiplomacyData.get(server).government(faction);
        // An unscheduled term stays unscheduled; only a live term is pushed back.
        if (gov.termEndsAtDay() <= 0) return;
        // The new end is one year from today, not from the old end day.
        gov.setTermEndsAtDay(currentDay(server) + Math.max(1, CasusBelliConfig.daysPerYear()));
        WARNED.remove(faction);
        DiplomacyData.get(server).setDirty();
    }

    // ---------------------------------------------------------------------
    // Ticking
    // ---------------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // Calendar checks are skipped entirely when politics are off or terms have no length.
        if (!CasusBelliConfig.politicsEnabled() || termDays() <= 0) return;
        warnIfClockFrozen(server);
        DiplomacyData data = DiplomacyData.get(server);
        long today = currentDay(server);

        for (Faction faction : Faction.active()) {
            Government gov = data.government(faction);
            long endsAt = gov.termEndsAtDay();
            if (endsAt <= 0) continue;
            // Autocracies don't serve terms.
            if (gov.form() == Government.Form.AUTOCRACY) continue;
            // A running election or censure takes precedence over the calendar.
            if (data.election(faction) != null || data.censure(faction) != null) continue;

            // With an end day of 180 and today at 170, remaining is 10, so only the warning path
            // runs.
            long remaining = endsAt - today;
            if (remaining > 0) {
                warnIfDue(server, faction, endsAt, remaining);
                continue;
            }
            // Term is up. Only matters if somebody online cares.
            if (!anyoneOnline(server, faction)) continue;
            // Passing null as the caller marks this as a calendar election rather than one called
            // by a player.
            if (!ElectionSystem.startElection(server, faction, null)) {
                // No candidates: the old ruler stays and the clock resets so we don't spam.
                announce(server, faction, Component.translatable("casusbelli.term.no_candidates")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                postpone(server, faction);
            }
        }
    }

    /** Announces at most twice: once a year ahead, once the day before. */
    private static void warnIfDue(MinecraftServer server, Faction faction, long endsAt, long remaining) {
        long daysPerYear = Math.max(1, CasusBelliConfig.daysPerYear());
        long threshold;
        // With 20 days per year, remaining 15 gives threshold 20, remaining 1 or less gives 1, and
        // remaining 25 sends nothing.
        if (remaining <= 1) threshold = 1;
        else if (remaining <= daysPerYear) threshold = daysPerYear;
        else return;

        long[] last = WARNED.get(faction);
        // A warning repeats only for a new end day or a tighter threshold, so the year warning
        // (20) is followed once by the day warning (1).
        if (last != null && last[0] == endsAt && last[1] <= threshold) return;
        WARNED.put(faction, new long[]{endsAt, threshold});

        announce(server, faction, threshold == 1
                ? Component.translatable("casusbelli.term.ends_tomorrow").withStyle(ChatFormatting.GOLD)
                : Component.translatable("casusbelli.term.ends_next_year").withStyle(ChatFormatting.YELLOW));
    }

    private static void warnIfClockFrozen(MinecraftServer server) {
        if (warnedAboutFrozenClock) return;
        // The flag is set only once the rule is seen off, so the game rule is checked every tick
        // until then.
        if (!server.overworld().getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            warnedAboutFrozenClock = true;
            CasusBelliMod.LOGGER.warn(
                    "doDaylightCycle is off, so the day never advances and no term will ever end. "
                            + "Elections will only happen when an operator calls them.");
        }
    }

    private static boolean anyoneOnline(MinecraftServer server, Faction faction) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (DiplomacyManager.factionOf(p) == faction) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Early elections
    // ---------------------------------------------------------------------

    /** Lets the ruler call an election before the term ends, at a reputation cost. */
    public static boolean callEarlyElection(MinecraftServer server, ServerPlayer player) {
        Faction faction = DiplomacyManager.factionOf(player);
        if (faction == null) {
            player.sendSystemMessage(Component.translatable("casusbelli.party.error.no_empire")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        DiplomacyData data = DiplomacyData.get(server);
        // Leadership is matched by scoreboard name against the stored leader.
        if (!player.getScoreboardName().equals(data.leader(faction))) {
            player.sendSystemMessage(Component.translatable("casusbelli.term.error.not_leader")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (data.government(faction).form() == Government.Form.AUTOCRACY) {
            player.sendSystemMessage(Component.translatable("casusbelli.election.error.autocracy")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // If the election does not start, no reputation is taken.
        if (!ElectionSystem.startElection(server, faction, player)) return false;

        int cost = CasusBelliConfig.earlyElectionCost();
        // The cost is charged only after the election has started, and a cost of zero or less
        // skips both the penalty and the announcement.
        if (cost > 0) {
            DiplomacyManager.adjustReputation(server, faction, -cost);
            announce(server, faction, Component.translatable("casusbelli.term.early_called",
                    player.getScoreboardName(), cost).withStyle(ChatFormatting.YELLOW));
        }
        return true;
    }

    public static boolean canCallEarlyElection(MinecraftServer server, ServerPlayer player) {
        Faction faction = DiplomacyManager.factionOf(player);
        // Checks the same conditions without sending messages, and also requires no election or
        // censure to be running.
        if (faction == null || !CasusBelliConfig.politicsEnabled()) return false;
        DiplomacyData data = DiplomacyData.get(server);
        return player.getScoreboardName().equals(data.leader(faction))
                && data.government(faction).form() != Government.Form.AUTOCRACY
                && data.election(faction) == null
                && data.censure(faction) == null;
    }

    private static void announce(MinecraftServer server, Faction faction, Component message) {
        // Only online players whose faction matches by reference are told, and
        // DiplomacyManager.tick runs for each right after.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (DiplomacyManager.factionOf(p) == faction) {
                p.sendSystemMessage(message);
                DiplomacyManager.tick(p);
            }
        }
    }
}
