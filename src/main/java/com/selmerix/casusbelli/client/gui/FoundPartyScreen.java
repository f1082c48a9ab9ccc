/*
 * Collects a new party's name, tag, colour and spectrum position and sends them to the server in
 * one CreatePartyPayload. The entered values are kept in fields, not in the widgets. Widget
 * responders and the slider write to those fields, and init reads them back, so the input survives
 * each rebuildWidgets call. A rebuild happens when the colour changes or an error appears.
 * Submitting checks the name on the client, then sends the payload and closes the screen.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.network.payload.CreatePartyPayload;
import com.selmerix.casusbelli.politics.Party;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lets the player found a party: name, tag, colour and spectrum position.
 */
@OnlyIn(Dist.CLIENT)
public class FoundPartyScreen extends CasusBelliScreen {

    /** The colours a party can pick from. */
    private static final ChatFormatting[] COLORS = {
            ChatFormatting.RED, ChatFormatting.GOLD, ChatFormatting.YELLOW,
            ChatFormatting.GREEN, ChatFormatting.DARK_GREEN,
            ChatFormatting.AQUA, ChatFormatting.DARK_AQUA,
            ChatFormatting.BLUE, ChatFormatting.DARK_BLUE,
            ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_PURPLE,
            ChatFormatting.DARK_RED, ChatFormatting.WHITE,
            ChatFormatting.GRAY, ChatFormatting.DARK_GRAY, ChatFormatting.BLACK
    };

    private String partyName = "";
    private String partyTag = "";
    /**
     * Starts at 0, so the first colour in COLORS is preselected.
     */
    private int colorIndex;
    /**
     * Starts at 0, which places the slider handle in the middle.
     */
    private int spectrum;
    /**
     * Starts empty and is only set by a failed submit; init adds the error line only when its text
     * is non-empty.
     */
    private Component error = Component.empty();

    public FoundPartyScreen() {
        super(Component.translatable("casusbelli.screen.found_party"));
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
        minecraft.setScreen(new PartiesScreen());
    }

    @Override
    protected void init() {
        super.init();
        int centerX = width / 2;
        int y = bodyTop();

        Component namePlaceholder = Component.translatable("casusbelli.party.name");
        EditBox name = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, namePlaceholder);
        name.setMaxLength(Party.MAX_NAME_LENGTH);
        name.setHint(namePlaceholder.copy().withStyle(ChatFormatting.DARK_GRAY));
        // The text is restored from the field because the box is recreated on every rebuild; the
        // responder then copies each edit back.
        name.setValue(partyName);
        name.setResponder(value -> partyName = value);
        addRenderableWidget(name);
        y += ROW_SPACING;

        Component tagPlaceholder = Component.translatable("casusbelli.party.tag");
        EditBox tag = new EditBox(font, centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT, tagPlaceholder);
        tag.setMaxLength(Party.MAX_TAG_LENGTH);
        tag.setHint(tagPlaceholder.copy().withStyle(ChatFormatting.DARK_GRAY));
        tag.setValue(partyTag);
        tag.setResponder(value -> partyTag = value);
        addRenderableWidget(tag);
        y += ROW_SPACING;
        wideLabel(Component.translatable("casusbelli.party.tag_hint", Party.MAX_TAG_LENGTH)
                .withStyle(ChatFormatting.DARK_GRAY), centerX, y);
        y += LINE_SPACING;

        addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.party.color")
                .append(Component.literal("  ■").withStyle(COLORS[colorIndex])), button -> {
            // Each click moves to the next colour and wraps from the last entry (index 15) back to
            // 0, then rebuilds so the swatch in the label updates.
            colorIndex = (colorIndex + 1) % COLORS.length;
            rebuildWidgets();
        }).bounds(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT).build());
        y += ROW_SPACING;

        addRenderableWidget(new SpectrumSlider(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, WIDGET_HEIGHT));
        y += ROW_SPACING;
        label(Component.translatable("casusbelli.party.spectrum_hint")
                .withStyle(ChatFormatting.DARK_GRAY), centerX, y);
        y += LINE_SPACING;

        // The error line pushes the submit button down by one line.
        if (!error.getString().isEmpty()) {
            label(error, centerX, y);
            y += LINE_SPACING;
        }
        addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.party.submit")
                .withStyle(ChatFormatting.GREEN), button -> submit())
                .bounds(centerX - WIDGET_WIDTH / 2, Math.min(y, bodyBottom() - WIDGET_HEIGHT), WIDGET_WIDTH, WIDGET_HEIGHT).build());
        y += ROW_SPACING;

        // Runs on every rebuild, so focus returns to the name box after a colour change or error.
        setInitialFocus(name);
    }

    private void submit() {
        // isBlank also rejects names that are only spaces, which stops submit before anything is
        // sent.
        if (partyName.isBlank()) {
            error = Component.translatable("casusbelli.party.error.needs_name").withStyle(ChatFormatting.RED);
            rebuildWidgets();
            return;
        }
        // Name and tag are trimmed before sending; the tag may be empty.
        PacketDistributor.sendToServer(new CreatePartyPayload(
                partyName.trim(), partyTag.trim(), COLORS[colorIndex].getName(), spectrum));
        // The screen closes right after sending without waiting for a reply from the server.
        onClose();
    }

    /** Picks the party's spectrum position, snapped to steps of 5. */
    private final class SpectrumSlider extends AbstractSliderButton {

        SpectrumSlider(int x, int y, int width, int height) {
            // Maps the range -100..100 onto the slider's 0..1 value: 0 gives 0.5 and -100 gives 0.
            super(x, y, width, height, Component.empty(), (spectrum + 100) / 200.0);
            // The super call passes an empty message, so the label is set here from the current
            // spectrum.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // AbstractSliderButton calls this after applyValue, so the label shows the snapped
            // value, not the raw drag position.
            setMessage(PartiesScreen.spectrumLabel(spectrum));
        }

        @Override
        protected void applyValue() {
            // Back from the slider fraction to the spectrum range, snapped to 5.
            int raw = (int) Math.round(-100.0 + this.value * 200.0);
            // For example, a value of 0.53 gives raw 6, 6 / 5 rounds to 1, and the result is 5; a
            // value of 0.47 gives -5.
            spectrum = Party.clampSpectrum(Math.round(raw / 5f) * 5);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            int right = x + width;
            int bottom = y + height;
            graphics.fill(x, y, right, bottom, 0xFF141210);
            // The border is orange while hovered or focused and black otherwise, drawn as four
            // 1-pixel strips.
            int border = isHoveredOrFocused() ? 0xFFFFAA00 : 0xFF000000;
            graphics.fill(x, y, right, y + 1, border);
            graphics.fill(x, bottom - 1, right, bottom, border);
            graphics.fill(x, y, x + 1, bottom, border);
            graphics.fill(right - 1, y, right, bottom, border);
            // Centre mark, then the handle at the current position.
            int center = x + width / 2;
            graphics.fill(center, y + 2, center + 1, bottom - 2, 0xFF3A352E);
            // The 8-pixel handle travels across width - 10 pixels starting at x + 1. With width
            // 200 it ends at x + 199 when value is 1, just inside the right border.
            int handle = x + 1 + (int) (value * (width - 10));
            graphics.fill(handle, y + 1, handle + 8, bottom - 1, 0xFF6B655A);
            graphics.fill(handle, y + 1, handle + 8, y + 2, 0xFF8F887A);
            // (height - 8) / 2 centres the text vertically, treating a line of text as about 8
            // pixels tall.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                    center, y + (height - 8) / 2, 0xFFFFFF);
        }
    }
}
