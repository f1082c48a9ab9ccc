/*
 * A form for proposing a law for the player's own faction, with a title box and a description box
 * capped at LawSystem's length limits. The typed text lives in titleText and descriptionText,
 * which each box's responder updates, so it is restored when rebuildWidgets recreates the boxes.
 * submit rejects a blank title or description by storing an error and rebuilding, which shows the
 * error above the submit button. Otherwise it sends ProposeLawPayload with the faction's team name
 * and returns to LawsScreen.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.LawSystem;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.ProposeLawPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class ProposeLawScreen extends CasusBelliScreen {
    /**
     * Re-read from the local faction on each init; submit does nothing while it is null.
     */
    private Faction selected;
    private EditBox titleInput;
    private EditBox descriptionInput;
    /**
     * Kept outside the boxes because init builds new boxes on every rebuild.
     */
    private String titleText = "";
    private String descriptionText = "";
    /**
     * Empty until a failed submit; init shows it only when its text is non-empty.
     */
    private Component error = Component.empty();

    public ProposeLawScreen() {
        super(Component.translatable("casusbelli.screen.propose_law"));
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

    @Override
    protected void init() {
        super.init();
        selected = ClientDiplomacyState.localFaction();
        int centerX = width / 2;
        int y = bodyTop();

        if (selected == null) {
            wideLabel(Component.translatable("casusbelli.party.error.no_empire").withStyle(ChatFormatting.RED), centerX, y);
            return;
        }
        wideLabel(Component.translatable("casusbelli.gui.proposing_for", selected.coloredName())
                .withStyle(ChatFormatting.GRAY), centerX, y);
        y += 18;

        Component titleHint = Component.translatable("casusbelli.gui.law_title");
        titleInput = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, titleHint);
        titleInput.setMaxLength(LawSystem.MAX_TITLE_LENGTH);
        titleInput.setHint(titleHint.copy().withStyle(ChatFormatting.DARK_GRAY));
        // Restores the kept text before the responder is attached, into a box that is already
        // capped at the maximum length.
        titleInput.setValue(titleText);
        titleInput.setResponder(value -> titleText = value);
        addRenderableWidget(titleInput);
        y += ROW_SPACING;

        Component descriptionHint = Component.translatable("casusbelli.gui.law_description");
        descriptionInput = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, descriptionHint);
        descriptionInput.setMaxLength(LawSystem.MAX_DESCRIPTION_LENGTH);
        descriptionInput.setHint(descriptionHint.copy().withStyle(ChatFormatting.DARK_GRAY));
        descriptionInput.setValue(descriptionText);
        descriptionInput.setResponder(value -> descriptionText = value);
        addRenderableWidget(descriptionInput);
        y += ROW_SPACING;

        if (!error.getString().isEmpty()) {
            label(error, centerX, y);
            y += LINE_SPACING;
        }

        // The submit button's y is capped at bodyBottom() minus its height, so an error line
        // cannot push it below the body.
        addRenderableWidget(CasusBelliButton
                .of(Component.translatable("casusbelli.gui.submit").withStyle(ChatFormatting.GREEN), button -> submit())
                .bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build());
        y += ROW_SPACING;

        setInitialFocus(titleInput);
    }

    private void submit() {
        if (selected == null) return;
        // Whitespace-only text counts as blank, so both fields need visible characters.
        if (titleText.isBlank() || descriptionText.isBlank()) {
            error = Component.translatable("casusbelli.law.needs_title_and_description").withStyle(ChatFormatting.RED);
            rebuildWidgets();
            return;
        }
        // The faction is identified by team name; the screen then switches to the laws list
        // without waiting for a reply.
        PacketDistributor.sendToServer(new ProposeLawPayload(selected.teamName(), titleText, descriptionText));
        minecraft.setScreen(new LawsScreen());
    }
}
