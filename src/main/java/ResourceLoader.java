import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads images, bytes and UTF-8 texts from the jar, and wraps text for the menus.
 */
public final class ResourceLoader {

    static final ResourceLoader loader = new ResourceLoader();

    /**
     * Null when the image is missing or cannot be decoded.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads up to length bytes, or the whole resource for -1. Null when the resource is missing.
     */
    byte[] readBytes(String name, int length) {
        try {
            InputStream is = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((length < 0 || out.size() < length) && (b = is.read()) >= 0) {
                out.write(b);
            }
            is.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    String readText(String name) {
        try {
            return new String(readBytes(name, -1), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Breaks the text into lines no wider than width, at spaces. With newLines, a '\n' also ends a
     * line; otherwise it counts as a space. A word wider than width gets a line of its own.
     */
    static String[] wrapText(String text, Font font, int width, boolean newLines) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                ++end;
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (newLines && end < text.length() && text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
