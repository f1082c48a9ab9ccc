package com.selmerix.casusbelli.politics;

import com.selmerix.casusbelli.Archive;
import com.selmerix.casusbelli.CasusBelliMod;
import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomacyManager;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.ModSound;
import com.selmerix.casusbelli.ReputationSystem;
import com.selmerix.casusbelli.config.CasusBelliConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Election lifecycle: open, cast, settle. The arithmetic lives in {@link Election}; this class owns the rules
 * around it — who may stand, when the booths open and close, who the settled ballot makes leader, and what the
 * empire is told when it closes.
 */
public final class ElectionSystem {
    private ElectionSystem() {}

    /**
     * Open an election over whatever parties are standing in {@code faction}. Refused if politics are disabled,
     * if an election or a censure is already running, if the empire is an autocracy, or if there is not a party
     * to vote for.
     */
    public static boolean startElection(MinecraftServer server, Faction faction, ServerPlayer caller) {
        DiplomacyData data = DiplomacyData.get(server);
        if (!CasusBelliConfig.politicsEnabled()) {
            reply(caller, "casusbelli.election.error.disabled");
            return false;
        }
        // The checks run in this order, so the caller hears only the first reason that applies; a
        // null caller still gets the refusal but no message.
        if (data.election(faction) != null) {
            reply(caller, "casusbelli.election.error.already_running");
            return false;
        }
        if (data.censure(faction) != null) {
            reply(caller, "casusbelli.election.error.censure_running");
            return false;
        }
        // An autocracy holds no elections at all; the only form that can open one is a republic.
        if (data.government(faction).form() == Government.Form.AUTOCRACY) {
            reply(caller, "casusbelli.election.error.autocracy");
            return false;
        }
        // Only active parties stand; a faction whose parties are all still forming cannot open an
        // election.
        List<Party> standing = standingParties(data, faction);
        if (standing.isEmpty()) {
            reply(caller, "casusbelli.election.error.no_parties");
            return false;
        }

        // The deadline is absolute wall-clock millis, so the booths close at the same moment
        // however often the expiry check runs or the server restarts.
        Election election = new Election(System.currentTimeMillis() + CasusBelliConfig.electionDurationMillis());
        data.setElection(faction, election);
        // Opening an election withdraws any standing autocracy offer.
        data.government(faction).setAutocracyAvailable(false);

        announce(server, faction, Component.translatable("casusbelli.election.opened",
                        faction.loudName(), standing.size())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        announce(server, faction, Component.translatable("casusbelli.election.closes_in",
                        LawSystem.formatDuration(election.secondsLeft()))
                .withStyle(ChatFormatting.GRAY));
        CasusBelliMod.LOGGER.info("Election opened in {} with {} parties", faction.teamName(), standing.size());
        DiplomacyManager.syncAll(server);
        return true;
    }

    /** The active parties of {@code faction}, the ones an election is held over. */
    public static List<Party> standingParties(DiplomacyData data, Faction faction) {
        List<Party> out = new ArrayList<>();
        for (Party party : data.partiesOf(faction)) {
            if (party.isActive()) {
                out.add(party);
            }
        }
        return out;
    }

    /** Cast a vote for {@code partyId}; each player votes once per election. */
    public static void vote(MinecraftServer server, ServerPlayer player, int partyId) {
        Faction faction = DiplomacyManager.factionOf(player);
        if (faction == null) {
            reply(player, "casusbelli.party.error.no_empire");
            return;
        }
        DiplomacyData data = DiplomacyData.get(server);
        Election election = data.election(faction);
        if (election == null) {
            reply(player, "casusbelli.election.error.none_running");
            return;
        }
        if (election.hasVoted(player.getUUID())) {
            reply(player, "casusbelli.election.error.already_voted");
            return;
        }
        Party party = data.party(partyId);
        // The party must belong to the voter's own empire and be active now, not merely when the
        // election opened; a party that left the ballot since opening refuses new votes.
        if (party == null || party.faction() != faction || !party.isActive()) {
            reply(player, "casusbelli.election.error.not_standing");
            return;
        }
        election.vote(player.getUUID(), partyId);
        // Persist the ballot so the vote survives a restart.
        data.setDirty();
        player.sendSystemMessage(Component.translatable("casusbelli.election.voted", party.displayName())
                .withStyle(ChatFormatting.GREEN));
        DiplomacyManager.syncAll(server);
    }

    /** Settle every empire's election whose booths have closed. */
    public static void expireElections(MinecraftServer server) {
        DiplomacyData data = DiplomacyData.get(server);
        // Due factions are collected first and closed afterwards, because closing clears the
        // election from the data the loop reads.
        List<Faction> due = new ArrayList<>();
        for (Faction faction : Faction.active()) {
            Election election = data.election(faction);
            if (election != null && election.expired()) {
                due.add(faction);
            }
        }
        for (Faction faction : due) {
            closeElection(server, faction);
        }
    }

    /** Settle one election: allocate seats, crown a leader, and put the numbers up on the wall. */
    public static void closeElection(MinecraftServer server, Faction faction) {
        DiplomacyData data = DiplomacyData.get(server);
        Election election = data.election(faction);
        if (election == null) {
            return;
        }
        // The election is cleared before any settling, so a second close of the same faction
        // returns at once instead of settling twice.
        data.setElection(faction, null);

        int totalVotes = election.totalVotes();
        // With no votes there are no seats to allocate and no winner to pick, so the government's
        // seats, ruling party and autocracy offer stay as they were.
        if (totalVotes == 0) {
            announce(server, faction, Component.translatable("casusbelli.election.void")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            // No votes: the term is postponed rather than restarted.
            TermSystem.postpone(server, faction);
            DiplomacyManager.syncAll(server);
            return;
        }

        Map<Integer, Integer> seats = Election.allocateSeats(election.votes(), CasusBelliConfig.parliamentSeats());
        // The winner is picked from raw votes, not from allocated seats, so rounding in the seat
        // allocation cannot change who leads.
        Party rulingParty = pickWinner(data, election);

        Government government = data.government(faction);
        government.setResult(seats, totalVotes);
        // Winner can be null when every voted-for party has since vanished; then seats are still
        // recorded but leader, term and reputation stay untouched.
        if (rulingParty != null) {
            government.setRulingParty(rulingParty.id());
            String leader = rulingParty.leaderName();
            // A party with no members has no leader name; the empire's leader then stays unchanged
            // even though the ruling party moves.
            if (leader != null) {
                data.setLeader(faction, leader);
            }
            // An autocracy follows a hard win and nothing else: a crushing election inside a republic.
            government.setAutocracyAvailable(
                    government.form() == Government.Form.REPUBLIC
                            && CensureSystem.qualifiesForAutocracy(election.votesFor(rulingParty.id()), totalVotes));
        }
        data.setDirty();

        announce(server, faction, Component.translatable("casusbelli.election.closed")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Parties deleted since the vote still hold seats in the map but are left out of the
        // readout.
        for (Map.Entry<Integer, Integer> entry : seats.entrySet()) {
            Party party = data.party(entry.getKey());
            if (party == null) {
                continue;
            }
            int votes = election.votesFor(entry.getKey());
            announce(server, faction, Component.empty()
                    .append(party.displayName())
                    .append(Component.literal("  ").append(Component.translatable("casusbelli.election.seats_line",
                            entry.getValue(), percent(votes, totalVotes))).withStyle(ChatFormatting.GRAY)));
        }
        if (rulingParty != null) {
            String leader = data.leader(faction);
            announce(server, faction, Component.translatable("casusbelli.election.winner",
                            rulingParty.displayName(), leader == null
                                    ? Component.translatable("casusbelli.gui.no_leader") : Component.literal(leader))
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
            playToEmpire(server, faction, ModSound.CHANGE_LEADER);
            if (government.autocracyAvailable()) {
                announce(server, faction, Component.translatable("casusbelli.autocracy.offered",
                                percent(election.votesFor(rulingParty.id()), totalVotes))
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            }
            // Reputation starts afresh under the new government.
            ReputationSystem.resetForNewGovernment(server, faction);
            // The elected government's term starts now.
            TermSystem.startTerm(server, faction);
            Archive.record(server, Archive.Kind.POLITICS, "casusbelli.archive.election",
                    Archive.plain(faction.loudName()), rulingParty.name(),
                    percent(election.votesFor(rulingParty.id()), totalVotes));
        }
        CasusBelliMod.LOGGER.info("Election in {} closed: {} votes, winner {}", faction.teamName(), totalVotes,
                rulingParty == null ? "none" : rulingParty.name());
        DiplomacyManager.syncAll(server);
    }

    /** The party with the most votes; ties go to the larger party, then to the lower id, so the result is stable. */
    private static Party pickWinner(DiplomacyData data, Election election) {
        Party best = null;
        int bestVotes = 0;
        for (Map.Entry<Integer, Integer> entry : election.votes().entrySet()) {
            // Zero-vote entries are skipped so a party with no votes can never win, even when no
            // other entry is usable.
            if (entry.getValue() <= 0) {
                continue;
            }
            Party party = data.party(entry.getKey());
            if (party == null) {
                continue;
            }
            // Example: 10 votes each, sizes 5 and 5, ids 7 and 3: id 3 wins whatever order the map
            // yields.
            if (best == null
                    || entry.getValue() > bestVotes
                    || (entry.getValue() == bestVotes && party.size() > best.size())
                    || (entry.getValue() == bestVotes && party.size() == best.size() && party.id() < best.id())) {
                best = party;
                bestVotes = entry.getValue();
            }
        }
        return best;
    }

    /** A share of the vote as a whole number, for the ballot readout. */
    public static int percent(int part, int total) {
        // Example: 2 of 3 votes gives 66.67, rounded to 67; a zero or negative total gives 0
        // instead of dividing by zero.
        return total <= 0 ? 0 : (int) Math.round(100.0 * part / total);
    }

    private static void announce(MinecraftServer server, Faction faction, Component message) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (DiplomacyManager.factionOf(player) == faction) {
                player.sendSystemMessage(message);
                // Each recipient is ticked straight after the message so their synced view follows
                // the announcement.
                DiplomacyManager.tick(player);
            }
        }
    }

    private static void playToEmpire(MinecraftServer server, Faction faction, ModSound sound) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (DiplomacyManager.factionOf(player) == faction) {
                DiplomacyManager.playTo(player, sound);
            }
        }
    }

    private static void reply(ServerPlayer player, String key) {
        if (player != null) {
            player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
        }
    }
}
