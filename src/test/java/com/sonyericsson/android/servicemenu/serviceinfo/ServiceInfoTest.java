/*
 * Tests the Service info screens, each opened through the main menu. The values come from the
 * Robolectric telephony shadow, the Modem and NativeDriver statics, system property overrides and
 * units written to the misc TA service. Each test sets its values before opening a screen, and
 * opens the screen again after changing them, as the fallback tests do. Setup resets the static
 * Modem state and sets the rooting status back to -1, so values from an earlier test do not carry
 * over.
 */
package com.sonyericsson.android.servicemenu.serviceinfo;

import static com.sonyericsson.android.servicemenu.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sonyericsson.android.bootinfoif.MiscTaServiceWrapper;
import com.sonyericsson.android.semcrilextension.Modem;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;
import com.sonyericsson.driver.NativeDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ServiceInfoTest {

    private ServiceMenuStart.Phone mPhone;

    @Before
    public void wire() throws Exception {
        mPhone = ServiceMenuStart.wire();
        // Modem and NativeDriver keep static state across tests, so both are reset before each
        // one.
        Modem.reset();
        NativeDriver.setRootingStatus(-1);
    }

    /**
     * Stores the text as UTF-8 bytes in the given unit, which the screens read back and show.
     */
    private void unit(int unit, String text) throws Exception {
        mPhone.miscTa.writeUnit(unit, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens Service info from the main menu, then the named entry below it.
     */
    private Activity open(String title) throws Exception {
        return ServiceMenuStart.open(ServiceMenuStart.open(ServiceMenuStart.start(),
                "Service info"), title).get();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void configurationShowsThePhoneTheModemAndTheRootingStatus() throws Exception {
        // With the GSM phone type, the device id is labelled IMEI and the software version is
        // shown.
        shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony()).setDeviceId("350000000000001");
        shadowOf(telephony()).setDeviceSoftwareVersion("07");
        // As the assertions below expect, codecs {1, 2, 6} show as "FR, EFR, UMTS AMR2" and bands
        // {1, 4} as "GSM 900, UMTS BC1", joined with ", ".
        Modem.speechCodecs = new int[] {1, 2, 6};
        Modem.activeBands = new int[] {1, 4};
        // A rooting status of 2 is expected to read "Rooted".
        NativeDriver.setRootingStatus(2);

        Activity configuration = open("Configuration");
        assertEquals("IMEI:", text(configuration, R.id.DeviceIDDescription));
        assertEquals("350000000000001", text(configuration, R.id.DeviceIDValue));
        assertEquals("IMEI SW version", text(configuration, R.id.SwVersionDescription));
        assertEquals("07", text(configuration, R.id.SwVersionValue));
        assertEquals("FR, EFR, UMTS AMR2", text(configuration, R.id.AvailableSpeechCodecsValue));
        assertEquals("GSM 900, UMTS BC1", text(configuration, R.id.WorkingBandsValue));
        assertEquals("Rooted", text(configuration, R.id.RootingStatusValue));
    }

    @Test
    public void configurationFallsBackWhereThePhoneCantTell() throws Exception {
        // A CDMA phone labels its id MEID; bands 40 and 41 give "None available", unset codecs
        // give "Unknown", and rooting status 0 reads "Not rootable".
        shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        Modem.activeBands = new int[] {40, 41};
        NativeDriver.setRootingStatus(0);
        Activity configuration = open("Configuration");
        assertEquals("MEID:", text(configuration, R.id.DeviceIDDescription));
        assertEquals("Unknown", text(configuration, R.id.AvailableSpeechCodecsValue));
        assertEquals("None available", text(configuration, R.id.WorkingBandsValue));
        assertEquals("Not rootable", text(configuration, R.id.RootingStatusValue));

        // With no phone type both descriptions read Unknown, and a rooting status of 7 also reads
        // Unknown.
        shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        NativeDriver.setRootingStatus(7);
        // Opened again, so the new screen reads the changed phone type and rooting status.
        configuration = open("Configuration");
        assertEquals("Unknown", text(configuration, R.id.DeviceIDDescription));
        assertEquals("Unknown", text(configuration, R.id.SwVersionDescription));
        assertEquals("Unknown", text(configuration, R.id.RootingStatusValue));
    }

    @Test
    public void modelInfoShowsThePhoneName() throws Exception {
        // Trailing NUL characters are dropped, so "Phone X\0\0" shows as "Phone X".
        unit(MiscTaServiceWrapper.UNIT_PHONE_NAME, "Phone X\0\0");
        assertEquals("Phone X", text(open("Model info"), R.id.ModelInfoValue));
    }

    @Test
    public void modelInfoIsUnknownWhenTheUnitIsMissingOrEmpty() throws Exception {
        // The first open finds no unit written at all; the second finds an empty one, and both
        // show Unknown.
        assertEquals("Unknown", text(open("Model info"), R.id.ModelInfoValue));
        unit(MiscTaServiceWrapper.UNIT_PHONE_NAME, "");
        assertEquals("Unknown", text(open("Model info"), R.id.ModelInfoValue));
    }

    @Test
    public void simLockShowsTheLockStatesAndRetries() throws Exception {
        // Locks 0 and 4 are set, the first and last positions of the states and retries id arrays
        // below.
        Modem.SIM_LOCKS[0] = true;
        Modem.SIM_LOCKS[4] = true;
        // A count of 0xff is shown as Unlimited and every other count as its decimal value, 0
        // included.
        System.arraycopy(new int[] {3, 0xff, 10, 0, 1}, 0, Modem.RETRIES, 0, 5);
        Activity simLock = open("SIM lock");
        int[] states = {R.id.NetworkValue, R.id.NetworkSubsetValue, R.id.SpValue, R.id.CorpValue,
            R.id.SimValue};
        int[] retries = {R.id.NetworkAttemptNum, R.id.NetworkSubsetAttemptNum, R.id.SpAttemptNum,
            R.id.CorpAttemptNum, R.id.SimAttemptNum};
        String[] expectedStates = {"Activated", "Deactivated", "Deactivated", "Deactivated",
            "Activated"};
        String[] expectedRetries = {"3", "Unlimited", "10", "0", "1"};
        for (int i = 0; i < 5; i++) {
            assertEquals(expectedStates[i], text(simLock, states[i]));
            assertEquals(expectedRetries[i], text(simLock, retries[i]));
        }
    }

    @Test
    public void simLockIsUnknownWhenTheModemReportsAnError() throws Exception {
        Modem.SIM_LOCKS[0] = true;
        // A simLockResult of 2 makes both state and retry fields read Unknown, even though lock 0
        // is set.
        Modem.simLockResult = 2;
        Activity simLock = open("SIM lock");
        assertEquals("Unknown", text(simLock, R.id.NetworkValue));
        assertEquals("Unknown", text(simLock, R.id.SimValue));
        assertEquals("Unknown", text(simLock, R.id.NetworkAttemptNum));
        assertEquals("Unknown", text(simLock, R.id.SimAttemptNum));
    }

    @Test
    public void softwareInfoShowsPropertiesMiscTaAndCdfInfo() throws Exception {
        ShadowSystemProperties.override("ro.semc.content.number", "C100");
        ShadowSystemProperties.override("ro.semc.ms_type_id", "T200");
        // Variant and type are shown joined as "GENERIC - user".
        ShadowSystemProperties.override("ro.semc.version.sw_variant", "GENERIC");
        ShadowSystemProperties.override("ro.semc.version.sw_type", "user");
        ShadowSystemProperties.override("ro.semc.version.cust.active", "BBB");
        // The active customization BBB is looked up in this comma-separated list of name:revision
        // pairs; its pair BBB:R2 shows as BBB_R2.
        ShadowSystemProperties.override("ro.cst.prm", "AAA:R1,BBB:R2,CCC:R3");
        unit(MiscTaServiceWrapper.UNIT_SW_VERSION, "1.0.A.2");
        unit(MiscTaServiceWrapper.UNIT_FS_VERSION, "FS 3");
        unit(MiscTaServiceWrapper.UNIT_S1_BOOT_VERSION, "S1 4");
        // Product number and revision are joined with an underscore, giving "1234-5678_R5A".
        unit(MiscTaServiceWrapper.UNIT_ITP_PRODUCT_NO, "1234-5678");
        unit(MiscTaServiceWrapper.UNIT_ITP_REV, "R5A");
        unit(MiscTaServiceWrapper.UNIT_CUST_VERSION, "CUST 9");
        // Set on the CDF service that wire() registered for binding.
        mPhone.cdf.setCdfInfo("CDF 1.1");

        Activity info = open("Software info");
        assertEquals("C100", text(info, R.id.ContentVersionValue));
        assertEquals("T200", text(info, R.id.TypeNumberValue));
        assertEquals("GENERIC - user", text(info, R.id.PhoneSwVariantTypeValue));
        assertEquals("1.0.A.2", text(info, R.id.PhoneSwVersionValue));
        assertEquals("FS 3", text(info, R.id.FileSystemVersionValue));
        assertEquals("S1 4", text(info, R.id.BootVersionValue));
        assertEquals("1234-5678_R5A", text(info, R.id.EtsSwValue));
        assertEquals("CUST 9", text(info, R.id.CustomizationValue));
        assertEquals("BBB_R2", text(info, R.id.ActiveCmzValue));
        assertEquals("CDF 1.1", text(info, R.id.CustomizationMemoryStickValue));
        // Nothing in the test supplies touch or fuel gauge firmware versions, so both show their
        // not-found text.
        assertEquals("Touch firmware not found", text(info, R.id.TouchFirmwareVersionValue));
        assertEquals("Fuel gauge firmware not found",
                text(info, R.id.FuelGuageFirmwareVersionValue));
    }

    @Test
    public void softwareInfoFallsBackFieldByField() throws Exception {
        // Each field falls back on its own: missing properties and units read Unknown, even when
        // the other half of the same line is known.
        ShadowSystemProperties.override("ro.semc.version.sw_type", "user");
        unit(MiscTaServiceWrapper.UNIT_ITP_PRODUCT_NO, "");
        unit(MiscTaServiceWrapper.UNIT_ITP_REV, "R5A");
        unit(MiscTaServiceWrapper.UNIT_CUST_VERSION, "CUST 9");
        Activity info = open("Software info");
        assertEquals("Unknown", text(info, R.id.ContentVersionValue));
        assertEquals("Unknown - user", text(info, R.id.PhoneSwVariantTypeValue));
        assertEquals("Unknown", text(info, R.id.PhoneSwVersionValue));
        // An empty product number still keeps the underscore before the revision.
        assertEquals("_R5A", text(info, R.id.EtsSwValue));
        // No active customization: the customization version stands in.
        assertEquals("CUST 9", text(info, R.id.ActiveCmzValue));

        // An active customization missing from the list is shown as it is, ':' as '_'.
        ShadowSystemProperties.override("ro.semc.version.cust.active", "DDD:R7");
        ShadowSystemProperties.override("ro.cst.prm", "AAA:R1");
        unit(MiscTaServiceWrapper.UNIT_ITP_PRODUCT_NO, "1234-5678");
        // The other half is now empty: a missing revision gives "1234-5678_", with the trailing
        // underscore kept.
        unit(MiscTaServiceWrapper.UNIT_ITP_REV, "");
        // Reopened, so the screen reads the changed properties and units.
        info = open("Software info");
        assertEquals("DDD_R7", text(info, R.id.ActiveCmzValue));
        assertEquals("1234-5678_", text(info, R.id.EtsSwValue));
    }
}
