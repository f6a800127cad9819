/*
 * Stand-in for the RIL extension's SIM lock interface (see Modem).
 */
package com.sonyericsson.android.semcrilextension;

public interface ISemcRilExtSimlock {

    /** Result byte, then one byte per lock, nonzero when the lock is active. */
    byte[] getSimLockStatus();

    /** Result byte, then the retries left per lock, 0xff when unlimited. */
    byte[] getDckNumRetries();

    void Finish();
}
