/*
 * Runs each party's life inside an empire. A party starts in a forming state with a deadline and
 * the creator as its only member. Members of the same empire join it, and it is activated once its
 * size reaches the configured minimum. Players leave or switch parties, and a party left with no
 * members is removed, as is any forming party whose deadline passes. Every path that changes
 * membership ends with sync, and announcements reach only online players of the party's faction.
 */
package com.selmerix.casusbelli.politics;

import com.selmerix.casusbelli.CasusBelliMod;
import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomacyManager;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.config.CasusBelliConfig;
import com.selmerix.casusbelli.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/** Party lifecycle: create, join, leave, dissolve, and the forming window. */
public final class PartySystem {

    private PartySystem() {}

    /** Number of members currently on the empire's vanilla team. */
    public static int empireSize(MinecraftServer server, Faction faction) {
        // The team is looked up by the faction's team name, and a missing team counts as zero
        // members.
        PlayerTeam team = server.getScoreboard().getPlayerTeam(faction.teamName());
        return team == null ? 0 : team.getPlayers().size();
    }

    /** Parties need politics enabled and an empire with enough members. */
    public static boolean available(MinecraftServer server, Faction faction) {
        // Both conditions must hold: with a minimum of 3, an empire of 2 gets false even with
        // politics enabled.
        return CasusBelliConfig.politicsEnabled()
                && empireSize(server, faction) >= CasusBelliConfig.minEmpireMembers();
    }

    // ---------------------------------------------------------------------
    // Creation
    // ---------------------------------------------------------------------

