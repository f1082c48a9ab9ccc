// Stand-in for Minecraft's FormattedText: a piece of text that can be shown.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text. */
    String getString();

    /** Host hook: plain text as a FormattedText (used by the stand-in Font, e.g. for ellipsize). */
    static FormattedText of(String text) {
        return () -> text;
    }
}
