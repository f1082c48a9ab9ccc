// Stand-in for the game's text label widget: one line of text, cut with "..." when wider than the widget; takes no clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;
    private float alignX = 0.5f;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    public StringWidget alignCenter() {
        this.alignX = 0.5f;
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String text = font.ellipsize(getMessage(), width).getString();
        int x = getX() + Math.round(alignX * (width - font.width(text)));
        graphics.drawString(font, text, x, getY() + (height - font.lineHeight) / 2, 0xFFFFFF);
    }
}
