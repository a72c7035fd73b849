import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the phone's fonts (GameScreen.fonts): 0 small, 1 medium, 2 large. Font 0 is the
 * dark text of speech bubbles; fonts 1 and 2 are light with a dark shadow, so they read on every
 * background.
 */
public final class TextRenderer {

    /** Line height of each font, set by loadFont. */
    public static int[] lineHeights = new int[3];

    private TextRenderer() {
    }

    public static void loadFont(int font) {
        // Must run before lineHeights[font] is read; font is 0, 1 or 2.
        lineHeights[font] = GameScreen.fonts[font].getHeight();
    }

    public static int stringWidth(int font, String text) {
        return GameScreen.fonts[font].stringWidth(text);
    }

    public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
        // The font and color are restored at the end, so the caller's Graphics is left as it was.
        Font saved = g.getFont();
        int color = g.getColor();
        g.setFont(GameScreen.fonts[font]);
        if (font == 0) {
            g.setColor(0);
        } else {
            g.setColor(0x202020);
            // The shadow goes first, one pixel down and right, so the white text lies on top of
            // it.
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(0xFFFFFF);
        }
        g.drawString(text, x, y, anchor);
        g.setColor(color);
        g.setFont(saved);
    }

    /**
     * Text with '\n' breaks, one line every lineHeight pixels.
     */
    public static void drawText(int font, Graphics g, String text, int x, int y, int lineHeight, int anchor) {
        int start = 0;
        int end;
        // A trailing '\n' still draws an empty last line, and text with no '\n' is drawn once.
        while ((end = text.indexOf('\n', start)) != -1) {
            drawText(font, g, text.substring(start, end), x, y, anchor);
            y += lineHeight;
            start = end + 1;
        }
        drawText(font, g, text.substring(start), x, y, anchor);
    }

    /**
     * Text wrapped to maxWidth by Engine.wrapText, one line every lineHeight pixels.
     */
    public static void drawText(int font, Graphics g, String text, int x, int y, int maxWidth, int lineHeight, int anchor) {
        // The lines are spaced by the lineHeight passed in, not by lineHeights.
        String[] lines = Engine.wrapText(text, maxWidth, font);
        for (int i = 0; i < lines.length; i++) {
            drawText(font, g, lines[i], x, y + i * lineHeight, anchor);
        }
    }
}
