// Stand-in for the game's one-line text box: typed characters append at the end (cursor kept there), Backspace deletes.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange();
    }

    /** Appends the allowed characters of the text, as many as the max length leaves room for. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowed(c)) {
                allowed.append(c);
            }
        }
        int room = maxLength - value.length();
        if (room <= 0 || allowed.length() == 0) {
            return;
        }
        value = value + allowed.substring(0, Math.min(room, allowed.length()));
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private static boolean isAllowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    /**
     * Unlike the game's box, there is no editable flag, so a visible, focused box always takes
     * input.
     */
    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Backspace is the only key handled, dropping the last character whatever the modifiers;
        // the game's box deletes at its cursor, a whole word with Ctrl, and handles other editing
        // keys.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
                onValueChange();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowed(codePoint)) {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    /** The value in full; while empty and unfocused, the hint. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textX = getX() + 4;
        int textY = getY() + (height - 8) / 2;
        if (!value.isEmpty()) {
            graphics.drawString(font, value, textX, textY, 0xE0E0E0);
        } else if (hint != null && !isFocused()) {
            graphics.drawString(font, hint, textX, textY, 0x707070);
        }
    }
}
