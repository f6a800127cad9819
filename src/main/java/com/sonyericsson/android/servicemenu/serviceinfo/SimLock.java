/*
 * Reads SIM lock state from a SemcRilExtSimlock object and shows it in two columns of five text
 * views: activation status and remaining attempts. onCreate sets the layout and creates the
 * extension object. Each onResume then fetches two byte buffers, one for status and one for
 * attempts. In each buffer, byte 0 is a result code and bytes 1 to 5 feed the network, network
 * subset, SP, corporate and SIM views in that order. The reads run before super.onResume, so the
 * views are filled before the base class disables the keyguard.
 */
package com.sonyericsson.android.servicemenu.serviceinfo;

import android.os.Bundle;
import android.widget.TextView;

import com.android.internal.telephony.uicc.IccUtils;
import com.sonyericsson.android.semcrilextension.ISemcRilExtSimlock;
import com.sonyericsson.android.semcrilextension.SemcRilExtSimlock;
import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

/**
 * Sim Lock Activity
 */
public class SimLock extends ServiceInfoBase {

    /**
     * Debug log tag
     */
    private static final String DEBUG_TAG = "SimLock";

    /**
     * SemcRilExtSimlock Service instance
     */
    private ISemcRilExtSimlock mSemcRilExtSimlock;

    /**
     * Get SIM lock status by using SemcRilExtSimlock.
     */
    private void GetSimLockStatus() {

        // The object is created in onCreate, so this null check only matters if onResume runs
        // without onCreate having set it.
        if (mSemcRilExtSimlock != null) {
            try {
                final byte[] retBytes = mSemcRilExtSimlock.getSimLockStatus();
                // A null or zero-length buffer is only logged, and the views keep whatever text
                // they last showed, not the unknown text.
                if (retBytes == null || retBytes.length <=0) {
                    Log.e(DEBUG_TAG, "SimLock::GetSimLockStatus() buffer is empty!");
                }
                else {
                    Log.i(DEBUG_TAG, "SimLock::GetSimLockStatus() buffer: " + IccUtils.bytesToHexString(retBytes));
                    // If the result code is zero, the buffer needs at least six bytes, since
                    // indexes 1 to 5 are read. A shorter buffer throws
                    // ArrayIndexOutOfBoundsException, which the catch below logs.
                    this.setSimLockStatus(retBytes);
                }
            } catch (final Exception e) {
                // Catching Exception covers remote failures and errors raised while filling the
                // views; the screen is left as it was.
                Log.e(DEBUG_TAG, "mSemcRilExtSimlock.getSimLockStatus() failed:" + e);
            }
        }
    }

    /**
     * Get Number of attempts by using SemcRilExtSimlock.
     */
    private void GetDckNumRetries() {

        if (mSemcRilExtSimlock != null) {
            try {
                // This is the same fetch-check-log pattern as GetSimLockStatus, but it fills the
                // attempt-count views instead of the status views.
                final byte[] retBytes = mSemcRilExtSimlock.getDckNumRetries();
                if (retBytes == null || retBytes.length <= 0) {
                    Log.e(DEBUG_TAG, "SimLock::GetDckNumRetries() buffer is empty!");
                }
                else {
                    Log.i(DEBUG_TAG, "SimLock::GetDckNumRetries() buffer: " + IccUtils.bytesToHexString(retBytes));
                    this.setDckNumRetries(retBytes);
                }
            } catch (final Exception e) {
                Log.e(DEBUG_TAG, "mSemcRilExtSimlock.getDckNumRetries() failed: " + e);
            }
        }
    }

    /**
     * Activity's lifecycle
     *
     * @param icicle activity icicle
     */
    @Override
    public final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // The layout must be set before onResume, because both setters look up their views with
        // findViewById.
        setContentView(R.layout.simlock);

