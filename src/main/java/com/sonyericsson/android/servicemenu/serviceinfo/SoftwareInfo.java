/*
 * An activity that fills a layout with software version details from three sources: system
 * properties read directly, two bound remote services, and a firmware utility. Each resume shows
 * the property and firmware values at once, and binds to each service whose interface is not yet
 * held. Each connection callback stores the interface and calls the matching display method. That
 * method reads the values, unbinds, and clears both its connection and interface fields, so a
 * later resume normally binds again from scratch. Missing or empty values are shown as the
 * localized unknown text.
 */
package com.sonyericsson.android.servicemenu.serviceinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.widget.TextView;

import com.sonyericsson.android.bootinfoif.IMiscTaService;
import com.sonyericsson.android.bootinfoif.MiscTaAccessFailedException;
import com.sonyericsson.android.bootinfoif.MiscTaServiceWrapper;
import com.sonyericsson.android.cdfinfoaccessorif.ICdfInfoAccessorService;
import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.FirmwareVersionUtility;

/**
 *
 * This class provides functions of the information display software information.
 */
public class SoftwareInfo extends ServiceInfoBase {

    /** Tag String for debug */
    private final static String TAG_STRING = "SoftwareInfo";

    /** Reference to service */
    private IMiscTaService mMiscService = null;
    /** Reference to service */
    private ICdfInfoAccessorService mCdfInfoAccessorService = null;

    /**
     * Reference to service Connection API.
     */
    private MiscTaServiceConnection mMiscTaServiceConnection = null;
    /**
     * Reference to service Connection API.
     */
    private CdfInfoAccessorServiceConnection mCdfInfoAccessorServiceConnection = null;

    /**
     *  Method that is called when this class is first invoked.
     *  @param  inSavedInstanceState  Instance state when reanimated.
     */
    @Override
    public final void onCreate(final Bundle inSavedInstanceState) {

        super.onCreate(inSavedInstanceState);
        // The layout must be set here, before the display methods run, because they cast the
        // results of findViewById and use them with no null check.
        setContentView(R.layout.software_info);
    }

    /**
     *  Method that is called when activity is resumed.
     */
    @Override
    protected final void onResume() {

        super.onResume();

        // The property-backed fields are filled synchronously before any binding, so they appear
        // even if a service never connects.
        displaySoftwareInfo();

        // There are three states. With no connection and no interface, a new connection is created
        // and bound. With a connection but no interface yet, the same connection object is bound
        // again. With an interface held, its values are displayed straight away, and that display
        // also unbinds.
        if (mMiscTaServiceConnection == null && mMiscService == null) {

            mMiscTaServiceConnection = new MiscTaServiceConnection();
            // The explicit package makes this an explicit service intent; newer platform releases
            // refuse to bind implicit service intents.
            Intent miscTaServiceIntent = new Intent("com.sonyericsson.android"
                + ".bootinfoif.IMiscTaService").setPackage("com.sonyericsson.android.bootinfoif");
            // BIND_AUTO_CREATE starts the service if needed. The interface arrives later through
            // onServiceConnected, not as a result of this call.
            bindService(miscTaServiceIntent, mMiscTaServiceConnection, Context.BIND_AUTO_CREATE);

        } else if (mMiscTaServiceConnection != null && mMiscService == null) {

            Intent miscTaServiceIntent = new Intent("com.sonyericsson.android"
                + ".bootinfoif.IMiscTaService").setPackage("com.sonyericsson.android.bootinfoif");
            bindService(miscTaServiceIntent, mMiscTaServiceConnection, Context.BIND_AUTO_CREATE);

        } else {

            displayMiscTaInfo(mMiscService);
        }

        // This uses the same three-state logic as above, for the CDF accessor service.
        if (mCdfInfoAccessorServiceConnection == null && mCdfInfoAccessorService == null) {

            mCdfInfoAccessorServiceConnection = new CdfInfoAccessorServiceConnection();
            Intent cdfInfoAccessorServiceIntent = new Intent("com.sonyericsson.android"
                + ".cdfinfoaccessorif.ICdfInfoAccessorService")
                .setPackage("com.sonyericsson.android.cdfinfoaccessorif");
            bindService(cdfInfoAccessorServiceIntent, mCdfInfoAccessorServiceConnection, Context.BIND_AUTO_CREATE);

        } else if (mCdfInfoAccessorServiceConnection != null && mCdfInfoAccessorService == null) {

            Intent cdfInfoAccessorServiceIntent = new Intent("com.sonyericsson.android"
                + ".cdfinfoaccessorif.ICdfInfoAccessorService")
                .setPackage("com.sonyericsson.android.cdfinfoaccessorif");
            bindService(cdfInfoAccessorServiceIntent, mCdfInfoAccessorServiceConnection, Context.BIND_AUTO_CREATE);

        } else {

            displayCdfInfo(mCdfInfoAccessorService);
        }

        // The firmware values come from a static utility rather than a bound service, so they are
        // refreshed on every resume.
        displayFirmwareInfo();

    }

