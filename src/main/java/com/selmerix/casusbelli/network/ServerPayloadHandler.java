/*
 * Receives each client-to-server payload, checks the sender and the payload fields, and hands the
 * request to the matching game system. Every handler first requires the context player to be a
 * ServerPlayer; handlers that need the server also stop when it is null, and in both cases nothing
 * is done. Empire names arrive as strings and are parsed with Faction.parse. Diplomacy actions and
 * law proposals also require the parsed empire to equal DiplomacyManager.actingFactionFor for the
 * sender. Rejected input is mostly answered with a red translated system message, though several
 * checks return silently.
 */
package com.selmerix.casusbelli.network;

import com.selmerix.casusbelli.CasusBelliMod;
import com.selmerix.casusbelli.DiplomacyData;
import com.selmerix.casusbelli.DiplomacyManager;
import com.selmerix.casusbelli.EmpireSystem;
import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.RequestType;
import com.selmerix.casusbelli.network.payload.CensureVotePayload;
import com.selmerix.casusbelli.network.payload.CreatePartyPayload;
import com.selmerix.casusbelli.network.payload.DiplomacyActionPayload;
import com.selmerix.casusbelli.network.payload.ElectionVotePayload;
import com.selmerix.casusbelli.network.payload.EmpireEditPayload;
import com.selmerix.casusbelli.network.payload.JoinTeamPayload;
import com.selmerix.casusbelli.network.payload.LeaveTeamPayload;
import com.selmerix.casusbelli.network.payload.PartyActionPayload;
import com.selmerix.casusbelli.network.payload.PoliticsActionPayload;
import com.selmerix.casusbelli.network.payload.ProposeLawPayload;
import com.selmerix.casusbelli.network.payload.RequestSyncPayload;
import com.selmerix.casusbelli.network.payload.VoteLawPayload;
import com.selmerix.casusbelli.politics.CensureSystem;
import com.selmerix.casusbelli.politics.ElectionSystem;
import com.selmerix.casusbelli.politics.Party;
import com.selmerix.casusbelli.politics.PartySystem;
import com.selmerix.casusbelli.politics.TermSystem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handlers for the client-to-server payloads.
 */
public final class ServerPayloadHandler {

    private ServerPayloadHandler() {
    }

    public static void handleJoinTeam(JoinTeamPayload payload, IPayloadContext context) {
        // A non-server context player, or none at all, is ignored without any reply.
        if (!(context.player() instanceof ServerPlayer player)) return;
        Faction faction = Faction.parse(payload.faction());
        // An empire string that Faction.parse does not recognise gets an error message here rather
        // than being passed on as null.
        if (faction == null) {
            player.sendSystemMessage(Component.translatable("casusbelli.error.unknown_empire").withStyle(ChatFormatting.RED));
            return;
        }
        // No server lookup is needed here because joinTeam takes only the player and the parsed
        // empire.
        DiplomacyManager.joinTeam(player, faction);
    }

