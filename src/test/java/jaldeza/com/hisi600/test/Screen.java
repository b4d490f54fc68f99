/*
 * Shared by the other test classes to work the screen the way a tester would. open builds a paused
 * MainActivity for a barcode. tap clicks a row's button and steps the main looper until the row
 * leaves TESTEING or 30 seconds pass, and result reads the row's result text. addAccessPoint fills
 * the shadow WifiManager that TestWifiModel scans.
 */
package jaldeza.com.hisi600.test;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Collections;

import jaldeza.com.hisi600.test.widget.TestItemView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the test screen and taps its rows. The screen is paused once open, so the auto-test loop
 * starts no row of its own while the main looper's clock runs on with the real one.
 */
final class Screen {

    static MainActivity open(String barcode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("barcode", barcode);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().pause().get();
    }

    static TestItemView tap(MainActivity activity, int rowId) throws InterruptedException {
        TestItemView row = activity.findViewById(rowId);
        // A click that starts nothing leaves the row TESTED, and the loop below then returns at
        // once.
        row.findViewById(R.id.btn_feature).performClick();
        for (long end = System.currentTimeMillis() + 30_000; row.getState() == TestItemView.State.TESTEING
                && System.currentTimeMillis() < end; ) {
            // Each step moves the looper 20 ms and sleeps 20 ms of real time, so real waits in
            // model threads, such as the 3 s Wi-Fi scan, end while their posted results still get
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // After 30 seconds the row is returned still TESTEING, and the caller's assert fails on
        // it.
        return row;
    }

    /**
     * Puts an access point of that name into the host's Wi-Fi scan results.
     */
    static void addAccessPoint(String ssid) {
        // The list is replaced, not extended, so only the last name added is in the results.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(
                Collections.singletonList(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -40, 2412)));
    }

    static String result(TestItemView row) {
        return ((TextView) row.findViewById(R.id.tv_test_result)).getText().toString();
    }
}
