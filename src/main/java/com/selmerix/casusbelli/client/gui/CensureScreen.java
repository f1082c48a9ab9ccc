/*
 * Shows the running censure motion from the client's synced politics state and lets the player
 * vote on it. `init` reads `ClientDiplomacyState.politics()` and stops with a note if no motion is
 * running. Otherwise it stacks the proposer, the countdown and the tally. Below those it shows
 * either two vote buttons or a note that the player has voted. A vote sends `CensureVotePayload`
 * and returns to `ParliamentScreen`. `tick` rebuilds the widgets every 20 ticks so that the
 * countdown and tally are re-read from client state.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.CensureVotePayload;
import com.selmerix.casusbelli.network.payload.PartiesSyncPayload;
import com.selmerix.casusbelli.network.payload.PoliticsSyncPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The running censure motion: who tabled it, when it closes, the current yes/no
 * tally, and either the vote buttons or a note that you have already voted.
 */
@OnlyIn(Dist.CLIENT)
public class CensureScreen extends CasusBelliScreen {

    /**
     * Counts ticks since the last rebuild; it is reset at 20.
     */
    private int ticksSinceRefresh;

    public CensureScreen() {
        super(Component.translatable("casusbelli.screen.censure"));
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
        this.minecraft.setScreen(new ParliamentScreen());
    }

    @Override
    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int y = bodyTop();
        PoliticsSyncPayload politics = ClientDiplomacyState.politics();

        if (!politics.censureRunning()) {
            // No motion running: say so instead of showing an empty body.
            wideLabel(Component.translatable("casusbelli.censure.error.none_running")
                    .withStyle(ChatFormatting.GRAY), centerX, y);
            return;
        }

        // The proposer line is skipped when the client's party list has no entry for that id; the
        // following rows then move up a line.
        PartiesSyncPayload.Entry proposer = ClientDiplomacyState.partyById(politics.censureProposedBy());
        if (proposer != null) {
            wideLabel(Component.translatable("casusbelli.censure.tabled_by", partyName(proposer)), centerX, y);
            y += LINE_SPACING;
        }
        wideLabel(Component.translatable("casusbelli.censure.closes_in",
                        LawSystem.formatDuration(ClientDiplomacyState.censureSecondsLeft()))
                .withStyle(ChatFormatting.GOLD), centerX, y);
        y += LINE_SPACING;

        // Share of yes votes in percent; green once it reaches the threshold.
        int total = politics.censureYes() + politics.censureNo();
        // The share is yes votes as a rounded percentage; for example, 2 yes and 1 no gives 200 /
        // 3 ≈ 66.7, which rounds to 67. With no votes it is 0, which avoids dividing by zero.
        int share = total == 0 ? 0 : Math.round(100f * politics.censureYes() / total);
        // The tally turns green once the share is at least the threshold, so the threshold is
        // compared as a percentage.
        wideLabel(Component.translatable("casusbelli.censure.tally",
                        politics.censureYes(), politics.censureNo(), share, politics.censureThreshold())
                .withStyle(share >= politics.censureThreshold() ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                centerX, y);
        // A wider gap than `LINE_SPACING` separates the text from the buttons or the voted note.
        y += 28;

        if (politics.censureVoted()) {
            wideLabel(Component.translatable("casusbelli.censure.you_voted").withStyle(ChatFormatting.GREEN),
                    centerX, y);
            y += LINE_SPACING;
        } else {
            // Yes uses danger styling and spans centerX - 100 to centerX - 4; No spans centerX + 4
            // to centerX + 100, leaving an 8-pixel gap.
            this.addRenderableWidget(CasusBelliButton.of(
                            Component.translatable("casusbelli.censure.vote_yes").withStyle(ChatFormatting.RED),
                            b -> vote(true))
                    .bounds(centerX - WIDGET_WIDTH / 2, y, 96, WIDGET_HEIGHT).danger().build());
            this.addRenderableWidget(CasusBelliButton.of(
                            Component.translatable("casusbelli.censure.vote_no").withStyle(ChatFormatting.GREEN),
                            b -> vote(false))
                    .bounds(centerX + 4, y, 96, WIDGET_HEIGHT).build());
            y += ROW_SPACING;
        }

    }

    private void vote(boolean inFavour) {
        // The screen leaves for parliament straight after sending, without waiting for a sync to
        // confirm the vote.
        PacketDistributor.sendToServer(new CensureVotePayload(inFavour));
        this.minecraft.setScreen(new ParliamentScreen());
    }

    /** A party's name in bold and its own colour, white when the colour is missing or not a colour. */
    static Component partyName(PartiesSyncPayload.Entry party) {
        // `getByName` returns null for an unknown name, and `isColor` is false for codes such as
        // bold; both cases fall back to white.
        ChatFormatting color = ChatFormatting.getByName(party.color());
        return Component.literal(party.name())
                .withStyle(color == null || !color.isColor() ? ChatFormatting.WHITE : color, ChatFormatting.BOLD);
    }

    /** Rebuilds once a second so the countdown and tally stay current. */
    @Override
    public void tick() {
        super.tick();
        // At the standard 20 ticks per second this is about once a second; `rebuildWidgets`
        // re-runs `init`, which reads fresh state.
        if (++ticksSinceRefresh >= 20) {
            ticksSinceRefresh = 0;
            rebuildWidgets();
        }
    }
}
