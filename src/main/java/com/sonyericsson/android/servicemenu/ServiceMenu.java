package com.sonyericsson.android.servicemenu;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import com.sonyericsson.android.semcrilextension.ISemcRilExtSimlock;
import com.sonyericsson.android.semcrilextension.SemcRilExtSimlock;

/**
 * Service menu application.
 */
public class ServiceMenu extends Application {
    /**
     * Set by the constructor. Activities read it through getInstance, so it is null until the
     * application object exists.
     */
    private static ServiceMenu sMe = null;
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private ISemcRilExtSimlock mSemcRilExtSimlock;

    /**
     * Constructor, but needed static to keep a static reference to the
     * application.
     */
    public ServiceMenu() {
        // Save static instance;
        sMe = this;
    }

    /**
     * Get application instance.
     * 
     * @return The application instance.
     */
    public static ServiceMenu getInstance() {
        return sMe;
    }

    /**
     * disable the keyguard locker
     */
    public final void disableKeyguard() {
        // At most one lock is held. Repeated calls while the keyguard is disabled do nothing.
        if (mKeyguardLock == null) {
            mKeyguardLock = mKeyguardManager.newKeyguardLock("ServiceMenu");
            mKeyguardLock.disableKeyguard();

        }
    }

    /**
     * enable the keyguard locker
     */
    public final void enableKeyguard() {
        // Does nothing unless disableKeyguard ran first. Clearing the field lets the next disable
        // create a fresh lock.
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreate() {
        // Must be set here, before any activity's onResume calls disableKeyguard.
        mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        mSemcRilExtSimlock = new SemcRilExtSimlock(this, null);
        super.onCreate();
    }

    /** {@inheritDoc} */
    @Override
    public final void onTerminate() {

        // Releases the extension object created in onCreate.
        mSemcRilExtSimlock.Finish();
        super.onTerminate();
    }

}
