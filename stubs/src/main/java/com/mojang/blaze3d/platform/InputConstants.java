// Stand-in for the game's input constants (the kind of key a KeyMapping is bound to).
package com.mojang.blaze3d.platform;

public final class InputConstants {

    private InputConstants() {
    }

    /** What a key code means: here only keyboard keys named by their GLFW code. */
    public enum Type {
        /**
         * The game's Type also has SCANCODE and MOUSE; this stub has only KEYSYM.
         */
        KEYSYM
    }
}