    /**
     *  Method that is called when this class is destroyed.
     */
    @Override
    public final void onDestroy() {

        super.onDestroy();

        // The display methods null their connection field after unbinding, so only a connection
        // whose display has not yet run is still non-null here.
        if (mMiscTaServiceConnection != null) {

            unbindService(mMiscTaServiceConnection);
        }

        if (mCdfInfoAccessorServiceConnection != null) {

            unbindService(mCdfInfoAccessorServiceConnection);
        }

    }

    /**
     * @brief   Display Software information
     */
    private void displaySoftwareInfo() {

        // The same unknown text serves as the property default and as the replacement for empty
        // values, so every field falls back to the same wording.
        final String UNKNOWN = getString(R.string.sm_unknown_txt);

        /********* Content Version *********/
        String contentVersion = SystemProperties.get("ro.semc.content.number", UNKNOWN);

        // This check catches empty or null values even when the property lookup does not return
        // the default.
        if (!isAvailableString(contentVersion)) {

            contentVersion = UNKNOWN;
        }

        TextView contentVersionView = (TextView) findViewById(R.id.ContentVersionValue);
        contentVersionView.setText(contentVersion);

        /********* TypeNumber *********/
        String typeNumber = SystemProperties.get("ro.semc.ms_type_id", UNKNOWN);

        if (!isAvailableString(typeNumber)) {

            typeNumber = UNKNOWN;
        }

        TextView typeNumberView = (TextView) findViewById(R.id.TypeNumberValue);
        typeNumberView.setText(typeNumber);

        /********* Phone SW Variant / Type *********/
        String swVariant = SystemProperties.get("ro.semc.version.sw_variant", UNKNOWN);

        if (!isAvailableString(swVariant)) {

            swVariant = UNKNOWN;
        }

        String swType = SystemProperties.get("ro.semc.version.sw_type", UNKNOWN);

        if (!isAvailableString(swType)) {

            swType = UNKNOWN;
        }

        // Each half is replaced on its own. For example, variant "X" with an empty type displays
        // "X - " followed by the unknown text.
        String swVariantAndType = swVariant + " - " + swType;

        TextView swVariantTypeView = (TextView) findViewById(R.id.PhoneSwVariantTypeValue);
        swVariantTypeView.setText(swVariantAndType);
    }

