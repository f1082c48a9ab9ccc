// Stand-in for Minecraft's text Style: colour and bold/italic/underline/strikethrough/obfuscated flags.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    /**
     * The colour is a ChatFormatting here, and there are no click, hover, insertion or font
     * fields; Minecraft's Style stores a TextColor, which its getColor returns, and keeps those
     * fields.
     */
    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined,
                  Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** The colour set on this style, null when none is. */
    public ChatFormatting getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean isItalic() {
        return Boolean.TRUE.equals(italic);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    public boolean isStrikethrough() {
        return Boolean.TRUE.equals(strikethrough);
    }

    public boolean isObfuscated() {
        return Boolean.TRUE.equals(obfuscated);
    }

    /** A colour replaces the colour, a format code sets its flag, RESET clears everything. */
    public Style applyFormat(ChatFormatting format) {
        switch (format) {
            case OBFUSCATED:
                return new Style(color, bold, italic, underlined, strikethrough, true);
            case BOLD:
                return new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case STRIKETHROUGH:
                return new Style(color, bold, italic, underlined, true, obfuscated);
            case UNDERLINE:
                return new Style(color, bold, italic, true, strikethrough, obfuscated);
            case ITALIC:
                return new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case RESET:
                return EMPTY;
            default:
                return new Style(format, bold, italic, underlined, strikethrough, obfuscated);
        }
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return style;
    }

    /** This style over {@code parent}: what is set here wins, the rest comes from the parent. */
    public Style applyTo(Style parent) {
        return new Style(
                color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated);
    }
}
