// Stand-in for the game's drawing context: keeps each string drawn as "x,y text"; shapes are ignored.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final List<String> lines = new ArrayList<>();

    /** Host hook: every string drawn so far, in drawing order. */
    public List<String> lines() {
        return lines;
    }

    /** Draws the text with its left edge at x; returns the x just past its end. */
    public int drawString(Font font, String text, int x, int y, int color) {
        lines.add(x + "," + y + " " + text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color);
    }

    /** Draws the text centred on centerX. */
    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawCenteredString(font, text.text(), centerX, y, color);
    }

    public void fill(int left, int top, int right, int bottom, int color) {
    }

    /**
     * This does nothing here, so text outside the area is still recorded; Minecraft clips drawing
     * to it.
     */
    public void enableScissor(int left, int top, int right, int bottom) {
    }

    public void disableScissor() {
    }
}
