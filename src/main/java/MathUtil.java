/*
 * Provides sine-table trigonometry filled once at class load, inclusive box tests on short arrays,
 * chances drawn from one shared Random, length-prefixed array streaming where -1 stands for null,
 * and small image helpers. The trig methods build on one another: cos shifts sin by 90, tan
 * divides the two, and angleTo searches tan.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-point trigonometry (angles in degrees, values scaled by 4096 = 1 << 12),
 * boxes {x1, y1, x2, y2}, chances, array streaming and small drawing helpers.
 */
public final class MathUtil {
    private static final int[] SIN = new int[360];
    private static final Random random = new Random();

    static {
        for (int a = 0; a < 360; a++) {
            // Each entry is truncated toward zero, so SIN[90] is 4096 and SIN[0] is 0.
            SIN[a] = (int) (Math.sin(Math.toRadians(a)) * 4096);
        }
    }

    private MathUtil() {
    }

    private static int sin(int angle) {
        // The double modulo maps any angle, negative ones included, into 0..359: -90 becomes (-90
        // + 360) % 360 = 270.
        return SIN[(angle % 360 + 360) % 360];
    }

    private static int cos(int angle) {
        return sin(angle + 90);
    }

    /** tan(angle) << 12; undefined at 90 and 270. */
    public static int tan(int angle) {
        // Shifting sin left by 12 before the division keeps the result at the 4096 scale; at 45
        // both tables give 2896, so tan(45) = 4096.
        return (int) (((long) sin(angle) << 12) / cos(angle));
    }

    public static int projectX(int distance, int angle) {
        // The product is shifted right by 12 to drop the scale: projectX(100, 180) = 100 * -4096
        // >> 12 = -100.
        return distance * cos(angle) >> 12;
    }

    public static int projectY(int distance, int angle) {
        return distance * sin(angle) >> 12;
    }

    /** The angle of the vector (dx, dy), 0..359, 0 along +x, 90 along +y. */
    public static int angleTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a = 0;
        // Finds the first whole degree whose tangent reaches ay/ax, compared as ay << 12 against
        // ax * tan(a) to avoid dividing; the bound stops at 90 before tan(90) is evaluated. For
        // (10, 10): at 45, 40960 > 10 * 4096 is false, so a = 45.
        while (a < 90 && ((long) ay << 12) > (long) ax * tan(a)) {
            a++;
        }
        // Mirrors the first-quadrant angle: a negative dx reflects it across 90 and a negative dy
        // across 0, so (-10, -10) goes 45, 135, 225.
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    public static int distance(int dx, int dy) {
        // Squares are taken in double so large ints cannot overflow; the root is truncated, e.g.
        // (3, 4) gives 5.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static void translate(short[] box, int x, int y) {
        box[0] += x;
        box[1] += y;
        box[2] += x;
        box[3] += y;
    }

    public static boolean containsPoint(int x, int y, int x1, int y1, int x2, int y2) {
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    public static boolean overlaps(short[] a, short[] b) {
        // Both axes compare inclusively, so boxes that only share an edge count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** 0..n-1 */
    public static int random(int n) {
        // A non-positive n returns 0 instead of reaching nextInt, which throws for such bounds.
        return n > 0 ? random.nextInt(n) : 0;
    }

    /** True with a chance of value in total. */
    public static boolean roll(int value, int total) {
        // roll(30, 100) is true for draws 0..29, thirty of a hundred outcomes; a value at or above
        // total is always true.
        return random(total) < value;
    }

    /** True with a chance of percent in 100. */
    public static boolean chance(int percent) {
        return roll(percent, 100);
    }

    /** The first configured entry (above 0), -1 if none. */
    public static int firstReady(int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
        // A null array is written as length -1 with no values, which readShorts turns back into
        // null.
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A negative length gives null, and the loop then reads nothing.
        short[] values = length < 0 ? null : new short[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static void writeInts(int[] values, DataOutputStream out) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int length = in.readInt();
        int[] values = length < 0 ? null : new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static void writeByteArrays(byte[][] arrays, DataOutputStream out) throws IOException {
        out.writeInt(arrays == null ? -1 : arrays.length);
        for (int i = 0; arrays != null && i < arrays.length; i++) {
            // Every inner array carries its own length, -1 for a null element, so the reader
            // leaves that slot null.
            out.writeInt(arrays[i] == null ? -1 : arrays[i].length);
            if (arrays[i] != null) {
                out.write(arrays[i]);
            }
        }
    }

    public static byte[][] readByteArrays(DataInputStream in) throws IOException {
        int length = in.readInt();
        byte[][] arrays = length < 0 ? null : new byte[length][];
        for (int i = 0; i < length; i++) {
            int size = in.readInt();
            if (size >= 0) {
                arrays[i] = new byte[size];
                // readFully waits for the whole array and throws EOFException if the stream ends
                // first.
                in.readFully(arrays[i]);
            }
        }
        return arrays;
    }

    /** "gplus/exit" loads /gplus/exit.png; null when missing. */
    public static Image loadImage(String path) {
        try {
            // The leading slash makes the resource name absolute; only IOException is turned into
            // null.
            return Image.createImage("/" + path + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int colour, int outline) {
        // The four one-pixel offsets in the outline colour come first, so the main-colour string
        // drawn last sits on top.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}
