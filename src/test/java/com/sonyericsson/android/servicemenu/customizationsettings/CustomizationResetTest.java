/*
 * Tests the Customization reset screen, reached through Service settings and Customization. A
 * press of its reset button should empty the active customization unit in the misc TA service and
 * broadcast MASTER_CLEAR. Without a bindable service the unit keeps its value and no MASTER_CLEAR
 * goes out. When the service refuses the write, no MASTER_CLEAR goes out either.
 */
package com.sonyericsson.android.servicemenu.customizationsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.sonyericsson.android.bootinfoif.IMiscTaService;
import com.sonyericsson.android.bootinfoif.MiscTaServiceWrapper;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizationResetTest {

    private ServiceMenuStart.Phone mPhone;

    @Before
    public void wire() throws Exception {
        mPhone = ServiceMenuStart.wire();
        // Seeds the unit with a known value, so each test can tell whether the reset cleared it.
        mPhone.miscTa.writeUnit(MiscTaServiceWrapper.UNIT_ACTIVE_CMZ, "CMZ-1".getBytes());
    }

    /**
     * Walks the three menu levels as taps would; each open pauses and stops the screen it leaves.
     */
    private static Activity openReset() throws Exception {
        return ServiceMenuStart.open(ServiceMenuStart.open(ServiceMenuStart.open(
                ServiceMenuStart.start(), "Service settings"), "Customization"),
                "Customization reset").get();
    }

    /**
     * The shadow keeps every intent the application broadcast during this test, in send order.
     */
    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private static boolean masterClearSent() {
        return broadcasts().stream()
                .anyMatch(i -> "android.intent.action.MASTER_CLEAR".equals(i.getAction()));
    }

    @Test
    public void resetClearsTheActiveCustomizationAndSendsMasterClear() throws Exception {
        Activity reset = openReset();
        reset.findViewById(R.id.resetButton).performClick();
        // Lets anything the click posted to the main looper run before the unit and broadcasts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // A cleared unit reads back as an empty array, not null.
        assertArrayEquals(new byte[0],
                mPhone.miscTa.readUnit(MiscTaServiceWrapper.UNIT_ACTIVE_CMZ));
        // MASTER_CLEAR must be the most recent broadcast.
        assertEquals("android.intent.action.MASTER_CLEAR",
                broadcasts().get(broadcasts().size() - 1).getAction());
    }

    @Test
    public void resetDoesNothingWithoutTheMiscTaService() throws Exception {
        // bindService fails for this action, so the reset screen never gets the service.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.sonyericsson.android.bootinfoif.IMiscTaService");
        Activity reset = openReset();
        reset.findViewById(R.id.resetButton).performClick();
        // The unit still holds the seeded value and no MASTER_CLEAR is among the broadcasts.
        assertArrayEquals("CMZ-1".getBytes(),
                mPhone.miscTa.readUnit(MiscTaServiceWrapper.UNIT_ACTIVE_CMZ));
        assertFalse(masterClearSent());
    }

    @Test
    public void resetWhoseWriteFailsSendsNoMasterClear() throws Exception {
        // The phone's trim area refuses the write.
        IMiscTaService.Stub refusing = new IMiscTaService.Stub() {
            @Override
            public byte[] readUnit(int unit) {
                return null;
            }

            @Override
            public void writeUnit(int unit, byte[] data) throws RemoteException {
                // Every write throws, as a failing remote call would.
                throw new RemoteException("write refused");
            }
        };
        String action = "com.sonyericsson.android.bootinfoif.IMiscTaService";
        String pkg = "com.sonyericsson.android.bootinfoif";
        // Registered after wire() for the same action and package, so that the reset screen binds
        // to this refusing stub.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(new Intent(action)
                        .setPackage(pkg), new ComponentName(pkg, action), refusing);
        openReset().findViewById(R.id.resetButton).performClick();
        // Only the broadcast is checked; the refused write leaves nothing to read back.
        assertFalse(masterClearSent());
    }
}
