import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BillingTest {
    @Test
    public void midletEndsAtStartWhileBillingAnswersUnpaid() throws Exception {
        // Started without Play.boot, so LTSMS is never set paid. The MIDlet must then end by
        // itself, leaving no screen.
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "CMIDlet"});
        Play.waitFor(() -> CMIDlet.instance != null, 10000);
        Play.ticks(20);
        assertNull(CMIDlet.screen);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != CMIDlet.instance);
    }
}
