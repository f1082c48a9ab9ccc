package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.PoliticsSyncPayload;
import com.selmerix.casusbelli.network.payload.RequestSyncPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Base class of the mod's screens, and also their frame: it draws the panel, the tab
 * bar, the empire's status strip and the footer buttons, and each screen fills in
 * only the body.
 */
@OnlyIn(Dist.CLIENT)
public abstract class CasusBelliScreen extends Screen {

    protected static final int WIDGET_WIDTH = 200;
    protected static final int WIDGET_HEIGHT = 20;
    /** Vertical step between rows of buttons. */
    protected static final int ROW_SPACING = 24;
    /** Vertical step between lines of text. */
    protected static final int LINE_SPACING = 14;

    private static final int PANEL_MAX_WIDTH = 420;
    private static final int PANEL_MAX_HEIGHT = 330;
    private static final int TITLE_HEIGHT = 12;
    private static final int TABS_HEIGHT = 18;
    private static final int STATUS_HEIGHT = 22;
    private static final int FOOTER_HEIGHT = 24;
    private static final int BODY_PADDING = 4;

    private static final int PANEL_FILL = 0xB8060504;
    private static final int PANEL_BORDER = 0xFF000000;
    private static final int PANEL_INNER = 0xFF3A352E;
    private static final int BAND_FILL = 0x73000000;
    private static final int TAB_ACTIVE = 0xFF2E2A24;
    private static final int TAB_IDLE = 0xFF121109;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private boolean requestedSync;

    protected CasusBelliScreen(Component title) {
        super(title);
    }

    /** Which tab this screen belongs to. */
    protected abstract Tab tab();

    /** Whether the footer carries a Back button ahead of Done. */
    protected boolean hasBack() {
        return false;
    }

    /** Returns to the screen behind this one; only ever called when {@link #hasBack()} is true. */
    protected void goBack() {
    }

