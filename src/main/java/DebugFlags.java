public final class DebugFlags {
    /** Prints loading and saving traces when set. */
    public static boolean enabled = false;

    private DebugFlags() {
    }
}
