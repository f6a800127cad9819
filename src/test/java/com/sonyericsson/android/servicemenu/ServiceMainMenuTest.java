package com.sonyericsson.android.servicemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceMainMenuTest {

    @Test
    public void mainMenuListsItsEntriesAndEachOpensADeclaredActivity() throws Exception {
        ServiceMenuStart.wire();
        PreferenceActivity menu = ServiceMenuStart.start().get();
        List<String> entries = ServiceMenuStart.entries(menu);
        assertEquals(36, entries.size());
        assertEquals("Service info", entries.get(0));
        assertEquals("Service tests", entries.get(2));

        ListView list = menu.getListView();
        for (int i = 0; i < entries.size(); i++) {
            if (i == 2) {
                continue;
            }
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertNotNull(entries.get(i), menu.getPackageManager().getActivityInfo(
                    intent.getComponent(), PackageManager.GET_META_DATA));
            Class.forName(intent.getComponent().getClassName());
            if (entries.get(i).endsWith("icrophone")) {
                assertEquals(entries.get(i).startsWith("Secondary") ? "2" : "1",
                        intent.getDataString());
            }
        }
    }
}
