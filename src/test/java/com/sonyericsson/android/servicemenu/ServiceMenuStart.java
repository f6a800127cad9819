package com.sonyericsson.android.servicemenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.android.bootinfoif.MiscTaService;
import com.sonyericsson.android.bootinfoif.MiscTaServiceWrapper;
import com.sonyericsson.android.cdfinfoaccessorif.CdfInfoAccessorService;
import com.sonyericsson.hdmi.controlservice.HDMIControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the service menu on Robolectric as the phone would: wires the phone's stand-in
 * services, starts ServiceMainMenu within the ServiceMenu application and prints its entries.
 * With -Dopen="Service info/Model info" it opens each entry in turn, as a tap would, and prints
 * the texts of the screen reached. Not a test: run it with -Dtest=ServiceMenuStart.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMenuStart {

    /** The platform's change id that blocks GpsStatus listeners. */
    private static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

    /**
     * Like the platform, the phone keeps GpsStatus listeners for apps targeting R or lower.
     * Registered for every run in robolectric.properties.
     */
    @Implements(LocationManager.class)
    public static class PhoneLocationManager extends ShadowLocationManager {
        public final List<GpsStatus.Listener> mGpsStatusListeners = new ArrayList<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return mGpsStatusListeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            mGpsStatusListeners.remove(listener);
        }
    }

    /** The phone's stand-in services, bound by the app through the intents it uses. */
    public static final class Phone {
        public final MiscTaService miscTa = new MiscTaService();
        public final CdfInfoAccessorService cdf = new CdfInfoAccessorService();
        public final HDMIControlService hdmi = new HDMIControlService();
    }

    /**
     * Registers the stand-in services and the raw sounds with the phone, and keeps the platform's
     * GpsStatus listeners for the app's target, as the phone does.
     */
    public static Phone wire() {
        Application app = RuntimeEnvironment.getApplication();
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long change) {
                return change != BLOCK_GPS_STATUS_USAGE || RuntimeEnvironment.getApplication()
                        .getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
            }
        });
        Phone phone = new Phone();
        register(app, "com.sonyericsson.android.bootinfoif",
                "com.sonyericsson.android.bootinfoif.IMiscTaService", phone.miscTa);
        register(app, "com.sonyericsson.android.cdfinfoaccessorif",
                "com.sonyericsson.android.cdfinfoaccessorif.ICdfInfoAccessorService", phone.cdf);
        register(app, "com.sonyericsson.hdmi.controlservice",
                "com.sonyericsson.hdmi.controlservice.IHDMIControlService", phone.hdmi);
        for (int raw : new int[] {R.raw.test_sound, R.raw.test_music_light, R.raw.test_video}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "android.resource://" + app.getPackageName() + "/" + raw),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return phone;
    }

    private static void register(Application app, String pkg, String action,
            android.os.IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(pkg), new ComponentName(pkg, action), service);
    }

    /** Starts the main menu, resumed. */
    public static ActivityController<ServiceMainMenu> start() {
        return Robolectric.buildActivity(ServiceMainMenu.class).setup();
    }

    /** A menu's list: a preference menu's own, or the R.id.list of a screen such as GPS. */
    private static ListView list(Activity menu) {
        return menu instanceof PreferenceActivity ? ((PreferenceActivity) menu).getListView()
                : (ListView) menu.findViewById(R.id.list);
    }

    /** The titles of a menu's entries, categories included. */
    public static List<String> entries(Activity menu) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = list(menu).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            titles.add(String.valueOf(item instanceof Preference
                    ? ((Preference) item).getTitle() : item));
        }
        return titles;
    }

    /**
     * Taps the entry with this title: the menu starts its activity and pauses, the new screen is
     * created and resumed, and the menu stops. Returns the new screen's controller.
     */
    public static ActivityController<? extends Activity> open(
            ActivityController<? extends Activity> current, String title) throws Exception {
        Activity menu = current.get();
        ListView list = list(menu);
        int position = entries(menu).indexOf(title);
        if (position < 0) {
            throw new IllegalArgumentException("no entry " + title + " in " + entries(menu));
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        current.pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        ActivityController<? extends Activity> next = Robolectric.buildActivity(screen, intent)
                .setup();
        current.stop();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** Starts the main menu and opens each entry of a path such as "Service info/Model info". */
    public static ActivityController<? extends Activity> open(String path) throws Exception {
        ActivityController<? extends Activity> screen = start();
        for (String title : path.split("/")) {
            screen = open(screen, title);
        }
        return screen;
    }

    /** The texts that a screen shows, one per line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Phone phone = wire();
        phone.miscTa.writeUnit(MiscTaServiceWrapper.UNIT_PHONE_NAME,
                "Example phone".getBytes(StandardCharsets.UTF_8));
        ActivityController<? extends Activity> screen = start();
        System.out.println("Service menu:");
        for (String entry : entries(screen.get())) {
            System.out.println("  " + entry);
        }
        String path = System.getProperty("open", "");
        for (String title : path.isEmpty() ? new String[0] : path.split("/")) {
            screen = open(screen, title);
            System.out.println("== " + title + " ==");
            System.out.print(texts(screen.get()));
        }
    }
}
