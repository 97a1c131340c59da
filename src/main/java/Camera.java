/**
 * The view on the map: follows GameCanvas.cameraTarget and stays inside the map.
 */
public final class Camera {
    /**
     * One shared array; each getBounds call overwrites and returns it.
     */
    private static final short[] bounds = new short[4];

    private Camera() {
    }

    private static int clamp(int value, int max) {
        return value > max ? max : (value < 0 ? 0 : value);
    }

    public static int getX() {
        LevelObject target = GameCanvas.cameraTarget;
        // Keeps the target 120 px from the left of the 240-wide view; on a 1000-px map, target x
        // 900 gives 760.
        return target == null ? 0 : clamp(target.props[8] - 120, GameCanvas.map.getPixelWidth() - 240);
    }

    public static int getY() {
        LevelObject target = GameCanvas.cameraTarget;
        return target == null ? 0 : clamp(target.props[9] - 220, GameCanvas.map.getPixelHeight() - 320);
    }

    /** The box {x1, y1, x2, y2} the camera target may walk in: the map. */
    public static short[] getBounds() {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = (short) (GameCanvas.map.getPixelWidth() - 1);
        bounds[3] = (short) (GameCanvas.map.getPixelHeight() - 1);
        return bounds;
    }
}
