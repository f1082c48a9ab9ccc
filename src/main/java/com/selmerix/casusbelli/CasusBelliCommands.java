/*
 * Registers every chat command of the mod on the Brigadier dispatcher when NeoForge fires its
 * command registration event, and hands the real work to DiplomacyManager, LawSystem, PartySystem,
 * ElectionSystem, CensureSystem and ModNetwork. Access is gated per node by two predicates: one
 * for admins only, and one that also admits players who act for an empire. Faction arguments are
 * plain strings that the helpers againstTarget, withFaction and forOwnFaction parse and check
 * before running a lambda. On a rejected argument a helper sends a translated red failure and
 * returns 0, and a completed action returns 1. Tab completion offers every empire name, or only
 * the parties of the issuer's own empire.
 */
package com.selmerix.casusbelli;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.selmerix.casusbelli.config.CasusBelliConfig;
import com.selmerix.casusbelli.network.ModNetwork;
import com.selmerix.casusbelli.network.payload.OpenScreenPayload;
import com.selmerix.casusbelli.politics.CensureSystem;
import com.selmerix.casusbelli.politics.ElectionSystem;
import com.selmerix.casusbelli.politics.Party;
import com.selmerix.casusbelli.politics.PartySystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * All the in-game chat commands, registered through the NeoForge
 * {@link RegisterCommandsEvent}. Diplomatic commands take the target empire as their
 * leading argument, e.g. {@code /declarewar usa}; the acting empire is derived from the
 * issuing player.
 */
@EventBusSubscriber(modid = "casusbelli")
public final class CasusBelliCommands {

    /**
     * Ignores the context, so every issuer gets the same completions; every node built by
     * factionArgument() shares this one provider.
     */
    private static final SuggestionProvider<CommandSourceStack> FACTION_SUGGESTIONS =
            (context, builder) -> suggestFactions(builder);

    /**
     * Offers only the parties of the issuer's own empire, matching the scope that partyByName uses
     * in the join and election vote handlers, so a suggested name always resolves there.
     */
    private static final SuggestionProvider<CommandSourceStack> PARTY_SUGGESTIONS =
            (context, builder) -> {
                ServerPlayer player = context.getSource().getPlayer();
                // getPlayer() yields null for sources that are not a player, such as the console;
                // a suggestion provider must still return a future, so an empty one is built
                // instead of failing.
                if (player == null) {
                    return builder.buildFuture();
                }
                // Uses factionOf, the same lookup the join and vote handlers use, not
                // actingFactionFor.
                Faction faction = DiplomacyManager.factionOf(player);
                if (faction == null) {
                    return builder.buildFuture();
                }
                List<String> names = new ArrayList<>();
                for (Party party : DiplomacyData.get(context.getSource().getServer()).partiesOf(faction)) {
                    names.add(party.name());
                }
                // The helper filters the collected names against the text already typed for this
                // argument before building the suggestions.
                return SharedSuggestionProvider.suggest(names, builder);
            };

    /**
     * Only static members; the class is never instantiated.
     */
    private CasusBelliCommands() {
    }

    /** Suggests every empire name. */
    private static CompletableFuture<Suggestions> suggestFactions(SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(Faction.suggestions(), builder);
    }

