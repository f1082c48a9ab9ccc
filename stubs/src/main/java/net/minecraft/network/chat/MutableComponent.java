// Stand-in for Minecraft's MutableComponent: a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    /** Literal text; null for a translatable component. */
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style = style.applyFormats(formats);
        return this;
    }

    public MutableComponent withStyle(Style newStyle) {
        style = newStyle.applyTo(style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /**
     * Prints the plain text, unlike Minecraft's components, whose toString gives a debug form
     * naming contents, style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }

    /** The key's pattern from Language with %s, %N$s and %% filled in; the key itself when the pattern does not fit. */
    private String translate() {
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            if (j < pattern.length() && pattern.charAt(j) == '%') {
                out.append('%');
                i = j + 1;
                continue;
            }
            int index;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                j++;
            }
            if (j > i + 1) {
                if (j + 1 >= pattern.length() || pattern.charAt(j) != '$' || pattern.charAt(j + 1) != 's') {
                    return key;
                }
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                i = j + 2;
            } else {
                if (j >= pattern.length() || pattern.charAt(j) != 's') {
                    return key;
                }
                index = next++;
                i = j + 1;
            }
            if (index < 0 || index >= args.length) {
                return key;
            }
            Object arg = args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return out.toString();
    }
}
