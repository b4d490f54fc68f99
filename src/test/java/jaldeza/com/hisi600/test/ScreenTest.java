/*
 * Checks the screen as a whole: which rows show, and the auto-test loop that runs the nine rows
 * one at a time and retries a failed row. It also covers taps and the rule that ethernet and Wi-Fi
 * exclude each other, the barcode service and its self-stop, the exit button, and the pre-FAT
 * reset on open. Most tests use the paused screen from Screen.open, while the auto-test tests
 * build an unpaused activity and step the looper themselves. clearLease removes the lease settings
 * after every test.
 */
package jaldeza.com.hisi600.test;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.hisilicon.android.tvapi.HitvManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaldeza.com.hisi600.test.service.StartAutoTestService;
import jaldeza.com.hisi600.test.widget.TestItemView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(BoardTestRunner.class)
public class ScreenTest {
    /**
     * The order in which the loop must start the rows; it is checked against the first step at
     * which each row leaves TESTED.
     */
    private static final List<Integer> AUTO_ROWS = Arrays.asList(R.id.tiv_version, R.id.tiv_ethernet, R.id.tiv_rtc,
            R.id.tiv_usbs, R.id.tiv_rs232, R.id.tiv_hdcp14, R.id.tiv_hdcp22, R.id.tiv_ethernet2, R.id.tiv_wifi);

    @After
    public void clearLease() {
        // The ethernet class reads these settings on every lookup, so a leftover value would give
        // later tests a lease.
        System.clearProperty("board.ethernet.ip");
        System.clearProperty("board.ethernet.gateway");
    }

