/*
 * Drives the whole app on the host as one long JUnit method under BoardTestRunner. Host settings
 * go into SystemProperties and the Wi-Fi scan results, and then StartAutoTestService is started
 * with the barcode. The activity the service asks for is built by hand, and the main looper is
 * stepped until no visible row is waiting or running, or three minutes pass. findRows collects the
 * rows once, and allTried checks them on each step.
 */
package jaldeza.com.hisi600.test;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jaldeza.com.hisi600.test.service.StartAutoTestService;
import jaldeza.com.hisi600.test.widget.TestItemView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: the host's part. Android properties come from -D settings named ro.*,
 * sys.* and persist.*, and an access point for the Wi-Fi scan from wifi.ap. A barcode scan starts
 * the service, the screen it asks for opens, and the auto-test loop runs until every row has been
 * tried. Each visible row is then printed.
 */
@RunWith(BoardTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws InterruptedException {
        for (String key : System.getProperties().stringPropertyNames()) {
            // Only keys with one of these prefixes followed by at least one character are copied,
            // so JVM settings such as java.* stay out of Android's properties.
            if (key.matches("(ro|sys|persist)\\..+")) SystemProperties.set(key, System.getProperty(key));
        }
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("wifi.ap") != null) {
            Screen.addAccessPoint(System.getProperty("wifi.ap"));
        }
        // A missing barcode setting is sent as an empty string, the case in which no screen is
        // started.
        Intent scan = new Intent(app, StartAutoTestService.class).putExtra("barcode", System.getProperty("barcode", ""));
        Robolectric.buildService(StartAutoTestService.class, scan).create().startCommand(0, 1);
        // The service's startActivity is only recorded by the shadow application, so the intent is
        // fetched here and the activity is built from it.
        Intent screen = shadowOf(app).getNextStartedActivity();
        if (screen == null) {
            System.out.println("No screen was started: the barcode is empty.");
            return;
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, screen).setup().get();
        List<TestItemView> rows = new ArrayList<>();
        // Rows are gathered once, so a row that is hidden now is never waited on or printed.
        findRows(activity.getWindow().getDecorView(), rows);
        // Results are taken before the clock moves on, so the loop's next tick can't put a failed row
        // back for a retry before it is seen.
        for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end; ) {
            // idle runs only the tasks already due, so results posted by model threads reach the
            // rows before allTried reads them.
            shadowOf(Looper.getMainLooper()).idle();
            if (allTried(rows)) break;
            // The looper clock moves 100 ms and the real thread sleeps as long, so the loop's
            // timers and the model threads' real-time waits advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (TestItemView row : rows) {
            System.out.println(((TextView) row.findViewById(R.id.btn_feature)).getText() + " | " + row.getState()
                    + " | " + ((TextView) row.findViewById(R.id.tv_test_result)).getText());
        }
    }

    private static void findRows(View view, List<TestItemView> rows) {
        if (view instanceof TestItemView) {
            // Only visible rows are kept, and the children of a row are never searched.
            if (view.getVisibility() == View.VISIBLE) rows.add((TestItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findRows(((ViewGroup) view).getChildAt(i), rows);
        }
    }

    private static boolean allTried(List<TestItemView> rows) {
        for (TestItemView row : rows) {
            // A row still TESTED has not started and a TESTEING row is running, so either one
            // keeps the loop going. FAIL and BY both count as tried.
            if (row.getState() == TestItemView.State.TESTED || row.getState() == TestItemView.State.TESTEING) return false;
        }
        return true;
    }
}
