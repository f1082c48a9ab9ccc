// Stand-in for the game's font: fixed-width metrics (every character 6 px wide, lines 9 px high).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    private static final String ELLIPSIS = "...";

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** The text as it is when it fits, else cut to fit with "..." at its end. */
    public FormattedText ellipsize(FormattedText text, int maxWidth) {
        String plain = text.getString();
        if (width(plain) <= maxWidth) {
            return text;
        }
        // Only the plain string is kept, so styles are lost here and in split; Minecraft's cut
        // keeps them.
        return FormattedText.of(plainSubstrByWidth(plain, maxWidth - width(ELLIPSIS)) + ELLIPSIS);
    }

    /**
     * Wraps the text into lines no wider than maxWidth, breaking at the last space that fits (the
     * space is dropped) or inside a word too long for a line; line breaks in the text are kept.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int fit = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > fit) {
                int cut = rest.lastIndexOf(' ', fit);
                if (cut <= 0) {
                    lines.add(FormattedCharSequence.of(rest.substring(0, fit)));
                    rest = rest.substring(fit);
                } else {
                    lines.add(FormattedCharSequence.of(rest.substring(0, cut)));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }
}