    @Test
    public void screenShowsTheNineAutoRowsTheUsbSpinnerAndExit() {
        MainActivity activity = Screen.open("SN1");
        for (int id : AUTO_ROWS) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.tiv_mac).getVisibility());
        // The USB count spinner starts with the item 5 selected.
        assertEquals(5, ((Spinner) activity.findViewById(R.id.sp_select_usbnums)).getSelectedItem());
    }

    @Test
    public void autoTestRunsRowsInOrderOneAtATimeAndRetriesAFailedRow() throws InterruptedException {
        System.setProperty("board.ethernet.ip", "127.0.0.1");
        System.setProperty("board.ethernet.gateway", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        Screen.addAccessPoint("ap");
        // Only the sys date is set, so the version row fails; ro is set to match only once the
        // loop sees that failure.
        SystemProperties.set("sys.build.date.ver", "20260801");
        Intent intent = new Intent(app, MainActivity.class).putExtra("barcode", "SN1");
        // Unlike Screen.open, this activity is not paused, so its auto-test loop runs as the
        // looper is stepped.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        List<TestItemView> rows = new ArrayList<>();
        for (int id : AUTO_ROWS) rows.add(activity.findViewById(id));
        TestItemView version = rows.get(0);

        List<TestItemView> started = new ArrayList<>();
        // Ends when the version row passes, which only its retry can do, or after two minutes of
        // real time.
        for (long end = System.currentTimeMillis() + 120_000; version.getState() != TestItemView.State.BY
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            int running = 0;
            for (TestItemView row : rows) {
                if (row.getState() == TestItemView.State.TESTEING) running++;
                // A row counts as started the first time it is seen out of TESTED, so the list
                // order is the start order.
                if (row.getState() != TestItemView.State.TESTED && !started.contains(row)) started.add(row);
            }
            // At most one row may be TESTEING at any step.
            assertTrue(running <= 1);
            // The version row fails in the first round; its retry finds the dates equal.
            if (version.getState() == TestItemView.State.FAIL) SystemProperties.set("ro.build.date.ver", "20260801");
            // 250 ms of looper time for every 50 ms of real time lets the loop's timers run ahead,
            // while real waits such as the Wi-Fi scan still end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        // Every row must have started, in AUTO_ROWS order, by the time the version retry passes.
        assertEquals(rows, started);
        assertEquals(TestItemView.State.BY, version.getState());
        // Ethernet, at index 1, and Wi-Fi, at index 8, pass with the lease and access point set
        // above.
        assertEquals(TestItemView.State.BY, rows.get(1).getState());
        assertEquals(TestItemView.State.BY, rows.get(8).getState());
    }

    @Test
    public void autoTestGoesOnWithTheRowsOfARebuiltView() throws InterruptedException {
        // No barcode is given and the screen is not paused, so the auto-test loop runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment content = fragments.findFragmentById(R.id.fl_content);
        // Detaching and attaching the fragment rebuilds its views, and the loop must then work on
        // the rows of the new view.
        fragments.beginTransaction().detach(content).commitNow();
        fragments.beginTransaction().attach(content).commitNow();
        // After five seconds of looper time, ethernet, the second row, must be running in the
        // rebuilt view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestItemView ethernet = activity.findViewById(R.id.tiv_ethernet);
        assertEquals(TestItemView.State.TESTEING, ethernet.getState());
        // The tap is dropped while the row runs; it waits for the result.
        assertEquals(TestItemView.State.FAIL, Screen.tap(activity, R.id.tiv_ethernet).getState());
    }

    @Test
    public void tapStartsThatRowAndEthernetAndWifiExcludeEachOther() throws InterruptedException {
        // The paused screen starts no rows of its own, so only the taps below start tests.
        MainActivity activity = Screen.open("SN1");
        TestItemView wifi = activity.findViewById(R.id.tiv_wifi);
        wifi.findViewById(R.id.btn_feature).performClick();
        // The click starts Wi-Fi at once and disables its button until a result arrives.
        assertEquals(TestItemView.State.TESTEING, wifi.getState());
        assertFalse(wifi.findViewById(R.id.btn_feature).isEnabled());

        // While Wi-Fi runs, taps on both ethernet rows start nothing, and both rows stay TESTED.
        activity.findViewById(R.id.tiv_ethernet).findViewById(R.id.btn_feature).performClick();
        activity.findViewById(R.id.tiv_ethernet2).findViewById(R.id.btn_feature).performClick();
        assertEquals(TestItemView.State.TESTED, ((TestItemView) activity.findViewById(R.id.tiv_ethernet)).getState());
        assertEquals(TestItemView.State.TESTED, ((TestItemView) activity.findViewById(R.id.tiv_ethernet2)).getState());

        // With no access point, Wi-Fi fails after its scan wait and the button is enabled again.
        assertEquals(TestItemView.State.FAIL, Screen.tap(activity, R.id.tiv_wifi).getState());
        assertTrue(wifi.findViewById(R.id.btn_feature).isEnabled());

        // performClick reaches the row even while its button is disabled: a second ethernet test
        // would end up on the ethernet2 row.
        activity.findViewById(R.id.tiv_ethernet).findViewById(R.id.btn_feature).performClick();
        // Without a lease the ethernet row fails.
        assertEquals(TestItemView.State.FAIL, Screen.tap(activity, R.id.tiv_ethernet).getState());
        // 2.5 s of real time and a looper run give any second ethernet run time to post; ethernet2
        // staying TESTED shows no result landed there.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TestItemView.State.TESTED, ((TestItemView) activity.findViewById(R.id.tiv_ethernet2)).getState());
    }

    @Test
    public void barcodeScanOpensTheScreenWithThatSerial() {
        Application app = RuntimeEnvironment.getApplication();
        Intent scan = new Intent(app, StartAutoTestService.class).putExtra("barcode", "SN42");
        // Calls onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(StartAutoTestService.class, scan).create().startCommand(0, 1);
        // The shadow application only records the started activity, so it is built from the intent
        // by hand.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, screen).setup();
        // barcode is a static field on MainActivity, so it holds the serial of the last screen
        // that was set up.
        assertEquals("SN42", MainActivity.barcode);
    }

    @Test
    public void emptyBarcodeShowsAToastAndTheServiceStopsFiveSecondsAfterTheLastStart() {
        Application app = RuntimeEnvironment.getApplication();
        Intent scan = new Intent(app, StartAutoTestService.class).putExtra("barcode", "");
        ServiceController<StartAutoTestService> service = Robolectric.buildService(StartAutoTestService.class, scan).create().startCommand(0, 1);
        // An empty barcode starts no activity and shows one toast instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());

        // Starts come at 0 s and 3 s. At 7 s, 4 s after the second start, the service is still
        // running; at 8 s, five seconds after that start, it has stopped itself. The first start's
        // 5 s mark passing without a stop shows that a new start resets the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void exitButtonFinishesTheScreen() {
        // The exit button is found as the second child of fl_content's parent, so reordering that
        // layout breaks this lookup.
        MainActivity activity = Screen.open("SN1");
        ((ViewGroup) activity.findViewById(R.id.fl_content).getParent()).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewScreenAsksForThePreFatReset() {
        // A key name is written first so the reset has something to clear, and the shared CusEx
        // shows whether opening the screen ran it.
        HitvManager.getInstance().getCusEx().cus_set_hdcp_key_name("left.bin", 0);
        Screen.open("SN1");
        assertNull(HitvManager.getInstance().getCusEx().hdcpKeyNames[0]);
    }
}
