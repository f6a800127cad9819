/*
 * Stand-in for the RIL extension's configuration interface (see Modem).
 */
package com.sonyericsson.android.semcrilextension;

public interface ISemcRilExtConfigInfo {

    /** Count byte, then the codec ids; -1 alone when unknown. */
    byte[] getSpeechCodec();

    /** Count byte, then the band ids; -1 alone when unknown. */
    byte[] getActiveBand();

    /** Hours, minutes and seconds; -1, -1, -1 when unknown. */
    int[] getTotalCallTime();
}
