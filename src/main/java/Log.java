/**
 * Prints a message to standard output only while DebugFlags.enabled is set.
 */
public final class Log {
    private Log() {
    }

    public static void debug(String message) {
        if (DebugFlags.enabled) {
            System.out.println(message);
        }
    }
}
