import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sky behind a level's scene: a vertical gradient from one colour to another, with an
 * optional picture drawn over it, shifted left by offset. The levels pass no picture.
 */
final class Backdrop {
    GameCanvas game;
    Image picture;
    /**
     * The area the level fills with this backdrop, set by init.
     */
    int width;
    int height;
    /**
     * The picture's scroll position, which the levels hand back to draw.
     */
    int offset;

    Backdrop(GameCanvas game, Image picture) {
        this.game = game;
        this.picture = picture;
    }

    final void init(int width, int height) {
        this.width = width;
        this.height = height;
        offset = 0;
    }

    /**
     * Fills the area row by row, from topColour on the first row to bottomColour on the last.
     */
    final void draw(Graphics graphics, int x, int y, int w, int h, int topColour, int bottomColour, int offset) {
        for (int row = 0; row < h; ++row) {
            int mix = h > 1 ? row * 255 / (h - 1) : 0;
            graphics.setColor(blend(topColour >> 16, bottomColour >> 16, mix),
                    blend(topColour >> 8, bottomColour >> 8, mix), blend(topColour, bottomColour, mix));
            graphics.drawLine(x, y + row, x + w - 1, y + row);
        }
        if (picture != null) {
            graphics.drawImage(picture, x - offset, y, 20);
        }
    }

    private static int blend(int from, int to, int mix) {
        return ((from & 0xFF) * (255 - mix) + (to & 0xFF) * mix) / 255;
    }
}
