import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with a bitmap font: a sheet holding the printable ASCII characters 32 to 126 in one
 * row of equal cells. setText breaks a text into lines for draw; drawString draws a single line.
 */
final class TextRenderer {
    int width;
    int height;
    String[] lines = new String[0];

    TextRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Breaks the text at spaces into lines of at most lineLength characters. Runs of spaces count
     * as one break, and a word longer than a line is cut.
     */
    final void setText(String text, int lineLength) {
        String[] words = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        for (int idx = 0; idx <= text.length(); ++idx) {
            if (idx == text.length() || text.charAt(idx) == ' ') {
                if (idx > start) {
                    words[count++] = text.substring(start, idx);
                }
                start = idx + 1;
            }
        }
        String[] found = new String[text.length() + 1];
        int lineCount = 0;
        String line = "";
        for (int idx = 0; idx < count; ++idx) {
            String word = words[idx];
            while (word.length() > lineLength) {
                if (line.length() > 0) {
                    found[lineCount++] = line;
                    line = "";
                }
                found[lineCount++] = word.substring(0, lineLength);
                word = word.substring(lineLength);
            }
            if (line.length() == 0) {
                line = word;
            } else if (line.length() + 1 + word.length() <= lineLength) {
                line = line + " " + word;
            } else {
                found[lineCount++] = line;
                line = word;
            }
        }
        if (line.length() > 0) {
            found[lineCount++] = line;
        }
        lines = new String[lineCount];
        System.arraycopy(found, 0, lines, 0, lineCount);
    }

    /**
     * Draws the lines of the last setText centred on width / 2, the first with its top at y = top
     * and each next one lineHeight lower.
     */
    final void draw(Graphics graphics, int top, int lineHeight, Image font) {
        for (int idx = 0; idx < lines.length; ++idx) {
            drawString(graphics, lines[idx], width / 2, top + idx * lineHeight, font);
        }
    }

    /**
     * Draws one line centred on x with its top at y, each glyph cut from the sheet. A space, or a
     * character outside 32 to 126, leaves its cell blank.
     */
    static void drawString(Graphics graphics, String text, int x, int y, Image font) {
        int cellWidth = font.getWidth() / 95;
        int cellHeight = font.getHeight();
        int left = x - text.length() * cellWidth / 2;
        for (int idx = 0; idx < text.length(); ++idx) {
            int cell = text.charAt(idx) - 32;
            if (cell > 0 && cell < 95) {
                // anchor 20 is TOP|LEFT
                graphics.drawRegion(font, cell * cellWidth, 0, cellWidth, cellHeight, Sprite.TRANS_NONE, left + idx * cellWidth, y, 20);
            }
        }
    }
}
