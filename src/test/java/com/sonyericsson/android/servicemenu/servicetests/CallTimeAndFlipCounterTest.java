/*
 * Checks the total call time and flip counter screens against the modem and misc TA test doubles
 * that wire() sets up. Each test first puts a value into a double: Modem.totalCallSeconds, or unit
 * 10200 of mPhone.miscTa. It then opens the screen from a freshly started service menu and
 * compares the text of a single view.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sonyericsson.android.semcrilextension.Modem;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallTimeAndFlipCounterTest {

    private ServiceMenuStart.Phone mPhone;

    @Before
    public void wire() throws Exception {
        // Runs before every test so each one gets its own phone doubles.
        mPhone = ServiceMenuStart.wire();
        // totalCallSeconds is set through the class and not through an instance, so reset() runs
        // before each test to clear what an earlier test left behind.
        Modem.reset();
    }

    private static String totalCallTime() throws Exception {
        // Starts the menu anew on each call and leaves the screen open, so two calls in one test
        // read two separate screens.
        return text(ServiceMenuStart.open(ServiceMenuStart.start(), "Total call time").get(),
                R.id.TextViewTotalCallTime);
    }

    /** Opens the flip counter, reads its text and closes it again. */
    private static String flipCounter() throws Exception {
        ActivityController<? extends Activity> screen =
                ServiceMenuStart.open(ServiceMenuStart.start(), "Flip counter");
        String text = text(screen.get(), R.id.simple_text);
        // The error test opens the counter twice, so the first screen is taken down through pause,
        // stop and destroy before the second one reads the unit.
        screen.pause().stop().destroy();
        return text;
    }

    @Test
    public void totalCallTimeShowsHoursMinutesAndSeconds() throws Exception {
        // 3723 s is 1 h 2 min 3 s, and each field is padded to two digits.
        Modem.totalCallSeconds = 3723;
        assertEquals("01:02:03", totalCallTime());
    }

    @Test
    public void totalCallTimeKeepsLongHoursAndIsUnknownWhenTheModemCantTell() throws Exception {
        // 123 × 3600 + 59 = 442859 s, and the hours go past 99 without wrapping or being cut
        // short.
        Modem.totalCallSeconds = 123 * 3600 + 59;
        assertEquals("123:00:59", totalCallTime());
        // A negative count of -1 is shown as the text "Unknown".
        Modem.totalCallSeconds = -1;
        assertEquals("Unknown", totalCallTime());
    }

    @Test
    public void flipCounterShowsTheLittleEndianCount() throws Exception {
        // The four bytes are read least significant first, so 0x10 + 0x27·256 = 0x2710 = 10000.
        mPhone.miscTa.writeUnit(10200, new byte[] {0x10, 0x27, 0, 0});
        assertEquals("Flip counter : 10000", flipCounter());
    }

    @Test
    public void flipCounterShowsTheErrorForAShortOrMissingUnit() throws Exception {
        // The first read has no unit written at all; the second uses a two-byte unit, shorter than
        // the four bytes the count needs.
        assertEquals("Flip counter can't be read.", flipCounter());
        mPhone.miscTa.writeUnit(10200, new byte[] {1, 2});
        assertEquals("Flip counter can't be read.", flipCounter());
    }
}