    /** A {@code <faction>} argument that tab-completes all known empires. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> factionArgument() {
        // string() takes one unquoted word or a quoted string, so multi-word empire names need
        // quotes. The node is named "faction", and againstTarget, withFaction, forOwnFaction and
        // proposeTrade read it back by that exact name.
        return Commands.argument("faction", StringArgumentType.string()).suggests(FACTION_SUGGESTIONS);
    }

    /**
     * With the class-level EventBusSubscriber annotation this static handler is attached
     * automatically, and it runs each time the game rebuilds its command tree.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // A requires predicate is checked both when the command tree is sent to a client and at
        // execution, so players who fail it neither see nor can run the command.
        dispatcher.register(Commands.literal("declarewar")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument().executes(ctx -> againstTarget(ctx, (actor, target) -> {
                    DiplomacyManager.declareWar(ctx.getSource().getServer(), actor, target);
                    return 1;
                }))));

        dispatcher.register(Commands.literal("preparewar")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument().executes(ctx -> againstTarget(ctx, (actor, target) -> {
                    DiplomacyManager.prepareWar(ctx.getSource().getServer(), actor, target);
                    return 1;
                }))));

        // The greedy reason must be the last argument because it consumes the rest of the input,
        // spaces included.
        dispatcher.register(Commands.literal("condemn")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument().then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(ctx -> againstTarget(ctx, (actor, target) -> {
                            DiplomacyManager.condemn(ctx.getSource().getServer(), actor, target,
                                    StringArgumentType.getString(ctx, "reason"));
                            return 1;
                        })))));

        // Here the faction argument names the speaking empire, not a target, so forOwnFaction
        // limits non-admins to announcing for their own empire.
        dispatcher.register(Commands.literal("announce")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument().then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> forOwnFaction(ctx, faction -> {
                            DiplomacyManager.announceFaction(ctx.getSource().getServer(), faction,
                                    StringArgumentType.getString(ctx, "message"));
                            return 1;
                        })))));

        // Ceasefire and peace treaty share one request path and differ only in the RequestType
        // passed.
        dispatcher.register(Commands.literal("ceasefire")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument().executes(ctx -> againstTarget(ctx, (actor, target) -> {
                    DiplomacyManager.request(ctx.getSource().getServer(), actor, target, RequestType.CEASEFIRE);
                    return 1;
                }))));

        // Same validation as ceasefire; only the request type changes.
        dispatcher.register(Commands.literal("peacetreaty")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument().executes(ctx -> againstTarget(ctx, (actor, target) -> {
                    DiplomacyManager.request(ctx.getSource().getServer(), actor, target, RequestType.PEACE_TREATY);
                    return 1;
                }))));

        // Two executes branches make the terms optional: with no terms the request carries an
        // empty string. It bypasses againstTarget because the request needs the extra terms
        // argument.
        dispatcher.register(Commands.literal("tradeagreement")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument()
                        .executes(ctx -> proposeTrade(ctx, ""))
                        .then(Commands.argument("terms", StringArgumentType.greedyString())
                                .executes(ctx -> proposeTrade(ctx, StringArgumentType.getString(ctx, "terms"))))));

        // No faction argument at all: the title is a single word or quoted string, and the greedy
        // message follows it.
        dispatcher.register(Commands.literal("treaty")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(Commands.argument("title", StringArgumentType.string())
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    DiplomacyManager.announceTreaty(ctx.getSource().getServer(),
                                            StringArgumentType.getString(ctx, "title"),
                                            StringArgumentType.getString(ctx, "message"));
                                    return 1;
                                }))));

        // Uses withFaction, so the faction is parsed but not checked against the issuer's own
        // empire. getPlayer() yields null from the console, and that null is what proposeLaw
        // receives as the proposer.
        dispatcher.register(Commands.literal("propose")
                .requires(CasusBelliCommands::isLeaderOrOperator)
                .then(factionArgument()
                        .then(Commands.argument("title", StringArgumentType.string())
                                .then(Commands.argument("description", StringArgumentType.greedyString())
                                        .executes(ctx -> withFaction(ctx, faction -> {
                                            LawSystem.proposeLaw(ctx.getSource().getServer(),
                                                    ctx.getSource().getPlayer(), faction,
                                                    StringArgumentType.getString(ctx, "title"),
                                                    StringArgumentType.getString(ctx, "description"));
                                            return 1;
                                        }))))));

        // No requires clause, so any player may vote. integer(1) rejects 0 and negative ids during
        // parsing, before castVote runs.
        dispatcher.register(Commands.literal("vote")
                .then(Commands.argument("law_id", IntegerArgumentType.integer(1))
                        .then(Commands.literal("yes").executes(ctx -> castVote(ctx, true)))
                        .then(Commands.literal("no").executes(ctx -> castVote(ctx, false)))));

        dispatcher.register(Commands.literal("lawstatus")
                .then(Commands.argument("law_id", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            // getPlayerOrException throws CommandSyntaxException for non-player
                            // sources, which Brigadier reports as a command error.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            LawSystem.checkLawStatus(ctx.getSource().getServer(), player,
                                    IntegerArgumentType.getInteger(ctx, "law_id"));
                            return 1;
                        })));

        // Closes a vote early; limited to admins.
        dispatcher.register(Commands.literal("endvote")
                .requires(CasusBelliCommands::isAdmin)
                .then(Commands.argument("law_id", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            MinecraftServer server = ctx.getSource().getServer();
                            int lawId = IntegerArgumentType.getInteger(ctx, "law_id");
                            // Looks the law up directly so that a missing or inactive id gets a
                            // failure message before LawSystem is called.
                            LawSystem.Law law = DiplomacyData.get(server).law(lawId);
                            if (law == null || !law.isActive()) {
                                ctx.getSource().sendFailure(Component.translatable("casusbelli.law.not_found", lawId));
                                return 0;
                            }
                            // The boolean is true only when yes votes strictly exceed no votes: 4
                            // to 3 gives true, 3 to 3 gives false.
                            LawSystem.endVote(server, lawId, law.votesYes() > law.votesNo());
                            return 1;
                        })));

        dispatcher.register(Commands.literal("diplomacygui")
                .executes(ctx -> {
                    // Sends a payload to the issuing player's client so it opens the diplomacy
                    // screen; the server only names which screen.
                    ModNetwork.openScreen(ctx.getSource().getPlayerOrException(),
                            OpenScreenPayload.Screen.DIPLOMACY);
                    return 1;
                }));

        dispatcher.register(Commands.literal("lawsgui")
                .executes(ctx -> {
                    // Same mechanism as diplomacygui, naming the laws screen.
                    ModNetwork.openScreen(ctx.getSource().getPlayerOrException(),
                            OpenScreenPayload.Screen.LAWS);
                    return 1;
                }));

        // /casusbelli - party, election, censure, autocracy, parliament and history subcommands.
        dispatcher.register(Commands.literal("casusbelli")
                .then(Commands.literal("party")
                        .then(Commands.literal("create")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // Creation passes fixed values (null, white and 0) for
                                            // the remaining parameters; this command offers no way
                                            // to choose them.
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            PartySystem.createParty(ctx.getSource().getServer(), player,
                                                    StringArgumentType.getString(ctx, "name"),
                                                    null, ChatFormatting.WHITE, 0);
                                            return 1;
                                        })))
                        .then(Commands.literal("join")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .suggests(PARTY_SUGGESTIONS)
                                        .executes(ctx -> {
                                            // Party names are unique only within an empire, so the
                                            // issuer's empire must be known before the greedy name
                                            // is resolved.
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            MinecraftServer server = ctx.getSource().getServer();
                                            Faction faction = DiplomacyManager.factionOf(player);
                                            if (faction == null) {
                                                ctx.getSource().sendFailure(
                                                        Component.translatable("casusbelli.party.error.no_empire"));
                                                return 0;
                                            }
                                            Party party = DiplomacyData.get(server).partyByName(faction,
                                                    StringArgumentType.getString(ctx, "name"));
                                            if (party == null) {
                                                ctx.getSource().sendFailure(
                                                        Component.translatable("casusbelli.party.error.not_found"));
                                                return 0;
                                            }
                                            // The party is passed as the resolved object, not its
                                            // name.
                                            PartySystem.joinParty(server, player, party);
                                            return 1;
                                        })))
                        .then(Commands.literal("leave")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // The third argument is passed as true here; the parameter's
                                    // meaning lies in PartySystem.
                                    PartySystem.leaveParty(ctx.getSource().getServer(), player, true);
                                    return 1;
                                }))
                        .then(Commands.literal("list")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    // listParties sends its own failure and output messages, so
                                    // this branch always returns 1.
                                    listParties(ctx, player);
                                    return 1;
                                })))
                .then(Commands.literal("election")
                        .then(Commands.literal("start")
                                .requires(CasusBelliCommands::isAdmin)
                                .then(factionArgument().executes(ctx -> withFaction(ctx, faction -> {
                                    ElectionSystem.startElection(ctx.getSource().getServer(), faction,
                                            ctx.getSource().getPlayer());
                                    return 1;
                                }))))
                        .then(Commands.literal("close")
                                .requires(CasusBelliCommands::isAdmin)
                                .then(factionArgument().executes(ctx -> withFaction(ctx, faction -> {
                                    ElectionSystem.closeElection(ctx.getSource().getServer(), faction);
                                    return 1;
                                }))))
                        .then(Commands.literal("vote")
                                .then(Commands.argument("party", StringArgumentType.greedyString())
                                        .suggests(PARTY_SUGGESTIONS)
                                        .executes(ctx -> {
                                            // Mirrors party join: issuer's empire, then party by
                                            // name within it; the election receives the party id
                                            // rather than the object.
                                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                                            MinecraftServer server = ctx.getSource().getServer();
                                            Faction faction = DiplomacyManager.factionOf(player);
                                            if (faction == null) {
                                                ctx.getSource().sendFailure(
                                                        Component.translatable("casusbelli.party.error.no_empire"));
                                                return 0;
                                            }
                                            Party party = DiplomacyData.get(server).partyByName(faction,
                                                    StringArgumentType.getString(ctx, "party"));
                                            if (party == null) {
                                                ctx.getSource().sendFailure(
                                                        Component.translatable("casusbelli.party.error.not_found"));
                                                return 0;
                                            }
                                            ElectionSystem.vote(server, player, party.id());
                                            return 1;
                                        }))))
                .then(Commands.literal("censure")
                        .executes(ctx -> {
                            CensureSystem.propose(ctx.getSource().getServer(),
                                    ctx.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(Commands.literal("yes")
                                .executes(ctx -> {
                                    // The vote direction comes from which literal was typed, as in
                                    // castVote.
                                    CensureSystem.vote(ctx.getSource().getServer(),
                                            ctx.getSource().getPlayerOrException(), true);
                                    return 1;
                                }))
                        .then(Commands.literal("no")
                                .executes(ctx -> {
                                    CensureSystem.vote(ctx.getSource().getServer(),
                                            ctx.getSource().getPlayerOrException(), false);
                                    return 1;
                                })))
                .then(Commands.literal("autocracy")
                        .executes(ctx -> {
                            // Any player may proclaim; only ending an autocracy for a named empire
                            // is admin-only.
                            CensureSystem.proclaimAutocracy(ctx.getSource().getServer(),
                                    ctx.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(Commands.literal("end")
                                .requires(CasusBelliCommands::isAdmin)
                                .then(factionArgument().executes(ctx -> withFaction(ctx, faction -> {
                                    // The empire is taken from the argument, not from the issuer.
                                    CensureSystem.endAutocracy(ctx.getSource().getServer(), faction);
                                    return 1;
                                })))))
                .then(Commands.literal("parliament")
                        .executes(ctx -> {
                            // Opens the parliament screen on the issuer's client.
                            ModNetwork.openScreen(ctx.getSource().getPlayerOrException(),
                                    OpenScreenPayload.Screen.PARLIAMENT);
                            return 1;
                        }))
                .then(Commands.literal("history")
                        .executes(ctx -> {
                            // The history subcommand opens the ARCHIVE screen.
                            ModNetwork.openScreen(ctx.getSource().getPlayerOrException(),
                                    OpenScreenPayload.Screen.ARCHIVE);
                            return 1;
                        })));

        // Administration.
        dispatcher.register(Commands.literal("setupteams")
                .requires(CasusBelliCommands::isAdmin)
                .executes(ctx -> {
                    // Admin-only setup step that takes no arguments.
                    DiplomacyManager.setupTeams(ctx.getSource().getServer());
                    // The message is built lazily through the supplier, and the true flag also
                    // relays it to other operators.
                    ctx.getSource().sendSuccess(() -> Component.translatable("casusbelli.cmd.teams_ready")
                            .withStyle(ChatFormatting.GREEN), true);
                    return 1;
                }));

        // Takes the empire and an online player selector; the leader is stored by scoreboard name.
        dispatcher.register(Commands.literal("changeleader")
                .requires(CasusBelliCommands::isAdmin)
                .then(factionArgument().then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> withFaction(ctx, faction -> {
                            // Throws CommandSyntaxException when the selector matches no player or
                            // more than one, so the leader is changed only for exactly one online
                            // player.
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                            DiplomacyManager.changeLeader(ctx.getSource().getServer(), faction,
                                    target.getScoreboardName());
                            return 1;
                        })))));

        dispatcher.register(Commands.literal("updatebossbar")
                .requires(CasusBelliCommands::isAdmin)
                .executes(ctx -> {
                    // Admin-triggered refresh with no arguments and no confirmation message.
                    DiplomacyManager.updateBossBar(ctx.getSource().getServer());
                    return 1;
                }));
    }

    // ---------------------------------------------------------------------------------------
    // Feature command implementations
    // ---------------------------------------------------------------------------------------

    /** {@code /casusbelli party list} */
    private static void listParties(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Errors go to the command source, but the party lines are sent to the player directly as
        // system messages.
        MinecraftServer server = ctx.getSource().getServer();
        Faction faction = DiplomacyManager.factionOf(player);
        if (faction == null) {
            ctx.getSource().sendFailure(Component.translatable("casusbelli.party.error.no_empire"));
            return;
        }
        List<Party> parties = DiplomacyData.get(server).partiesOf(faction);
        // An empty list gets one grey notice instead of no output.
        if (parties.isEmpty()) {
            player.sendSystemMessage(Component.translatable("casusbelli.party.none")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        for (Party party : parties) {
            // One line per party: display name, member count, spectrum label and an optional
            // yellow forming tag. A size of 1 uses a separate singular key; a size of 3 uses the
            // plural key with 3 as its argument.
            player.sendSystemMessage(Component.empty()
                    .append(party.displayName())
                    .append(Component.literal("  ")
                            .append(party.size() == 1 ? Component.translatable("casusbelli.party.members.one")
                                    : Component.translatable("casusbelli.party.members", party.size()))
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("  ").append(party.spectrumLabel())
                            .withStyle(ChatFormatting.DARK_GRAY))
                    .append(party.isForming()
                            ? Component.literal("  ")
                                    .append(Component.translatable("casusbelli.party.status_forming"))
                                    .withStyle(ChatFormatting.YELLOW)
                            : Component.empty()));
        }
    }

    /** {@code /vote <law_id> yes|no}. */
    private static int castVote(CommandContext<CommandSourceStack> ctx, boolean yes) throws CommandSyntaxException {
        // Non-player sources fail here; the law id is already known to be at least 1 from the
        // argument type.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        LawSystem.voteLaw(ctx.getSource().getServer(), player,
                IntegerArgumentType.getInteger(ctx, "law_id"), yes);
        return 1;
    }

    /** {@code /tradeagreement <empire> [terms]}. */
    private static int proposeTrade(CommandContext<CommandSourceStack> ctx, String terms) {
        // Repeats againstTarget's checks inline because the request also needs the terms string.
        MinecraftServer server = ctx.getSource().getServer();
        ServerPlayer player = ctx.getSource().getPlayer();
        // The acting empire comes from actingFactionFor, the same lookup the permission predicate
        // uses.
        Faction acting = player == null ? null : DiplomacyManager.actingFactionFor(server, player);
        if (acting == null) {
            ctx.getSource().sendFailure(Component.translatable("casusbelli.error.no_empire").withStyle(ChatFormatting.RED));
            return 0;
        }
        Faction target = Faction.parseUserInput(StringArgumentType.getString(ctx, "faction"));
        // Unparsable input, the issuer's own empire and a disabled empire all produce the same
        // unknown-empire message.
        if (target == null || target == acting || !target.enabled()) {
            ctx.getSource().sendFailure(Component.translatable("casusbelli.error.unknown_empire").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The only request call here that passes terms; an empty string when none were given.
        DiplomacyManager.request(server, acting, target, RequestType.TRADE, terms);
        return 1;
    }

    // ---------------------------------------------------------------------------------------
    // Argument helpers
    // ---------------------------------------------------------------------------------------

    /** An action between the acting empire and a target empire. */
    @FunctionalInterface
    private interface TargetedAction {
        /**
         * Returns the command result; it may throw CommandSyntaxException so lambdas can call
         * argument getters that throw.
         */
        int run(Faction actor, Faction target) throws CommandSyntaxException;
    }

    /** Resolves the acting empire and the {@code <faction>} argument, then runs the action. */
    private static int againstTarget(CommandContext<CommandSourceStack> ctx, TargetedAction action)
            throws CommandSyntaxException {
        // Resolves the issuer first so a source without an empire fails before the target is
        // parsed.
        MinecraftServer server = ctx.getSource().getServer();
        ServerPlayer player = ctx.getSource().getPlayer();
        // A non-player source skips the lookup and fails as having no empire, even for admins who
        // passed the requires check.
        Faction actor = player == null ? null : DiplomacyManager.actingFactionFor(server, player);
        if (actor == null) {
            ctx.getSource().sendFailure(Component.translatable("casusbelli.error.no_empire").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Target parsing is left to Faction.parseUserInput, the same parser the other helpers use.
        Faction target = Faction.parseUserInput(StringArgumentType.getString(ctx, "faction"));
        // The target must differ from the actor and be enabled; a leader of usa typing /declarewar
        // usa is rejected here with the unknown-empire message.
        if (target == null || target == actor || !target.enabled()) {
            ctx.getSource().sendFailure(Component.translatable("casusbelli.error.unknown_empire").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The action's result is returned unchanged as the command result.
        return action.run(actor, target);
    }

    /** An action on a single empire. */
    @FunctionalInterface
    private interface FactionAction {
        /**
         * Same contract as TargetedAction but for commands that act on one named empire.
         */
        int run(Faction faction) throws CommandSyntaxException;
    }

    /** Resolves the {@code <faction>} argument and runs an action on it. */
    private static int withFaction(CommandContext<CommandSourceStack> ctx, FactionAction action)
            throws CommandSyntaxException {
        // Unlike againstTarget, this neither resolves the issuer nor checks enabled(), so disabled
        // empires are accepted; any limit on who may run it comes from the node's requires clause.
        Faction faction = Faction.parseUserInput(StringArgumentType.getString(ctx, "faction"));
        if (faction == null) {
            ctx.getSource().sendFailure(Component.translatable("casusbelli.error.unknown_empire").withStyle(ChatFormatting.RED));
            return 0;
        }
        return action.run(faction);
    }

    /**
     * Resolves the {@code <faction>} argument and runs an action on it, provided the issuer is an
     * admin or acts for that very empire.
     */
    private static int forOwnFaction(CommandContext<CommandSourceStack> ctx, FactionAction action)
            throws CommandSyntaxException {
        // Wraps withFaction so parsing and its failure message are reused; the ownership check
        // runs only after the argument has parsed.
        return withFaction(ctx, faction -> {
            CommandSourceStack source = ctx.getSource();
            // Admins skip the check and may act for any empire.
            if (!isAdmin(source)) {
                ServerPlayer player = source.getPlayer();
                // A non-player source has no empire, so own stays null.
                Faction own = player == null ? null : DiplomacyManager.actingFactionFor(source.getServer(), player);
                // Compares references, as the other empire checks in this class do; a null own
                // never equals the parsed non-null faction, so non-admins without an empire always
                // fail here.
                if (own != faction) {
                    source.sendFailure(Component.translatable("casusbelli.error.no_empire").withStyle(ChatFormatting.RED));
                    return 0;
                }
            }
            return action.run(faction);
        });
    }

    /** Diplomatic actions are open to admins and to players who act for an empire. */
    private static boolean isLeaderOrOperator(CommandSourceStack source) {
        // Checked first so admin consoles pass without needing a player.
        if (isAdmin(source)) {
            return true;
        }
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            return false;
        }
        // Players who act for no empire fail the check and do not see the diplomatic commands at
        // all.
        return DiplomacyManager.actingFactionFor(source.getServer(), player) != null;
    }

    /** Administrative actions mirror the configured vanilla permission level. */
    private static boolean isAdmin(CommandSourceStack source) {
        // The level is read from the config on each check and compared with the source's vanilla
        // permission level.
        return source.hasPermission(CasusBelliConfig.adminPermissionLevel());
    }
}
