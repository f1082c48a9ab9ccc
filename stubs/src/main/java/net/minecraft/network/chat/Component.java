// Stand-in for Minecraft's chat Component (literal, translatable or empty, with style and siblings).
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** A new component with the same contents, style and siblings, safe to append to. */
    MutableComponent copy();
}