    public static Party createParty(MinecraftServer server, ServerPlayer creator, String name,
                                    String tag, ChatFormatting color, int spectrum) {
        // Every failure below returns null after telling the creator why, so callers only need a
        // null check.
        Faction faction = DiplomacyManager.factionOf(creator);
        if (faction == null) {
            reply(creator, "casusbelli.party.error.no_empire");
            return null;
        }
        if (!available(server, faction)) {
            creator.sendSystemMessage(Component.translatable(
                    "casusbelli.party.error.empire_too_small", CasusBelliConfig.minEmpireMembers())
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        DiplomacyData data = DiplomacyData.get(server);
        // A player in any party must leave first; unlike joinParty, creation does not switch them
        // out automatically.
        if (data.partyOf(creator.getUUID()) != null) {
            reply(creator, "casusbelli.party.error.already_member");
            return null;
        }
        // A null name is treated as empty, and surrounding spaces are trimmed before the blank
        // check.
        String shortName = name == null ? "" : name.trim();
        if (shortName.isBlank()) {
            reply(creator, "casusbelli.party.error.needs_name");
            return null;
        }
        // Truncation happens before the uniqueness check, so two names that differ only past the
        // length limit clash as taken.
        if (shortName.length() > Party.MAX_NAME_LENGTH) shortName = shortName.substring(0, Party.MAX_NAME_LENGTH);
        if (data.partyByName(faction, shortName) != null) {
            reply(creator, "casusbelli.party.error.name_taken");
            return null;
        }

        // The trimmed name is passed along with the raw tag, so a tag can still be produced when
        // the player typed none.
        String shortTag = Party.normaliseTag(tag, shortName);
        // We derive the tag from the name when the player didn't type one, so a clash
        // there just means picking the next free one. An explicit tag that's taken is
        // the player's problem to solve.
        boolean tagTypedByPlayer = tag != null && !tag.isBlank();
        if (data.partyByTag(faction, shortTag) != null) {
            if (tagTypedByPlayer) {
                reply(creator, "casusbelli.party.error.tag_taken");
                return null;
            }
            shortTag = freeTag(data, faction, shortTag);
        }

        Party party = new Party(data.newPartyId(), faction, shortName, shortTag,
                color != null && color.isColor() ? color : ChatFormatting.WHITE, spectrum);
        // The deadline uses wall-clock milliseconds, not the in-world day clock that terms use.
        party.setFormingDeadline(System.currentTimeMillis() + CasusBelliConfig.foundingWindowMillis());
        party.addMember(creator.getUUID(), creator.getScoreboardName());
        data.addParty(party);

        int needed = CasusBelliConfig.minPartyMembers();
        // With a configured minimum of 1 or less, the new party activates at once and skips the
        // forming announcement.
        if (party.size() >= needed) {
            activate(server, party);
        } else {
            // The last argument is how many more members are still needed: minimum 3 and one
            // member gives 2.
            announceToEmpire(server, faction, Component.translatable(
                    "casusbelli.party.forming", party.displayName(),
                    Component.literal(creator.getScoreboardName()), needed - party.size())
                    .withStyle(ChatFormatting.YELLOW));
        }
        CasusBelliMod.LOGGER.info("Party '{}' ({}) started by {}", party.name(), faction.teamName(),
                creator.getScoreboardName());
        sync(server);
        return party;
    }

    /** First three characters of the tag plus 2..9 until one is unused; falls back to the tag itself. */
    private static String freeTag(DiplomacyData data, Faction faction, String base) {
        // Up to eight candidates are tried, for example base ABCD gives ABC2 through ABC9, and
        // base A gives A2 through A9.
        String stem = base.substring(0, Math.min(base.length(), 3));
        for (int i = 2; i < 10; i++) {
            String candidate = stem + i;
            if (data.partyByTag(faction, candidate) == null) return candidate;
        }
        return base;
    }

    // ---------------------------------------------------------------------
    // Joining and leaving
    // ---------------------------------------------------------------------

    public static boolean joinParty(MinecraftServer server, ServerPlayer player, Party party) {
        Faction faction = DiplomacyManager.factionOf(player);
        // A null party is reported with the same no-empire message as a player without a faction.
        if (faction == null || party == null) {
            reply(player, "casusbelli.party.error.no_empire");
            return false;
        }
        if (party.faction() != faction) {
            reply(player, "casusbelli.party.error.other_empire");
            return false;
        }
        DiplomacyData data = DiplomacyData.get(server);
        Party current = data.partyOf(player.getUUID());
        // Parties are matched by id, so joining the party the player is already in fails without
        // leaving it.
        if (current != null && current.id() == party.id()) {
            reply(player, "casusbelli.party.error.already_in_this");
            return false;
        }
        // Switching parties leaves the old one silently.
        if (current != null) leaveParty(server, player, false);

        // If the player had a party, leaveParty has already run and may have dissolved the old
        // party and synced once before this.
        party.addMember(player.getUUID(), player.getScoreboardName());
        // addMember changes the party object directly, so the saved data is flagged dirty by hand.
        data.setDirty();
        player.sendSystemMessage(Component.translatable("casusbelli.party.joined", party.displayName()));

        // Only forming parties check the threshold; joining an already active party just adds the
        // member.
        if (party.isForming()) {
            int needed = CasusBelliConfig.minPartyMembers();
            if (party.size() >= needed) {
                activate(server, party);
            } else {
                announceToEmpire(server, faction, Component.translatable(
                        "casusbelli.party.forming_progress", party.displayName(), needed - party.size())
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
        sync(server);
        return true;
    }

    public static boolean leaveParty(MinecraftServer server, ServerPlayer player, boolean announce) {
        DiplomacyData data = DiplomacyData.get(server);
        Party party = data.partyOf(player.getUUID());
        if (party == null) {
            // The announce flag silences both the error and the farewell message, which is how
            // joinParty and onLeaveEmpire move players quietly.
            if (announce) reply(player, "casusbelli.party.error.not_in_party");
            return false;
        }
        // The leader is read before removal, because removeMember may hand leadership to someone
        // else.
        UUID leaderBefore = party.leader();
        // removeMember returns true when no members remain, and only then is the party dissolved.
        boolean empty = party.removeMember(player.getUUID());
        data.setDirty();
        if (announce) player.sendSystemMessage(Component.translatable("casusbelli.party.left", party.displayName()));

        if (empty) {
            dissolve(server, party, "casusbelli.party.dissolved_empty");
        } else if (player.getUUID().equals(leaderBefore) && party.leader() != null) {
            announceToEmpire(server, party.faction(), Component.translatable(
                    "casusbelli.party.new_leader", party.displayName(),
                    Component.literal(String.valueOf(party.leaderName()))));
        }
        sync(server);
        return true;
    }

    /** A player who leaves their empire can't keep a party seat. */
    public static void onLeaveEmpire(MinecraftServer server, ServerPlayer player) {
        // The check skips leaveParty, and with it the sync, for players who hold no seat.
        if (DiplomacyData.get(server).partyOf(player.getUUID()) != null) {
            leaveParty(server, player, false);
        }
    }

    private static void activate(MinecraftServer server, Party party) {
        // Activation changes only the party object, so the data is flagged dirty right after.
        party.activate();
        DiplomacyData.get(server).setDirty();
        announceToEmpire(server, party.faction(), Component.translatable(
                "casusbelli.party.founded", party.displayName(), party.spectrumLabel())
                .withStyle(ChatFormatting.GREEN));
        CasusBelliMod.LOGGER.info("Party '{}' founded with {} members", party.name(), party.size());
    }

    private static void dissolve(MinecraftServer server, Party party, String key) {
        // The party is removed from the data by id before the faction is told, and the message
        // uses the key the caller passes.
        DiplomacyData.get(server).removeParty(party.id());
        announceToEmpire(server, party.faction(), Component.translatable(key, party.displayName())
                .withStyle(ChatFormatting.GRAY));
        CasusBelliMod.LOGGER.info("Party '{}' dissolved", party.name());
    }

    /** Dissolves parties whose forming window ran out. */
    public static void expireForming(MinecraftServer server) {
        DiplomacyData data = DiplomacyData.get(server);
        // Expired parties are collected first, so removals happen outside the loop over
        // data.parties().
        List<Party> dead = new ArrayList<>();
        for (Party party : data.parties()) if (party.formingExpired()) dead.add(party);
        // Returning early avoids a sync on every call when nothing expired.
        if (dead.isEmpty()) return;
        for (Party party : dead) dissolve(server, party, "casusbelli.party.dissolved_timeout");
        sync(server);
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static void announceToEmpire(MinecraftServer server, Faction faction, Component message) {
        // Only online players whose faction matches by reference receive the message, and
        // DiplomacyManager.tick runs for each of them right after.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (DiplomacyManager.factionOf(p) == faction) {
                p.sendSystemMessage(message);
                DiplomacyManager.tick(p);
            }
        }
    }

    private static void reply(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
    }

    private static void sync(MinecraftServer server) {
        // Display names are refreshed before the network sync, so the data sent reflects the new
        // party state.
        DiplomacyManager.refreshDisplayNames(server);
        ModNetwork.syncAll(server);
    }
}
