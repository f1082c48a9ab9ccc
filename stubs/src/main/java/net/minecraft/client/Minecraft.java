// Stand-in for the game client: the one local client, with its player, open screen and font, driven by the console host.
package net.minecraft.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** The GUI size screens are laid out in. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    private double mouseX;
    private double mouseY;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Replaces the open screen (null closes it); the new one is sized and initialised. */
    public void setScreen(Screen newScreen) {
        // Passing null only closes the screen here; Minecraft opens the title screen instead when
        // no world is loaded.
        if (screen != null && screen != newScreen) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Host hook: one client tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Host hook: a key press by name (a letter, escape, enter, backspace, up, down, page_up,
     * page_down). Key mappings bound to it count a click where their context allows; an open
     * screen gets the key.
     */
    public void pressKey(String name) {
        int keyCode = keyCode(name);
        KeyMapping.press(keyCode);
        if (screen != null) {
            screen.keyPressed(keyCode, 0, 0);
        }
    }

    private static int keyCode(String name) {
        String key = name.toLowerCase(java.util.Locale.ROOT);
        switch (key) {
            case "escape":
                return GLFW.GLFW_KEY_ESCAPE;
            case "enter":
                return GLFW.GLFW_KEY_ENTER;
            case "backspace":
                return GLFW.GLFW_KEY_BACKSPACE;
            case "up":
                return GLFW.GLFW_KEY_UP;
            case "down":
                return GLFW.GLFW_KEY_DOWN;
            case "page_up":
                return GLFW.GLFW_KEY_PAGE_UP;
            case "page_down":
                return GLFW.GLFW_KEY_PAGE_DOWN;
            default:
                if (key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z') {
                    return GLFW.GLFW_KEY_A + (key.charAt(0) - 'a');
                }
                throw new IllegalArgumentException("Unknown key: " + name);
        }
    }

    /** Host hook: a left click on the open screen. */
    public void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen != null) {
            screen.mouseClicked(x, y, 0);
        }
    }

    /** Host hook: the mouse wheel turned by amount (positive is up) over the open screen. */
    public void scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        if (screen != null) {
            screen.mouseScrolled(x, y, 0, amount);
        }
    }

    /** Host hook: each character typed in turn to the open screen's focused widget. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (screen != null) {
                screen.charTyped(c, 0);
            }
        }
    }

    /** Host hook: the open screen drawn once, one "x,y text" line per string; empty with no screen. */
    public List<String> show() {
        if (screen == null) {
            return List.of();
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, (int) mouseX, (int) mouseY, 0f);
        return graphics.lines();
    }
}
