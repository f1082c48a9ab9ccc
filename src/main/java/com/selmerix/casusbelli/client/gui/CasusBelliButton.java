package com.selmerix.casusbelli.client.gui;

import com.selmerix.casusbelli.Faction;
import com.selmerix.casusbelli.client.ClientDiplomacyState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The mod's own button: a flat panel with a black border that takes the local
 * empire's colour on hover, and a caption trimmed to fit.
 * <p>
 * {@link Kind#DANGER} uses red tones instead of the empire's colour.
 */
@OnlyIn(Dist.CLIENT)
public class CasusBelliButton extends Button {

    /** What the button means; only changes which colours get worn. */
    public enum Kind { NORMAL, DANGER }

    private static final int BORDER = 0xFF000000;
    private static final int FILL = 0xFF1E1B16;
    private static final int FILL_HOVER = 0xFF322D26;
    private static final int EDGE = 0xFF3A352E;
    private static final int DANGER_FILL = 0xFF2A1412;
    private static final int DANGER_FILL_HOVER = 0xFF3E1C1A;
    private static final int DANGER_EDGE = 0xFF6B2A24;
    private static final int DANGER_HOVER_BORDER = 0xFFFF5555;
    private static final int FILL_OFF = 0xFF141210;
    private static final int EDGE_OFF = 0xFF272320;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_OFF = 0xFF6E6E6E;

    private final Kind kind;

    protected CasusBelliButton(Button.Builder builder, Kind kind) {
        super(builder);
        this.kind = kind;
    }

    /** Starts building a button in the mod's style. */
    public static Builder of(Component message, Button.OnPress onPress) {
        return new Builder(message, onPress);
    }

    /**
     * Wraps a {@link Button.Builder}, adding the button's {@link Kind}. Position and
     * size pass straight through.
     */
    public static final class Builder {
        private final Button.Builder inner;
        private Kind kind = Kind.NORMAL;

        private Builder(Component message, Button.OnPress onPress) {
            this.inner = Button.builder(message, onPress);
        }

        public Builder bounds(int x, int y, int width, int height) {
            inner.bounds(x, y, width, height);
            return this;
        }

        public Builder danger() {
            this.kind = Kind.DANGER;
            return this;
        }

        public CasusBelliButton build() {
            return new CasusBelliButton(inner, kind);
        }
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        int left = getX();
        int top = getY();
        int right = left + width;
        int bottom = top + height;
        boolean hovered = isHoveredOrFocused();
        boolean danger = kind == Kind.DANGER;

        int fill;
        int edge;
        int border = BORDER;
        // Inactive wins over danger and hover, so a disabled danger button looks like any other
        // disabled button.
        if (!active) {
            fill = FILL_OFF;
            edge = EDGE_OFF;
        } else if (danger) {
            fill = hovered ? DANGER_FILL_HOVER : DANGER_FILL;
            edge = DANGER_EDGE;
            if (hovered) border = DANGER_HOVER_BORDER;
        } else {
            fill = hovered ? FILL_HOVER : FILL;
            edge = EDGE;
            // Normal buttons take the empire's colour on hover; danger buttons keep a fixed red
            // border instead.
            if (hovered) border = accent();
        }

        graphics.fill(left, top, right, bottom, fill);
        // Border ring, then a one-pixel highlight along the inner top edge.
        graphics.fill(left, top, right, top + 1, border);
        graphics.fill(left, bottom - 1, right, bottom, border);
        graphics.fill(left, top, left + 1, bottom, border);
        graphics.fill(right - 1, top, right, bottom, border);
        // Drawn after the border so it sits inside the ring, one pixel below the top border line.
        graphics.fill(left + 1, top + 1, right - 1, top + 2, edge);

        // Leaves 3 pixels each side so the caption never touches the border; longer captions end
        // in an ellipsis.
        FormattedText trimmed = minecraft.font.ellipsize(getMessage(), width - 6);
        graphics.drawCenteredString(minecraft.font,
                Language.getInstance().getVisualOrder(trimmed),
                left + width / 2, top + (height - 8) / 2,
                active ? TEXT : TEXT_OFF);
    }

    /** The local empire's colour, grey when there is none. */
    private static int accent() {
        Faction faction = ClientDiplomacyState.localFaction();
        Integer color = faction == null ? null : faction.color().getColor();
        // Alpha is forced to opaque since the faction colour is RGB only.
        return 0xFF000000 | (color == null ? 0x888888 : color);
    }
}
