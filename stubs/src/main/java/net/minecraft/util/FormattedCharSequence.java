// Stand-in for Minecraft's FormattedCharSequence: a line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** Host hook: the plain text of this sequence. */
    String text();

    /** Host hook: a sequence holding the given plain text. */
    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