    /**
     * @brief  Display MiscTa infomation
     * @param inService  MiscTa Service
     */
    private void displayMiscTaInfo(IMiscTaService inService) {

        /** Wrapper for accessing the service */
        MiscTaServiceWrapper serviceWrapper = new MiscTaServiceWrapper();

        if (serviceWrapper != null) {

            /********* Phone SW Version *********/
            String phoneSwVersion = null;

            // Each value is read in its own try block, so one failing read does not stop the
            // others. A failed read leaves null, which the check below turns into the unknown
            // text.
            try {

                phoneSwVersion = serviceWrapper.getSwVersion(inService);

            } catch (RemoteException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() RemoteException " + e);

            } catch (MiscTaAccessFailedException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() MiscTaAccessFailedException " + e);
            }

            if (!isAvailableString(phoneSwVersion)) {

                phoneSwVersion = getString(R.string.sm_unknown_txt);
            }

            TextView phoneSwVersionView = (TextView) findViewById(R.id.PhoneSwVersionValue);
            phoneSwVersionView.setText(phoneSwVersion);


            /********* File System Version *********/
            String fsVersion = null;

            try {

                fsVersion = serviceWrapper.getFsVersion(inService);

            } catch (RemoteException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() RemoteException " + e);

            } catch (MiscTaAccessFailedException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() MiscTaAccessFailedException " + e);
            }

            if (!isAvailableString(fsVersion)) {

                fsVersion = getString(R.string.sm_unknown_txt);
            }

            TextView fsVersionView = (TextView) findViewById(R.id.FileSystemVersionValue);
            fsVersionView.setText(fsVersion);


            /********* Boot Version *********/
            String bootVersion = null;

            try {

                bootVersion = serviceWrapper.getS1BootVersion(inService);

            } catch (RemoteException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() RemoteException " + e);

            } catch (MiscTaAccessFailedException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() MiscTaAccessFailedException " + e);
            }

            if (!isAvailableString(bootVersion)) {

                bootVersion = getString(R.string.sm_unknown_txt);
            }

            TextView bootVersionView = (TextView) findViewById(R.id.BootVersionValue);
            bootVersionView.setText(bootVersion);

            /********* ETS SW Version *********/
            String etsVersion = null;
            String etsRevision = null;

            // Both reads share one try block. If the product-number read throws, the revision is
            // never read and stays null.
            try {

                etsVersion = serviceWrapper.getPpSemcItpProductNo(inService);
                etsRevision = serviceWrapper.getPpSemcItpRev(inService);

            } catch (RemoteException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() RemoteException " + e);

            } catch (MiscTaAccessFailedException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() MiscTaAccessFailedException " + e);
            }

            String etsInfo;

            // Each missing part is dropped but its underscore is kept. Version "A1" with no
            // revision gives "A1_", revision "R2" alone gives "_R2", both give "A1_R2", and
            // neither gives the unknown text.
            if (!isAvailableString(etsVersion) && !isAvailableString(etsRevision)) {

                etsInfo = getString(R.string.sm_unknown_txt);

            } else if (!isAvailableString(etsVersion)) {

                etsInfo = "_".concat(etsRevision);

            } else if (!isAvailableString(etsRevision)) {

                etsInfo = etsVersion.concat("_");

            } else {

                etsInfo = etsVersion.concat("_").concat(etsRevision);
            }

            TextView etsSwVersionView = (TextView) findViewById(R.id.EtsSwValue);
            etsSwVersionView.setText(etsInfo);

            /********* Customization Version *********/
            String cmzVersion = null;
            try {

                cmzVersion = serviceWrapper.getCustVersion(inService);

            } catch (RemoteException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() RemoteException " + e);

            } catch (MiscTaAccessFailedException e) {

                Log.e(TAG_STRING, "displayMiscTaInfo() MiscTaAccessFailedException " + e);
            }

            if (!isAvailableString(cmzVersion)) {

                cmzVersion = getString(R.string.sm_unknown_txt);
            }

            TextView cmzVersionView = (TextView) findViewById(R.id.CustomizationValue);
            cmzVersionView.setText(cmzVersion);

            /********* Displaying cmz on the PAGE *****/
            String activeCmz = SystemProperties.get("ro.semc.version.cust.active", null);

            // When the active property is set, it is expanded from the customization list.
            // Otherwise the customization version read above is shown, which may already be the
            // unknown text.
            if (isAvailableString(activeCmz)) {

                /**
                 * Comma separated entries; ':' is shown as '_'
                 */
                String customizations = SystemProperties.get("ro.cst.prm", null);

                if (isAvailableString(customizations)) {

                    // indexOf is a substring search, so the first place the active value appears
                    // inside the list is used, even if it is not a whole entry.
                    int pos = customizations.indexOf(activeCmz);
                    if (pos >= 0) {

                       int endpos = customizations.indexOf(",", pos);
                        // indexOf returns -1 when no comma follows, so the entry runs to the end
                        // of the string. For example, list "a:1,b:2" with active "b" gives pos 4
                        // and endpos -1, so substring(4) is "b:2", shown as "b_2"; active "a"
                        // gives "a:1", shown as "a_1".
                        if (endpos > pos) {

                            activeCmz = customizations.substring(pos, endpos);
                        } else {

                            activeCmz = customizations.substring(pos);
                        }

                    }

                    // The replacement also runs when the active value is not found in the list, so
                    // the raw value gets ':' turned into '_'. If the list is empty, the raw value
                    // is shown unchanged.
                    activeCmz = activeCmz.replaceAll(":", "_");

                }

            } else {

                activeCmz = cmzVersion;
            }

            TextView activeCmzView = (TextView) findViewById(R.id.ActiveCmzValue);
            activeCmzView.setText(activeCmz);
        }

        // The service is read once per binding. Clearing both fields sends the next onResume into
        // the first branch, which binds with a new connection object. This also runs when display
        // was reached from the onResume else branch.
        unbindService(mMiscTaServiceConnection);

        mMiscTaServiceConnection = null;
        mMiscService = null;
    }

