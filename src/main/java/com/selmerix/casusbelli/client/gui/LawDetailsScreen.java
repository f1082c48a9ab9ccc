/*
 * Shows one law looked up by id in the client's synced law list: its title, faction, wrapped
 * description, vote counts, threshold and, while the law is active, yes/no vote buttons. init lays
 * out the text labels and widgets and records where the description and countdown go. render draws
 * those two parts each frame, looking the law up again so the countdown stays current between
 * rebuilds. Voting sends a VoteLawPayload and returns to the law list.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.LawsSyncPayload;
import com.selmerix.casusbelli.network.payload.VoteLawPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class LawDetailsScreen extends CasusBelliScreen {

    /**
     * The pixel step between wrapped description lines, used both to reserve space in init and to
     * draw in render.
     */
    private static final int LINE_HEIGHT = 12;

    private final int lawId;

    private List<FormattedCharSequence> descriptionLines = List.of();
    private int descriptionTop;
    /**
     * -1 means no countdown row was reserved; render checks this before drawing the timer.
     */
    private int timerTop = -1;

    public LawDetailsScreen(int lawId) {
        super(Component.translatable("casusbelli.screen.law_details"));
        this.lawId = lawId;
    }

    @Override
    protected Tab tab() {
        return Tab.SENATE;
    }

    @Override
    protected boolean hasBack() {
        return true;
    }

    @Override
    protected void goBack() {
        minecraft.setScreen(new LawsScreen());
    }

    /**
     * A linear search of the current synced list; it returns null when no law with this id exists
     * there, for example if the list has changed since the screen opened.
     */
    private LawsSyncPayload.Entry findLaw() {
        for (LawsSyncPayload.Entry law : ClientDiplomacyState.laws()) {
            if (law.id() == lawId) return law;
        }
        return null;
    }

    @Override
    protected void init() {
        super.init();
        // These are reset first so a rebuild that finds no law leaves render with nothing stale to
        // draw.
        descriptionLines = List.of();
        timerTop = -1;
        int centerX = width / 2;

        int y = bodyTop();
        LawsSyncPayload.Entry law = findLaw();
        if (law == null) {
            label(Component.translatable("casusbelli.gui.law_gone").withStyle(ChatFormatting.RED),
                    centerX, y);
            return;
        }
        Faction faction = Faction.parseOrFirst(law.faction());

        label(Component.literal("[" + law.id() + "] " + law.title())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), centerX, y);
        y += LINE_SPACING;
        label(faction.coloredName(), centerX, y);
        y += LINE_SPACING;

        // Wraps at 200 pixels; the lines are drawn in render, not as labels.
        descriptionLines = font.split(Component.literal(law.description()), 200);
        descriptionTop = y;
        // Reserves room for the wrapped text plus an 8-pixel gap; for example, 3 lines take 3 × 12
        // + 8 = 44 pixels.
        y += descriptionLines.size() * LINE_HEIGHT + 8;

        label(Component.translatable("casusbelli.gui.law_votes", law.votesYes(), law.votesNo()), centerX, y);
        y += 15;
        wideLabel(Component.translatable("casusbelli.gui.law_needs", law.votesNeeded())
                .withStyle(ChatFormatting.GRAY), centerX, y);
        y += LINE_SPACING;

        // The timer row is reserved only if a countdown is running when init runs. If it reaches
        // zero later, render hides the text but the space stays.
        if (ClientDiplomacyState.secondsLeft(law) > 0) {
            timerTop = y;
            y += 18;
        }

        // Only an active law gets vote buttons; a closed law shows its stored result in their
        // place.
        if (law.active()) {
            addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.vote_yes")
                            .withStyle(ChatFormatting.GREEN), button -> vote(true))
                    .bounds(centerX - WIDGET_WIDTH / 2, y, 96, WIDGET_HEIGHT).build());
            addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.vote_no")
                            .withStyle(ChatFormatting.RED), button -> vote(false))
                    .bounds(centerX + 4, y, 96, WIDGET_HEIGHT).build());
        } else {
            // The outcome the server stored when the vote closed; the list screen shows the same.
            boolean passed = law.approved();
            label(Component.translatable(passed ? "casusbelli.gui.law_approved" : "casusbelli.gui.law_rejected")
                    .withStyle(passed ? ChatFormatting.GREEN : ChatFormatting.RED), centerX, y);
        }
        y += 28;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int y = descriptionTop;
        for (FormattedCharSequence line : descriptionLines) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xAAAAAA);
            y += LINE_HEIGHT;
        }
        // Because the screen has no tick refresh, vote counts stay as they were at init while this
        // timer is recomputed every frame.
        if (timerTop >= 0) {
            LawsSyncPayload.Entry law = findLaw();
            int seconds = law == null ? 0 : ClientDiplomacyState.secondsLeft(law);
            if (seconds > 0) {
                graphics.drawCenteredString(font,
                        Component.translatable("casusbelli.law.closes_in", LawSystem.formatDuration(seconds)),
                        width / 2, timerTop, 0x888888);
            }
        }
    }

    /**
     * Sends the vote and leaves for the law list straight away; this screen does not wait for the
     * result.
     */
    private void vote(boolean yes) {
        PacketDistributor.sendToServer(new VoteLawPayload(lawId, yes));
        minecraft.setScreen(new LawsScreen());
    }
}
