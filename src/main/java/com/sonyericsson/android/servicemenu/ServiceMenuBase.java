package com.sonyericsson.android.servicemenu;

import android.graphics.Rect;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListView;

/**
 * Service menu base.
 */
public class ServiceMenuBase extends PreferenceActivity {
    /**
     * True when the next onPause is a move inside the menus, such as a back press or opening a
     * sub-screen. In that case the keyguard stays disabled. onResume and onPause both reset it to
     * false.
     */
    private boolean mIsInPackage = false;
    private ServiceMenu mApp = null;
    private ListView mView = null;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so that mApp is ready by onResume.
        mApp = ServiceMenu.getInstance();
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    public final void onStart() {
        // Cached here. onResume and onKeyDown use mView, so they rely on onStart having run.
        mView = getListView();
        super.onStart();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        // Every resumed menu screen disables the keyguard again, whether it is reached from
        // outside or from another menu.
        mApp.disableKeyguard();
        mIsInPackage = false;
        super.onResume();

        /* Service menu should be navigated by key event */
        if (mView.isInTouchMode()) {
            // ensure long click works
            mView.requestFocusFromTouch();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        // Only a pause that leaves the menus re-enables the keyguard.
        if (!mIsInPackage) {
            mApp.enableKeyguard();
        }
        mIsInPackage = false;
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass handles the key first. Its result is kept except for the keys that
        // override ret below.
        boolean ret = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                /* Service menu should be navigated by key event */
                if (mView.isInTouchMode()) {
                    // ensure long click works
                    mView.requestFocusFromTouch();
                }
                int nextSelectPos = getSelectedItemPosition();
                // Covers both position 0 and a negative no-selection value, so movement starts
                // from the first item.
                if (nextSelectPos <= 0) {
                    /*
                     * no item is selected, locate the first item.
                     */
                    nextSelectPos = 0;
                }
                Rect outRect = new Rect();
                mView.getFocusedRect(outRect);
                // Height of the focused row, used to decide whether one more step would go past
                // the list's edge.
                int listItemSize = outRect.bottom - outRect.top;

                // Pixel offset from the top used when the new selection is position 1 or lower.
                int offsetFromTopLimit = 80;
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    nextSelectPos = nextSelectPos - 1;

                    // Example: a focused row with top 50 and height 60 gives 50 - 60 < 0, so the
                    // new row is placed at the top. With top 200 it is placed at 200 - 60 - 1 =
                    // 139.
                    if (nextSelectPos <= 1) {
                        /*
                         * List cannot scroll, select the top limit then direct
                         * user to select the top menu item.
                         */
                        mView.setSelectionFromTop(nextSelectPos, offsetFromTopLimit);
                    } else if (outRect.top - listItemSize < 0) {
                        /*
                         * List will scroll, select and place on top of screen
                         */
                        mView.setSelectionFromTop(nextSelectPos, 0);
                    } else {
                        /*
                         * List cannot scroll, select and show list item in
                         * previous
                         */
                        mView.setSelectionFromTop(nextSelectPos, outRect.top - listItemSize - 1);
                    }
                } else {
                    nextSelectPos = nextSelectPos + 1;

                    // Example: a row with bottom 700 and height 60 in a 720-pixel list gives 760 >
                    // 720, so the new row takes the current row's top. Otherwise it is placed at
                    // bottom + 2.
                    if (nextSelectPos <= 1) {
                        /*
                         * List cannot scroll, select the top limit then direct
                         * user to select the top menu item.
                         */
                        mView.setSelectionFromTop(nextSelectPos, offsetFromTopLimit);
                    } else if (outRect.bottom + listItemSize > mView.getHeight()) {
                        /*
                         * List will scroll, select and place at the position
                         * of the currently focused item
                         */
                        mView.setSelectionFromTop(nextSelectPos, outRect.top);
                    } else {
                        /*
                         * List cannot scroll, select and show list item in next
                         */
                        mView.setSelectionFromTop(nextSelectPos, outRect.bottom + 2);
                    }
                }
                // The volume keys are reported as handled, so they move the selection instead of
                // going on unhandled.
                ret = true;
                break;
            case KeyEvent.KEYCODE_MENU: {
                // The menu key clicks the selected list item.
                int pos = getSelectedItemPosition();
                // The click uses whatever is selected, including a negative position when nothing
                // is selected.
                long id = getSelectedItemId();
                getListView().performItemClick(getListView(), pos, id);
            }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back returns to a parent menu, so the coming onPause keeps the keyguard
                // disabled.
                mIsInPackage = true;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                // The camera key is consumed so it has no effect while the menu is shown.
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Matches onKeyDown, so the key-up half of a volume press is also consumed.
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean ret = super.onPreferenceTreeClick(preferenceScreen, preference);
        // Opening a sub-screen pauses this one. The flag keeps the keyguard disabled across that
        // change.
        mIsInPackage = true;
        return ret;
    }

    /**
     * Lets the activity onPause method to cause that the keyguard goes up.
     */
    protected final void enableKeyguardAfterOnPause() {
        mIsInPackage = false;
    }

    /**
     * Lets the activity onPause method to cause that the keyguard stays
     * unlocked.
     */
    protected final void disableKeyguardAfterOnPause() {
        mIsInPackage = true;
    }
}