    public static void handleLeaveTeam(LeaveTeamPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            DiplomacyManager.leaveTeam(player);
        }
    }

    public static void handleEmpireEdit(EmpireEditPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // CREATE sends no id because the empire is new, while EDIT and DISSOLVE name an existing
        // empire by payload.id().
        switch (payload.action()) {
            case CREATE -> EmpireSystem.create(server, player, payload.name(), payload.color(), payload.tag());
            case EDIT -> EmpireSystem.edit(server, player, payload.id(), payload.name(), payload.color(), payload.tag());
            case DISSOLVE -> EmpireSystem.dissolve(server, player, payload.id());
        }
    }

    public static void handleCreateParty(CreatePartyPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        ChatFormatting color = ChatFormatting.getByName(payload.color());
        // A name that resolves to a formatting code rather than a colour, such as BOLD, fails
        // isColor and falls back to WHITE, as does an unknown name that resolves to null.
        if (color == null || !color.isColor()) {
            color = ChatFormatting.WHITE;
        }
        PartySystem.createParty(server, player, payload.name(), payload.tag(), color, payload.spectrum());
    }

    public static void handlePartyAction(PartyActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        switch (payload.action()) {
            case JOIN -> {
                // The party is looked up by id at the moment of joining, and an unknown id is
                // dropped without any message.
                Party party = DiplomacyData.get(server).party(payload.partyId());
                if (party != null) PartySystem.joinParty(server, player, party);
            }
            case LEAVE -> PartySystem.leaveParty(server, player, true);
        }
    }

    public static void handleElectionVote(ElectionVotePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            MinecraftServer server = player.getServer();
            // Same checks as the other handlers in nested form: no server player or no server
            // means no vote is cast.
            if (server != null) ElectionSystem.vote(server, player, payload.partyId());
        }
    }

    public static void handleCensureVote(CensureVotePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            MinecraftServer server = player.getServer();
            // inFavour is forwarded unchanged as the yes/no ballot on the censure.
            if (server != null) CensureSystem.vote(server, player, payload.inFavour());
        }
    }

    public static void handlePoliticsAction(PoliticsActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        switch (payload.action()) {
            // None of these three actions carries any data beyond the action itself; each system
            // receives only the server and the sender.
            case PROPOSE_CENSURE -> CensureSystem.propose(server, player);
            case CALL_ELECTION -> TermSystem.callEarlyElection(server, player);
            case PROCLAIM_AUTOCRACY -> CensureSystem.proclaimAutocracy(server, player);
        }
    }

    public static void handleRequestSync(RequestSyncPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Re-send the state to just this player.
            ModNetwork.syncTo(player);
        }
    }

    public static void handleDiplomacyAction(DiplomacyActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;

        // An unparsable empire is dropped silently here, unlike in handleJoinTeam, which reports
        // it.
        Faction claimed = Faction.parse(payload.faction());
        if (claimed == null) return;

        // Only the empire the player may act for is accepted; any other claimed empire is refused.
        Faction acting = DiplomacyManager.actingFactionFor(server, player);
        // A null acting empire means the sender may act for none, and it is refused the same way
        // as a mismatch; the message names the empire the client claimed.
        if (acting == null || acting != claimed) {
            player.sendSystemMessage(Component.translatable("casusbelli.error.not_your_empire", claimed.coloredName())
                                             .withStyle(ChatFormatting.RED));
            return;
        }

        // The action is trimmed and lower-cased so that, for example, " DeclareWar " matches
        // "declarewar"; the argument is only trimmed, so reasons and messages keep their case.
        String action = payload.action().trim().toLowerCase();
        String argument = payload.argument().trim();
        Faction target = Faction.parse(payload.target());
        // A target is valid only if it parses, differs from the acting empire and is enabled. For
        // example, empire A naming itself as target fails the check. It is worked out once, even
        // for actions that ignore it.
        boolean targetOk = target != null && target != acting && target.enabled();

        switch (action) {
            case "preparewar" -> {
                // needsTarget sends the message and the return stops the action, so a war never
                // starts against an invalid target.
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.prepareWar(server, acting, target);
            }
            case "declarewar" -> {
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.declareWar(server, acting, target);
            }
            // Treaty signing and rejection name no target; they act on the acting empire alone.
            case "signtreaty" -> DiplomacyManager.signTreaty(server, acting);
            case "rejecttreaty" -> DiplomacyManager.rejectTreaty(server, acting, false);
            case "condemn" -> {
                // The reason is checked before the target, so a request missing both reports only
                // the missing reason.
                if (argument.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("casusbelli.error.needs_reason").withStyle(ChatFormatting.RED));
                    return;
                }
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.condemn(server, acting, target, argument);
            }
            case "announce" -> {
                if (argument.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("casusbelli.error.needs_message").withStyle(ChatFormatting.RED));
                    return;
                }
                // Announcements go out from the acting empire alone and need no target, only a
                // non-empty message.
                DiplomacyManager.announceFaction(server, acting, argument);
            }
            case "tradeagreement" -> {
                if (!targetOk) { needsTarget(player); return; }
                // The four request actions share one call and differ only in RequestType; the
                // argument is passed along even when empty.
                DiplomacyManager.request(server, acting, target, RequestType.TRADE, argument);
            }
            case "requestceasefire" -> {
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.request(server, acting, target, RequestType.CEASEFIRE, argument);
            }
            case "requestpeacetreaty" -> {
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.request(server, acting, target, RequestType.PEACE_TREATY, argument);
            }
            case "alliance" -> {
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.request(server, acting, target, RequestType.ALLIANCE, argument);
            }
            case "breakalliance" -> {
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.breakAlliance(server, acting, target);
            }
            case "callally" -> {
                if (!targetOk) { needsTarget(player); return; }
                // Here the target is the ally being called, and the argument is parsed as a list
                // of enemy ids. An empty result, whether from a blank argument or unknown ids, is
                // reported as an unknown empire.
                List<Faction> enemies = DiplomacyManager.parseIdList(argument);
                if (enemies.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("casusbelli.error.unknown_empire").withStyle(ChatFormatting.RED));
                    return;
                }
                DiplomacyManager.callAllyToWar(server, acting, target, enemies);
            }
            case "acceptrequest" -> {
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.acceptRequest(server, acting, target);
            }
            case "rejectrequest" -> {
                if (!targetOk) { needsTarget(player); return; }
                DiplomacyManager.rejectRequest(server, acting, target);
            }
            // An unrecognised action is only logged on the server; the sender gets no message.
            default -> CasusBelliMod.LOGGER.warn("Unknown diplomacy action '{}' from {}", action, player.getScoreboardName());
        }
    }

    /**
     * Shared reply for every action that fails the target check.
     */
    private static void needsTarget(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("casusbelli.error.needs_target").withStyle(ChatFormatting.RED));
    }

    public static void handleProposeLaw(ProposeLawPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        Faction faction = Faction.parse(payload.faction());
        // Same empire check as handleDiplomacyAction, including the silent drop of an empire
        // string that does not parse.
        if (faction == null) return;
        Faction acting = DiplomacyManager.actingFactionFor(server, player);
        if (acting == null || acting != faction) {
            player.sendSystemMessage(Component.translatable("casusbelli.error.not_your_empire", faction.coloredName())
                                             .withStyle(ChatFormatting.RED));
            return;
        }
        // The title and description are passed on untrimmed, unlike diplomacy arguments.
        LawSystem.proposeLaw(server, player, faction, payload.title(), payload.description());
    }

    public static void handleVoteLaw(VoteLawPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // The payload carries no empire, so the vote is forwarded by law id and the yes/no flag
        // alone.
        LawSystem.voteLaw(server, player, payload.lawId(), payload.voteYes());
    }
}