    @Override
    protected void init() {
        super.init();
        // Keeps a 4-pixel margin on each side of small windows and caps the panel at 420 by 330 on
        // large ones.
        this.panelWidth = Math.min(this.width - 8, PANEL_MAX_WIDTH);
        this.panelHeight = Math.min(this.height - 8, PANEL_MAX_HEIGHT);
        this.panelLeft = (this.width - this.panelWidth) / 2;
        this.panelTop = (this.height - this.panelHeight) / 2;
        // The sync request goes out only on the first init of this screen instance; resizes and
        // rebuilds also call init and must not resend it.
        if (!requestedSync) {
            this.requestedSync = true;
            PacketDistributor.sendToServer(RequestSyncPayload.INSTANCE);
        }
        int footerY = footerTop() + 3;
        if (hasBack()) {
            // Back and Close are 100 wide and together span the standard widget width, centred,
            // with a small gap between them.
            this.addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.back"), b -> goBack())
                    .bounds(this.width / 2 - WIDGET_WIDTH / 2 - 2, footerY, 100, WIDGET_HEIGHT).build());
            this.addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.close"), b -> onClose())
                    .bounds(this.width / 2 + WIDGET_WIDTH / 2 - 98, footerY, 100, WIDGET_HEIGHT).build());
        } else {
            this.addRenderableWidget(CasusBelliButton.of(Component.translatable("casusbelli.gui.close"), b -> onClose())
                    .bounds(this.width / 2 - 50, footerY, 100, WIDGET_HEIGHT).build());
        }
    }

    /** Top of the band between the strip and the footer that widgets are laid out in. */
    protected int bodyTop() {
        // The body starts below title, tabs and status strip, which the frame draws in that order
        // from the panel top.
        return panelTop + TITLE_HEIGHT + TABS_HEIGHT + STATUS_HEIGHT + BODY_PADDING;
    }

    /** Bottom of the band between the strip and the footer that widgets are laid out in. */
    protected int bodyBottom() {
        return footerTop() - BODY_PADDING;
    }

    /** Left edge of the panel, for hand-placed widgets. */
    protected int panelLeft() {
        return panelLeft;
    }

    /** Width of the panel, for hand-placed widgets that must fit within it. */
    protected int panelWidth() {
        return panelWidth;
    }

    private int tabsTop() {
        return panelTop + TITLE_HEIGHT;
    }

    private int footerTop() {
        return panelTop + panelHeight - FOOTER_HEIGHT;
    }

    /** A centred label as wide as a standard widget. */
    protected StringWidget label(Component text, int centerX, int y) {
        return label(text, centerX, y, WIDGET_WIDTH);
    }

    /** Spans the panel interior, for lines that carry more than a button fits. */
    protected StringWidget wideLabel(Component text, int centerX, int y) {
        // Never narrower than a standard widget, even when the panel is; otherwise 8 pixels in
        // from each panel side.
        return label(text, centerX, y, Math.max(WIDGET_WIDTH, panelWidth - 16));
    }

    protected StringWidget label(Component text, int centerX, int y, int width) {
        StringWidget widget = new StringWidget(centerX - width / 2, y, width, WIDGET_HEIGHT, text, this.font);
        widget.alignCenter();
        return this.addRenderableWidget(widget);
    }

    /** Rebuild this screen so widgets reflect freshly synced data (called on each sync). */
    public void onDataUpdated() {
        if (this.minecraft != null) {
            // Before the screen is shown minecraft is still null and there are no widgets to
            // rebuild, so a sync arriving then is ignored.
            this.rebuildWidgets();
        }
    }

    /** Draws the frame — panel, tab bar and status strip — behind the widgets. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The frame is drawn here rather than in render so it lies under the widgets, which render
        // draws afterwards.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderPanel(graphics);
        renderTabs(graphics, mouseX, mouseY);
        renderStatus(graphics);
    }

    /** The mod's screens do not pause the game. */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.panelTop + 2, 0xFFFFFF);
    }

    private void renderPanel(GuiGraphics graphics) {
        int left = panelLeft;
        int top = panelTop;
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        graphics.fill(left, top, right, bottom, PANEL_FILL);
        outline(graphics, left, top, right, bottom, PANEL_BORDER);
        outline(graphics, left + 1, top + 1, right - 1, bottom - 1, PANEL_INNER);
        // Footer band behind the buttons.
        graphics.fill(left + 2, footerTop(), right - 2, footerTop() + 1, PANEL_BORDER);
        graphics.fill(left + 2, footerTop() + 1, right - 2, bottom - 2, BAND_FILL);
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        Tab[] tabs = Tab.values();
        int top = tabsTop();
        int bottom = top + TABS_HEIGHT;
        Tab current = tab();
        for (int i = 0; i < tabs.length; i++) {
            int left = tabLeft(i);
            int right = tabLeft(i + 1);
            boolean active = tabs[i] == current;
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
            graphics.fill(left, top, right, bottom, active ? TAB_ACTIVE : TAB_IDLE);
            if (active) {
                // The active tab gets a 2-pixel stripe in the empire's colour along its top.
                graphics.fill(left, top, right, top + 2, accentColor());
            }
            if (i > 0) {
                // Divider between neighbouring tabs; the first tab starts at the panel edge and
                // needs none.
                graphics.fill(left, top, left + 1, bottom, PANEL_BORDER);
            }
            int base = active || hovered ? 0xFFFFFF : 0xAAAAAA;
            graphics.drawCenteredString(this.font, tabs[i].display(), (left + right) / 2,
                    top + (TABS_HEIGHT - 8) / 2, base);
        }
        graphics.fill(panelLeft + 2, bottom, panelLeft + panelWidth - 2, bottom + 1, PANEL_BORDER);
    }

    /**
     * The strip under the tabs: the local empire, its state and the year on the left,
     * its reputation and needed votes on the right.
     */
    private void renderStatus(GuiGraphics graphics) {
        // Starts one pixel below the tabs, past the separator line drawn under them.
        int top = tabsTop() + TABS_HEIGHT + 1;
        int bottom = top + STATUS_HEIGHT;
        graphics.fill(panelLeft + 2, top, panelLeft + panelWidth - 2, bottom, BAND_FILL);
        graphics.fill(panelLeft + 2, bottom, panelLeft + panelWidth - 2, bottom + 1, PANEL_BORDER);

        Faction faction = ClientDiplomacyState.localFaction();
        // Two rows: name and reputation on the first, state, year and votes on the second.
        int rowTop = top + 3;
        int rowBottom = top + 12;
        int left = panelLeft + 8;
        int right = panelLeft + panelWidth - 8;
        // Without an empire only a placeholder is shown; reputation, votes and year all need a
        // faction.
        if (faction == null) {
            graphics.drawString(this.font,
                    Component.translatable("casusbelli.gui.no_empire_yet").withStyle(ChatFormatting.GRAY),
                    left, rowTop + 4, 0xFFFFFF);
            return;
        }

        PoliticsSyncPayload politics = ClientDiplomacyState.politics();
        // The term end is shown alongside the year when there is one.
        Component when = politics.termEndsYear() > 0
                ? Component.translatable("casusbelli.gui.status_term", politics.year(), politics.termEndsYear())
                : Component.translatable("casusbelli.gui.status_year", politics.year());
        Component standing = Component.translatable("casusbelli.gui.status_reputation",
                ClientDiplomacyState.reputation(faction)).withStyle(ChatFormatting.GOLD);
        Component votes = Component.translatable("casusbelli.gui.status_votes",
                ClientDiplomacyState.votesNeeded(faction)).withStyle(ChatFormatting.GRAY);

        graphics.drawString(this.font, faction.coloredName(), left, rowTop, 0xFFFFFF);
        graphics.drawString(this.font,
                Component.empty().append(ClientDiplomacyState.worstState(faction).display())
                        .append(Component.literal("  ").append(when).withStyle(ChatFormatting.DARK_GRAY)),
                left, rowBottom, 0xFFFFFF);

        // Right-aligned by measuring the text width against the right margin.
        graphics.drawString(this.font, standing, right - this.font.width(standing), rowTop, 0xFFFFFF);
        graphics.drawString(this.font, votes, right - this.font.width(votes), rowBottom, 0xFFFFFF);
    }

    private int accentColor() {
        Faction faction = ClientDiplomacyState.localFaction();
        Integer color = faction == null ? null : faction.color().getColor();
        return 0xFF000000 | (color == null ? 0x888888 : color);
    }

    private void outline(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top, left + 1, bottom, color);
        graphics.fill(right - 1, top, right, bottom, color);
    }

    private int tabLeft(int index) {
        // Tab edges come from integer division of the panel width, so adjacent tabs share an edge
        // and tabAt covers every pixel with no gap.
        return panelLeft + panelWidth * index / Tab.values().length;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button switches tabs; other buttons pass through to the widgets.
        if (button == 0) {
            Tab hit = tabAt(mouseX, mouseY);
            if (hit != null) {
                // A click on the active tab is consumed without reopening it.
                if (hit != tab() && this.minecraft != null) {
                    this.minecraft.setScreen(hit.open());
                }
                // Returns true even on the current tab so the click does not reach a widget under
                // the tab bar.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private Tab tabAt(double mouseX, double mouseY) {
        int top = tabsTop();
        // Outside the tab row vertically no tab can be hit, so the column scan is skipped.
        if (mouseY < top || mouseY >= top + TABS_HEIGHT) {
            return null;
        }
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            if (mouseX >= tabLeft(i) && mouseX < tabLeft(i + 1)) {
                return tabs[i];
            }
        }
        return null;
    }
}