        // Create the SemcRilExtSimlock Service instance.
        mSemcRilExtSimlock = new SemcRilExtSimlock();
    }

    /**
     * Read SIM lock status and attempts, then disable keyguard
     */
    @Override
    protected final void onResume() {
        // Both buffers are fetched again on every resume, so returning to the screen refreshes the
        // values.
        GetSimLockStatus();
        GetDckNumRetries();
        // In the base class, super.onResume disables the keyguard through the application
        // instance.
        super.onResume();
    }

    /**
     * Set SIM Lock Information to unknown
     */
    private void setUnknownSimLockStatus() {
        // These five views are the same ones that setSimLockStatus fills on success; an error code
        // replaces all five at once.
        final TextView nwView = (TextView) findViewById(R.id.NetworkValue);
        final TextView nsView = (TextView) findViewById(R.id.NetworkSubsetValue);
        final TextView spView = (TextView) findViewById(R.id.SpValue);
        final TextView cpView = (TextView) findViewById(R.id.CorpValue);
        final TextView simView = (TextView) findViewById(R.id.SimValue);

        nwView.setText(getString(R.string.sm_simlock_unknown_txt));
        nsView.setText(getString(R.string.sm_simlock_unknown_txt));
        spView.setText(getString(R.string.sm_simlock_unknown_txt));
        cpView.setText(getString(R.string.sm_simlock_unknown_txt));
        simView.setText(getString(R.string.sm_simlock_unknown_txt));
    }

    /**
     * Set SIM Lock attempts to unknown
     */
    private void setUnknownDckNumRetries() {
        final TextView nwNumView = (TextView) findViewById(R.id.NetworkAttemptNum);
        final TextView nsNumView = (TextView) findViewById(R.id.NetworkSubsetAttemptNum);
        final TextView spNumView = (TextView) findViewById(R.id.SpAttemptNum);
        final TextView cpNumView = (TextView) findViewById(R.id.CorpAttemptNum);
        final TextView simNumView = (TextView) findViewById(R.id.SimAttemptNum);

        nwNumView.setText(getString(R.string.sm_unknown_txt));
        nsNumView.setText(getString(R.string.sm_unknown_txt));
        spNumView.setText(getString(R.string.sm_unknown_txt));
        cpNumView.setText(getString(R.string.sm_unknown_txt));
        simNumView.setText(getString(R.string.sm_unknown_txt));
    }

    /**
     * Get SIM Lock activation state text
     *
     * @param buf sim lock information from hal
     * @return SIM lock Information for UI
     */
    private String getStatus(final byte buf) {
        String ret = null;
        // The byte is treated as a flag: any nonzero value, such as 0x01 or 0x7f, gives the
        // activate text, and only zero gives deactivate.
        if (buf != 0) {
            Log.i(DEBUG_TAG, "getStatus finished(activate)");
            ret = getString(R.string.sm_simlock_activate_txt);
        } else {
            Log.i(DEBUG_TAG, "getStatus finished(deactivate)");
            ret = getString(R.string.sm_simlock_deactivate_txt);
        }

        return ret;
    }

    /**
     * Get SIM Lock attempts text
     *
     * @param buf sim lock information from hal
     * @return SIM lock attempt information for UI
     */
    private String getDckNumRetries(final byte buf) {
        String ret = null;

        // -1 (0xff) means unlimited attempts
        if (buf == -1) {
            // Only the exact byte 0xff, which is -1 as a signed Java byte, maps to the unlimited
            // text.
            Log.i(DEBUG_TAG, "getDckNumRetries finished. Num=Unlimited");
            ret = getString(R.string.sm_simlock_unlimited_txt);
        } else {
            // The byte is widened with its sign, so 0x05 becomes the int 5 and is shown as "5".
            final int dckNumRetries = buf;
            ret = String.valueOf(dckNumRetries);
        }

        return ret;
    }

    /**
     * Set SIM Lock information from SemcRilExtSimlock return value.
     * 
     * @param buf sim lock information from hal
     */
    private void setSimLockStatus(final byte[] buf) {
        // The caller already rejects empty buffers, so this check only guards direct calls.
        if (buf.length > 0) {
            // A nonzero result code means the remaining bytes are ignored and all five status
            // views show the SIM lock unknown text.
            if (buf[0] != 0) {
                Log.e(DEBUG_TAG, "Notify error status. buf[0]=" + buf[0]);
                setUnknownSimLockStatus();
            } else {
                final TextView nwView = (TextView) findViewById(R.id.NetworkValue);
                final TextView nsView = (TextView) findViewById(R.id.NetworkSubsetValue);
                final TextView spView = (TextView) findViewById(R.id.SpValue);
                final TextView cpView = (TextView) findViewById(R.id.CorpValue);
                final TextView simView = (TextView) findViewById(R.id.SimValue);

                // The byte positions are fixed: 1 is network, 2 is network subset, 3 is SP, 4 is
                // corporate and 5 is SIM. For example, {0,1,0,0,0,0} marks only the network lock
                // as active.
                nwView.setText(getStatus(buf[1]));
                nsView.setText(getStatus(buf[2]));
                spView.setText(getStatus(buf[3]));
                cpView.setText(getStatus(buf[4]));
                simView.setText(getStatus(buf[5]));
            }
        }
    }

    /**
     * Set SIM Lock attempts from SemcRilExtSimlock return value.
     *
     * @param buf sim lock information from hal
     */
    private void setDckNumRetries(final byte[] buf) {
        // Unlike the status path, an error here sets the attempt views to the general unknown text
        // rather than the SIM lock one.
        if (buf.length > 0) {
            if (buf[0] != 0) {
                Log.e(DEBUG_TAG, "Notify error status. buf[0]=" + buf[0]);
                setUnknownDckNumRetries();
            } else {
                final TextView nwNumView = (TextView) findViewById(R.id.NetworkAttemptNum);
                final TextView nsNumView = (TextView) findViewById(R.id.NetworkSubsetAttemptNum);
                final TextView spNumView = (TextView) findViewById(R.id.SpAttemptNum);
                final TextView cpNumView = (TextView) findViewById(R.id.CorpAttemptNum);
                final TextView simNumView = (TextView) findViewById(R.id.SimAttemptNum);

                // The attempt bytes use the same positions as the status bytes. For example,
                // {0,3,-1,...} shows "3" for network and the unlimited text for network subset.
                nwNumView.setText(getDckNumRetries(buf[1]));
                nsNumView.setText(getDckNumRetries(buf[2]));
                spNumView.setText(getDckNumRetries(buf[3]));
                cpNumView.setText(getDckNumRetries(buf[4]));
                simNumView.setText(getDckNumRetries(buf[5]));
            }
        }
    }
}
