/*
 * Draws white text in the bold medium system font one character at a time, adding spacing pixels
 * after each, so stringWidth includes the same spacing and callers can centre text with it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menus' font: the system font in white, with spacing pixels added after every character.
 */
public final class Font {

    int spacing;
    private final javax.microedition.lcdui.Font face = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_BOLD,
            javax.microedition.lcdui.Font.SIZE_MEDIUM);

    public int getHeight() {
        return face.getHeight();
    }

    public int stringWidth(String text) {
        // With spacing 2, "ab" measures the face's width of "ab" plus 4.
        return face.stringWidth(text) + spacing * text.length();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(face);
        g.setColor(0xffffff);
        for (int i = 0; i < text.length(); ++i) {
            g.drawChar(text.charAt(i), x, y, anchor);
            x += face.charWidth(text.charAt(i)) + spacing;
        }
    }
}