    /**
     * @brief Display Cdf infomation
     * @param inService CdfInfoAccessor Service
     */
    private void displayCdfInfo(ICdfInfoAccessorService inService) {

        /********* Customization Version *********/
        try {
            // A null result leaves the view with whatever text it already had, unlike the other
            // fields, which fall back to the unknown text.
            String cdfInfo = inService.getCdfInfo();

            if (cdfInfo != null) {
                TextView cmzMemoryVersionView = (TextView) findViewById(R.id.CustomizationMemoryStickValue);
                cmzMemoryVersionView.setText(cdfInfo);
            }
        } catch (RemoteException e) {
            // A remote failure is only logged, and the unbind below still runs, so the next resume
            // tries again.
            Log.e(TAG_STRING, "displayCdfInfo() RemoteException " + e);
        }


        // As in the MiscTa display, the binding is dropped right after one read, and both fields
        // are cleared so the next resume binds afresh.
        unbindService(mCdfInfoAccessorServiceConnection);

        mCdfInfoAccessorServiceConnection = null;
        mCdfInfoAccessorService = null;
    }

    /**
     * @brief Display Firmware infomation
     */
    private void displayFirmwareInfo() {
        /**
         * Touch Firmware Version
         */
        String touchFirmwareVersion = FirmwareVersionUtility
                .getTouchFirmwareVersion(getApplicationContext());
        TextView touchFirmwareVersionView;
        touchFirmwareVersionView = (TextView) findViewById(R.id.TouchFirmwareVersionValue);
        // The utility result is set without the availability check, so whatever it returns is
        // shown as is.
        touchFirmwareVersionView.setText(touchFirmwareVersion);

        /**
         * Fuel Guage Firmware Version
         */
        String fuelguageFirmwareVersion = FirmwareVersionUtility
                .getGuageFirmwareVersion(getApplicationContext());
        TextView fuelguageFirmwareVersionView;
        fuelguageFirmwareVersionView = (TextView) findViewById(R.id.FuelGuageFirmwareVersionValue);
        fuelguageFirmwareVersionView.setText(fuelguageFirmwareVersion);


    }

    /**
     *  Checking character string that is not valid.
     *  @param inString Check character string.
     *  @return If it is alright, it is true; otherwise, it is false.
     */
    private final boolean isAvailableString(final String inString) {

        boolean result = false;

        // Only null and the empty string are rejected, each with a warning log. A whitespace-only
        // string counts as available.
        if (inString == null) {

            Log.w(TAG_STRING, "isAvailableString finished. (null pointer)");

        } else if (inString.equals("")) {

            Log.w(TAG_STRING, "isAvailableString finished. (0 length string)");

        } else {

            result = true;
        }

        return result;
    }

    /** MiscTaService connection API */
    private class MiscTaServiceConnection implements ServiceConnection {

        /**
         * Called when the connection with the service is lost unexpectedly
         * @param inClassName   The concrete component name of the service
         * whose connection has been disconnected.
         */
        public void onServiceDisconnected(final ComponentName inClassName) {

            // Only the interface is cleared and the connection object is kept, so the next
            // onResume takes the second branch and rebinds with this same connection.
            mMiscService = null;
        }

        /**
         * Called when a connection is established with the service.
         * @param inClassName   The concrete component name of the service that has been connected.
         * @param inService     The IBinder of the Service's communication channel
         */
        public void onServiceConnected(final ComponentName inClassName, final IBinder inService) {

            // asInterface wraps the binder in the AIDL proxy. The display runs at once on the main
            // thread, where connection callbacks are delivered, and ends by unbinding this
            // connection.
            mMiscService = IMiscTaService.Stub.asInterface(inService);

            displayMiscTaInfo(mMiscService);
        }
    }

    /** CdfInfoAccessorService connection API */
    private class CdfInfoAccessorServiceConnection implements ServiceConnection {

        /**
         * Called when the connection with the service is lost unexpectedly
         *
         * @param inClassName The concrete component name of the service whose connection has been
         *            disconnected.
         */
        public void onServiceDisconnected(final ComponentName inClassName) {

            // As with the MiscTa connection, the connection field survives, so a resume after a
            // lost connection rebinds with this object.
            mCdfInfoAccessorService = null;
        }

        /**
         * Called when a connection is established with the service.
         *
         * @param inClassName The concrete component name of the service that has been connected.
         * @param inService The IBinder of the Service's communication channel
         */
        public void onServiceConnected(final ComponentName inClassName, final IBinder inService) {

            // The proxy is stored before display so the field reflects the live interface until
            // display clears it after unbinding.
            mCdfInfoAccessorService = ICdfInfoAccessorService.Stub.asInterface(inService);
            displayCdfInfo(mCdfInfoAccessorService);

        }
    }
}
