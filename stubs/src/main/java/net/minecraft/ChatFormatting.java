// Stand-in for Minecraft's ChatFormatting: the 16 text colours and the format codes.
package net.minecraft;

import java.util.Locale;

/**
 * The enum name is what toString gives here, unlike Minecraft, where toString gives the section
 * sign followed by the code.
 */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r', false);

    private final char code;
    private final boolean format;
    private final Integer color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.format = false;
        this.color = color;
    }

    ChatFormatting(char code, boolean format) {
        this.code = code;
        this.format = format;
        this.color = null;
    }

    /** Lower-case name, e.g. "dark_red". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public char getChar() {
        return code;
    }

    /** The RGB value for a colour, null for the format codes and RESET. */
    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }

    public boolean isFormat() {
        return format;
    }

    /** Looks a formatting up by name, ignoring case and anything but letters; null when unknown. */
    public static ChatFormatting getByName(String name) {
        if (name == null) {
            return null;
        }
        String wanted = clean(name);
        for (ChatFormatting formatting : values()) {
            if (clean(formatting.name()).equals(wanted)) {
                return formatting;
            }
        }
        return null;
    }

    private static String clean(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }
}
