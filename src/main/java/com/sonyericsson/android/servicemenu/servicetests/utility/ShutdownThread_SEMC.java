/*
 * Runs a one-time shutdown sequence on a background thread. The public entry point can show a
 * confirmation dialog, and then beginShutdownSequence marks the sequence as started under a shared
 * lock and starts the single static thread. The thread sends an ordered shutdown broadcast and
 * waits up to ten seconds for its final receiver to signal completion. It then asks the telephony
 * service to turn the radio off and polls its state. The started flag is never reset, so every
 * request after the first is only logged.
 */
package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;

public final class ShutdownThread_SEMC extends Thread {

    /**
     * Lock object for sIsStarted; both shutdown and beginShutdownSequence read the flag only while
     * holding it.
     */
    private static Object sIsStartedGuard = new Object();
    private static boolean sIsStarted = false;

    /**
     * Only one instance exists and a Thread can be started only once, so the sIsStarted check is
     * what keeps start from being called twice.
     */
    private static final ShutdownThread_SEMC sInstance = new ShutdownThread_SEMC();
    private Context mContext;
    private Handler mHandler;

    private final Object mBroadcastDoneSync = new Object();
    /**
     * Written by broadcastDone and read by run, always while holding mBroadcastDoneSync.
     */
    private boolean mBroadcastDone;

    private ShutdownThread_SEMC() {
    }

    public static void shutdown(final Context context, boolean confirm) {
        // The flag is set when the sequence begins, not when the dialog is shown, so
        // beginShutdownSequence checks it again.
        synchronized (sIsStartedGuard) {
            if (sIsStarted) {
                Log.i("ShutdownThread_SEMC", "Request to shutdown already running, returning.");
                return;
            }
        }

        Log.i("ShutdownThread_SEMC", "Notifying thread to start radio shutdown");

        // When confirm is true, the sequence begins only if the user taps the positive button; the
        // negative button just closes the dialog.
        if (confirm) {
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert).setTitle(
                            17039690).setMessage(
                            17039695).setPositiveButton(
                            android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    beginShutdownSequence(context);
                                }
                            }).setNegativeButton(android.R.string.no, null).create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            dialog.show();
        } else {
            beginShutdownSequence(context);
        }
    }

    private static void beginShutdownSequence(Context context) {
        synchronized (sIsStartedGuard) {
            if (sIsStarted) {
                Log.i("ShutdownThread_SEMC", "Request to shutdown already running, returning.");
                return;
            }
            sIsStarted = true;
        }

        // start the thread that initiates shutdown
        sInstance.mContext = context;
        // The handler is created on the calling thread, so the final receiver's onReceive runs
        // there and not on the shutdown thread, which is blocked in wait.
        sInstance.mHandler = new Handler() {
        };
        sInstance.start();
    }

    void broadcastDone() {
        // The flag is set and notifyAll is called under the same lock the waiter holds, so the
        // wake-up cannot be lost between the waiter's check and its wait.
        synchronized (mBroadcastDoneSync) {
            mBroadcastDone = true;
            mBroadcastDoneSync.notifyAll();
        }
    }

    @Override
    public void run() {
        // Used as the ordered broadcast's final result receiver, so it runs only after every other
        // receiver has handled ACTION_SHUTDOWN.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastDone();
            }
        };

        Log.i("ShutdownThread_SEMC", "Sending shutdown broadcast...");

        // First send the high-level shut down broadcast.
        mBroadcastDone = false;
        mContext.sendOrderedBroadcast(new Intent(Intent.ACTION_SHUTDOWN), null,
                br, mHandler, 0, null, null);
        // The deadline is fixed once and delay is recomputed after each wake-up, so a wake-up
        // after 4000 ms waits only about 6000 ms more.
        final long endTime = System.currentTimeMillis() + 10 * 1000;
        synchronized (mBroadcastDoneSync) {
            while (!mBroadcastDone) {
                // Wait for the broadcast to finish, at most until endTime
                long delay = endTime - System.currentTimeMillis();
                if (delay > 0) {
                    try {
                        mBroadcastDoneSync.wait(delay);
                    } catch (InterruptedException e) {
                    }
                } else {
                    Log.w("ShutdownThread_SEMC", "Shutdown broadcast timed out");
                    break;
                }
            }
        }

        boolean radioOff;
        final ITelephony phone = ITelephony.Stub.asInterface(ServiceManager
                .checkService("phone"));

        try {
            // A missing phone service counts as radio already off, so setRadio is skipped and the
            // poll loop never calls phone.
            radioOff = phone == null || !phone.isRadioOn(mContext.getPackageName());
            if (!radioOff) {
                Log.w("ShutdownThread_SEMC", "Turning off radio...");
                phone.setRadio(false);
            }
        } catch (RemoteException ex) {
            Log.e("ShutdownThread_SEMC", "RemoteException during radio shutdown", ex);
            // A failed call is treated as radio off, so the loop below makes no more calls to the
            // service.
            radioOff = true;
        }

        Log.i("ShutdownThread_SEMC", "Waiting for Bluetooth and Radio...");

        // Runs 16 times with a 500 ms sleep each time, about 8 seconds in total, whether or not
        // the radio has already turned off.
        for (int i = 0; i < 16; i++) {
            if (!radioOff) {
                try {
                    // phone is non-null here, because radioOff can be false only when the service
                    // was found.
                    radioOff = !phone.isRadioOn(mContext.getPackageName());
                } catch (RemoteException ex) {
                    Log.e("ShutdownThread_SEMC", "RemoteException during radio shutdown", ex);
                    radioOff = true;
                }
            }

            SystemClock.sleep(500);
        }
    }
}
