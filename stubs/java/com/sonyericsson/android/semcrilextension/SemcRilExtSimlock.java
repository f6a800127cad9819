/*
 * Stand-in for the RIL extension's SIM lock access: it answers from the Modem stand-in.
 */
package com.sonyericsson.android.semcrilextension;

import android.content.Context;
import android.os.Handler;

public class SemcRilExtSimlock implements ISemcRilExtSimlock {

    public SemcRilExtSimlock() {
    }

    /**
     * Context and handler are ignored.
     */
    public SemcRilExtSimlock(Context context, Handler handler) {
    }

    @Override
    public byte[] getSimLockStatus() {
        if (Modem.simLockResult != 0) {
            return new byte[] {(byte) Modem.simLockResult};
        }
        byte[] buf = new byte[Modem.SIM_LOCKS.length + 1];
        for (int i = 0; i < Modem.SIM_LOCKS.length; i++) {
            buf[i + 1] = (byte) (Modem.SIM_LOCKS[i] ? 1 : 0);
        }
        return buf;
    }

    @Override
    public byte[] getDckNumRetries() {
        if (Modem.simLockResult != 0) {
            return new byte[] {(byte) Modem.simLockResult};
        }
        byte[] buf = new byte[Modem.RETRIES.length + 1];
        for (int i = 0; i < Modem.RETRIES.length; i++) {
            // An unlimited -1 becomes the byte 0xff.
            buf[i + 1] = (byte) Modem.RETRIES[i];
        }
        return buf;
    }

    @Override
    public void Finish() {
    }
}
