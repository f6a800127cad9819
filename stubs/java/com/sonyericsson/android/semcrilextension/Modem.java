/*
 * Stand-in for the phone's modem, which this machine lacks. The RIL extension stand-ins beside
 * this file answer from its state, which a run or a test sets; it starts with no answers.
 */
package com.sonyericsson.android.semcrilextension;

public final class Modem {

    /** Result of the SIM lock queries; nonzero is an error code. */
    public static volatile int simLockResult = 0;
    /** Network, network subset, service provider, corporate and SIM lock states. */
    public static final boolean[] SIM_LOCKS = new boolean[5];
    /** Retries left for the same five locks; -1 is unlimited. */
    public static final int[] RETRIES = new int[5];
    /** Speech codec ids; null when the modem can't tell. */
    public static volatile int[] speechCodecs = null;
    /** Working band ids; null when the modem can't tell. */
    public static volatile int[] activeBands = null;
    /** Total call time in seconds; negative when the modem can't tell. */
    public static volatile long totalCallSeconds = -1;

    private Modem() {
    }

    /** Clears all answers, as at power-on. */
    public static void reset() {
        simLockResult = 0;
        java.util.Arrays.fill(SIM_LOCKS, false);
        java.util.Arrays.fill(RETRIES, 0);
        speechCodecs = null;
        activeBands = null;
        totalCallSeconds = -1;
    }

    /** Count byte, then the ids; a single -1 when the list is unknown. */
    static byte[] countedList(int[] ids) {
        if (ids == null) {
            return new byte[] {-1};
        }
        byte[] buf = new byte[ids.length + 1];
        buf[0] = (byte) ids.length;
        for (int i = 0; i < ids.length; i++) {
            buf[i + 1] = (byte) ids[i];
        }
        return buf;
    }
}
