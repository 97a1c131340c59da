import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image and its frame rectangles:
 * short frameCount; per frame short x, y, w, h; int pngLength; the PNG.
 */
public final class Part {
    private Image image;
    private short[] frames;

    private Part() {
    }

    public static Part load(DataInputStream in) throws IOException {
        Part part = new Part();
        part.frames = new short[in.readShort() << 2];
        for (int i = 0; i < part.frames.length; i++) {
            part.frames[i] = in.readShort();
        }
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        part.image = Image.createImage(png, 0, png.length);
        return part;
    }

    /** Draws a frame; transform as GameCanvas.drawImageRegion takes it. */
    public final void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
        int i = frame << 2;
        GameCanvas.drawImageRegion(g, this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2], this.frames[i + 3], x, y, anchor, transform);
    }

    public final int getWidth(int frame) {
        return this.frames[(frame << 2) + 2];
    }

    public final int getHeight(int frame) {
        return this.frames[(frame << 2) + 3];
    }

    /** A variant part is drawn with the frames of its source part. */
    public final void setSource(Part source, int mode) {
        this.frames = source.frames;
    }
}
