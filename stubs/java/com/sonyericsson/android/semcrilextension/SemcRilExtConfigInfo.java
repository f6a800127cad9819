/*
 * Stand-in for the RIL extension's configuration access: it answers from the Modem stand-in.
 */
package com.sonyericsson.android.semcrilextension;

public class SemcRilExtConfigInfo implements ISemcRilExtConfigInfo {

    @Override
    public byte[] getSpeechCodec() {
        return Modem.countedList(Modem.speechCodecs);
    }

    @Override
    public byte[] getActiveBand() {
        return Modem.countedList(Modem.activeBands);
    }

    @Override
    public int[] getTotalCallTime() {
        long seconds = Modem.totalCallSeconds;
        if (seconds < 0) {
            return new int[] {-1, -1, -1};
        }
        // For example, 3725 seconds give 1, 2 and 5.
        return new int[] {(int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60)};
    }
}
