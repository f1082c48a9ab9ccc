/*
 * Lists the client's synced archive entries as wrapped, scrollable rows. Each time `init` runs, it
 * rebuilds `lines` from `ClientDiplomacyState.archive()`. Every entry becomes one component: a
 * year tag in its kind's colour and a white translated sentence. That component is split to the
 * text width, and each piece is stored as a `Line` with the kind's opaque marker colour and a flag
 * for its top row. `render` draws rows from `scroll` downward inside a scissor and then the
 * scrollbar. The wheel and keys move `scroll`, and `clampScroll` keeps it in range after every
 * change.
 */
package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Archive;
import com.selmerix.casusbelli.client.ClientDiplomacyState;
import com.selmerix.casusbelli.network.payload.ArchiveSyncPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The ARCHIVE tab: every synced history entry, wrapped into rows with a coloured
 * marker beside each entry, scrollable when it does not fit.
 */
@OnlyIn(Dist.CLIENT)
public class ArchiveScreen extends CasusBelliScreen {

    /**
     * Pitch of one wrapped row. `visibleRows` and the scrollbar are both derived from it, and the
     * 9-pixel marker sits inside it.
     */
    private static final int ROW_HEIGHT = 11;
    private static final int MARKER_WIDTH = 2;
    private static final int MARKER_INSET = 6;
    private static final int TEXT_INSET = 14;
    private static final int SCROLLBAR_WIDTH = 3;

    /** @param marker ARGB of the band drawn beside the entry, top row only */
    private record Line(FormattedCharSequence text, int marker, boolean first) {}

    private final List<Line> lines = new ArrayList<>();
    /**
     * Index of the first drawn line, kept in [0, lines.size() - visibleRows]. `init` does not
     * reset it, so a rebuild after a sync keeps the reader's place, clamped if the list shrank.
     */
    private int scroll;
    private int visibleRows;
    /**
     * Cached in `init` so that `render` and the scrollbar share the list's lower edge.
     */
    private int listBottom;

    public ArchiveScreen() {
        super(Component.translatable("casusbelli.screen.archive"));
    }

    @Override
    protected Tab tab() {
        return Tab.ARCHIVE;
    }

    @Override
    protected void init() {
        super.init();
        // `init` re-runs on every widget rebuild, so the old rows are dropped first; otherwise
        // each rebuild would append the archive again.
        lines.clear();
        List<ArchiveSyncPayload.Entry> entries = ClientDiplomacyState.archive();
        if (entries.isEmpty()) {
            wideLabel(Component.translatable("casusbelli.archive.empty")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    width / 2, bodyTop());
            // With no lines and zero visible rows, `lines.size() > visibleRows` is false, so
            // neither the wheel nor the keys scroll, and `render` returns at its empty check.
            visibleRows = 0;
            return;
        }

        // The text width leaves room for the left inset, an 8-pixel right margin and the
        // scrollbar; for example, a 420-pixel panel gives 420 - 14 - 8 - 3 = 395.
        int textWidth = panelWidth() - TEXT_INSET - 8 - SCROLLBAR_WIDTH;
        for (ArchiveSyncPayload.Entry entry : entries) {
            Archive.Kind kind = Archive.Kind.byName(entry.kind());
            // The year tag wears the kind's own colour; the sentence is white.
            Component full = Component.empty()
                    .append(Component.translatable("casusbelli.archive.year",
                            ClientDiplomacyState.yearOfDay(entry.day())).withStyle(kind.color()))
                    .append(Component.literal("  "))
                    .append(Component.translatable(entry.key(), entry.args().toArray())
                            .withStyle(ChatFormatting.WHITE));
            // The alpha byte is forced to opaque because `colorOf` yields plain RGB; for example,
            // 0x55FF55 becomes 0xFF55FF55.
            int marker = 0xFF000000 | colorOf(kind);
            // Only the first wrapped row of an entry gets the marker band, so continuation rows
            // stay unmarked.
            boolean first = true;
            for (FormattedCharSequence part : font.split(full, textWidth)) {
                lines.add(new Line(part, marker, first));
                first = false;
            }
        }

        listBottom = bodyBottom();
        // At least one row even on a tiny body; for example, a 200-pixel body gives 200 / 11 = 18
        // rows.
        visibleRows = Math.max(1, (listBottom - bodyTop()) / ROW_HEIGHT);
        clampScroll();
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - visibleRows)));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Consume the wheel only while there is something to scroll.
        if (lines.size() > visibleRows) {
            // Three rows per notch, using only the sign; a positive `scrollY` (wheel up) lowers
            // `scroll` toward earlier lines.
            scroll -= (int) Math.signum(scrollY) * 3;
            clampScroll();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Arrows step one row, Page Up/Down a screenful.
        int step = switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> -1;
            case GLFW.GLFW_KEY_DOWN -> 1;
            case GLFW.GLFW_KEY_PAGE_UP -> -visibleRows;
            case GLFW.GLFW_KEY_PAGE_DOWN -> visibleRows;
            default -> 0;
        };
        // Unhandled keys, and arrows when nothing overflows, fall through to the superclass so
        // keys like Escape keep working.
        if (step != 0 && lines.size() > visibleRows) {
            scroll += step;
            clampScroll();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (lines.isEmpty()) {
            return;
        }
        int left = panelLeft();
        int top = bodyTop();
        // The scissor clips a partly visible last row to the list area so it cannot draw over the
        // footer.
        graphics.enableScissor(left + 2, top, left + panelWidth() - 2, listBottom);
        for (int row = scroll, y = top; row < lines.size() && y < listBottom; row++, y += ROW_HEIGHT) {
            Line line = lines.get(row);
            if (line.first()) {
                graphics.fill(left + MARKER_INSET, y,
                        left + MARKER_INSET + MARKER_WIDTH, y + 9, line.marker());
            }
            graphics.drawString(font, line.text(), left + TEXT_INSET, y, 0xFFFFFF);
        }
        graphics.disableScissor();
        renderScrollbar(graphics, left, top);
    }

    private void renderScrollbar(GuiGraphics graphics, int left, int top) {
        if (lines.size() <= visibleRows) {
            return;
        }
        int trackLeft = left + panelWidth() - 4 - SCROLLBAR_WIDTH;
        int trackHeight = listBottom - top;
        graphics.fill(trackLeft, top, trackLeft + SCROLLBAR_WIDTH, listBottom, 0x40000000);
        // The thumb is proportional with an 8-pixel minimum; for example, a 198-pixel track with
        // 18 of 36 rows visible gives 99, and at `scroll` 9 of `maxScroll` 18 the thumb starts 99
        // * 9 / 18 = 49 pixels down.
        int thumbHeight = Math.max(8, trackHeight * visibleRows / lines.size());
        int travel = trackHeight - thumbHeight;
        int maxScroll = lines.size() - visibleRows;
        int thumbTop = top + (maxScroll == 0 ? 0 : travel * scroll / maxScroll);
        graphics.fill(trackLeft, thumbTop, trackLeft + SCROLLBAR_WIDTH,
                thumbTop + thumbHeight, 0xFF6B655A);
    }

    private static int colorOf(Archive.Kind kind) {
        Integer color = kind.color().getColor();
        // A formatting with no colour gives null from `getColor`, which falls back to mid grey.
        return color == null ? 0x888888 : color;
    }
}
