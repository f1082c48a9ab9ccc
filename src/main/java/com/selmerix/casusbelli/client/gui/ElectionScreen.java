/*
 * Shows the live state of an election and lets the player cast one vote for a party. Each build
 * reads the politics snapshot and the local party list from ClientDiplomacyState, then lays out
 * rows top to bottom: the countdown, a note if the player has voted, and one vote button per
 * standing party with its tally. A tick counter rebuilds the screen every 20 ticks so the
 * countdown and tally follow new synced data. Clicking a party sends an ElectionVotePayload and
 * returns to the parliament screen.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.ElectionVotePayload;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;
import com.selmerix.casusbelli.network.payload.PoliticsSyncPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The running election: shows the countdown and the tally, and lets the player
 * vote for one of the standing parties.
 */
@OnlyIn(Dist.CLIENT)
public class ElectionScreen extends CasusBelliScreen {

    /** Rebuilds once a second so the tally and countdown stay live. */
    private int ticksSinceRefresh;

    public ElectionScreen() {
        super(Component.translatable("casusbelli.screen.election"));
    }

    @Override
    protected Tab tab() {
        return Tab.PARLIAMENT;
    }

    @Override
    protected boolean hasBack() {
        return true;
    }

    @Override
    protected void goBack() {
        minecraft.setScreen(new ParliamentScreen());
    }

    @Override
    protected void init() {
        super.init();
        int centerX = width / 2;
        int y = bodyTop();

        PoliticsSyncPayload politics = ClientDiplomacyState.politics();
        // With no election running, only a notice is shown and no vote buttons exist.
        if (!politics.electionRunning()) {
            wideLabel(Component.translatable("casusbelli.election.error.none_running")
                    .withStyle(ChatFormatting.GRAY), centerX, y);
            return;
        }

        wideLabel(Component.translatable("casusbelli.election.closes_in",
                LawSystem.formatDuration(ClientDiplomacyState.electionSecondsLeft()))
                .withStyle(ChatFormatting.GOLD), centerX, y);
        y += LINE_SPACING;

        if (politics.alreadyVoted()) {
            wideLabel(Component.translatable("casusbelli.election.you_voted")
                    .withStyle(ChatFormatting.GREEN), centerX, y);
            y += LINE_SPACING;
        }

        // Only parties that have finished forming stand in the election.
        List<PartiesSyncPayload.Entry> candidates = ClientDiplomacyState.localParties().stream()
                .filter(party -> !party.forming())
                .toList();
        if (candidates.isEmpty()) {
            wideLabel(Component.translatable("casusbelli.election.error.no_parties")
                    .withStyle(ChatFormatting.GRAY), centerX, y);
            return;
        }

        // The total counts votes for every id in the map, not only the parties listed below, so
        // the shown percentages need not add up to 100.
        int totalVotes = politics.electionVotes().values().stream().mapToInt(Integer::intValue).sum();
        for (PartiesSyncPayload.Entry party : candidates) {
            int votes = politics.electionVotes().getOrDefault(party.id(), 0);
            // getByName returns null for an unknown name, and isColor is false for formats such as
            // bold, so both cases fall back to white.
            ChatFormatting color = ChatFormatting.getByName(party.color());
            Component name = Component.literal(party.name())
                    .withStyle(color != null && color.isColor() ? color : ChatFormatting.WHITE)
                    .append(Component.literal("  ")
                            .append(Component.translatable("casusbelli.election.tally", votes,
                                    totalVotes == 0 ? 0 : Math.round(100f * votes / totalVotes)))
                            .withStyle(ChatFormatting.GRAY));
            Button vote = CasusBelliButton.of(name, button -> {
                PacketDistributor.sendToServer(new ElectionVotePayload(party.id()));
                // The player leaves this screen as soon as the vote is sent, before the server's
                // next sync sets alreadyVoted.
                minecraft.setScreen(new ParliamentScreen());
            }).bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build();
            // Buttons are still drawn after voting, so the tally stays visible, but they cannot be
            // clicked.
            vote.active = !politics.alreadyVoted();
            addRenderableWidget(vote);
            y += ROW_SPACING;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // At 20 client ticks per second this rebuilds about once a second. The counter restarts
        // each time, and the rebuild runs even when no election is running.
        if (++ticksSinceRefresh >= 20) {
            ticksSinceRefresh = 0;
            rebuildWidgets();
        }
    }
}
