/*
 * Builds the shared fonts and text metrics once, when the class loads. lineHeight is the small
 * font's height minus one, and verticalOffset is the baseline minus half of lineHeight.
 */
import javax.microedition.lcdui.Font;

public final class UiFonts
{
    public static final Font smallFont;
    public static final Font boldFont;
    public static final Font largeFont;
    public static final int[] sizeTable;
    public static final int lineHeight;
    public static final int glyphWidth;
    private static final int baseline;
    public static final int verticalOffset;

    static {
        // MIDP face, style and size constants: system plain small, system bold medium,
        // proportional bold large.
        smallFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 0);
        largeFont = Font.getFont(64, 1, 16);
        sizeTable = new int[] { 0, 0, 0, 240, 320 };
        lineHeight = UiFonts.smallFont.getHeight() - 1;
        glyphWidth = UiFonts.smallFont.stringWidth("\u5bbd");
        baseline = UiFonts.smallFont.getBaselinePosition();
        verticalOffset = UiFonts.baseline - (UiFonts.lineHeight >> 1);
    }
}
