package com.letang.channel;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing service, which is not part of this
 * project. It sends nothing and answers unpaid; only a test's own call to
 * {@link #setPaid(boolean)} makes it answer paid.
 */
public final class LTSMS {
    private static boolean paid;

    private LTSMS() {
    }

    public static boolean sendSMS(MIDlet midlet) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
