/*
 * Each test opens the screen with a barcode and sets up what the board would have through system
 * properties, JVM settings, files and the CusEx singleton. It then taps one row through Screen and
 * checks the row's state and result text. Each method covers a pass and the failures next to it.
 * unplug clears the JVM settings and removes the mount folders after every test, so one test's
 * lease, port or stick does not reach the next.
 */
package jaldeza.com.hisi600.test;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.Spinner;

import com.hisilicon.android.tvapi.CusEx;
import com.hisilicon.android.tvapi.HitvManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jaldeza.com.hisi600.test.widget.TestItemView;

import static jaldeza.com.hisi600.test.widget.TestItemView.State.BY;
import static jaldeza.com.hisi600.test.widget.TestItemView.State.FAIL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each row's test, started by a tap on the screen, and the error paths it rests on.
 */
@RunWith(BoardTestRunner.class)
public class ModelsTest {
    /**
     * A relative path, so the stick is made under the working directory, and unplug removes it
     * with rm -rf mnt.
     */
    private final File stick = new File("mnt/sda1");
    /**
     * Made at the host's root for the USB count. Two of them, sdt1 and usb_sdt2, pass the name
     * filter used for the count, and sdcard does not.
     */
    private final File[] usbMounts = {new File("/mnt/sdt1"), new File("/mnt/usb_sdt2"), new File("/mnt/sdcard")};

    @After
    public void unplug() throws IOException, InterruptedException {
        // These JVM settings feed the ethernet and serial classes, so clearing them leaves the
        // next test with no lease and no port.
        for (String key : new String[]{"board.ethernet.ip", "board.ethernet.gateway", "board.serial.port"}) {
            System.clearProperty(key);
        }
        // rm -f ignores paths that don't exist, so cleanup also succeeds after tests that created
        // none of them.
        new ProcessBuilder("rm", "-rf", "mnt", usbMounts[0].getPath(), usbMounts[1].getPath(), usbMounts[2].getPath())
                .start().waitFor();
    }

    @Test
    public void versionPassesOnlyWhenTheBuildDatesMatch() throws InterruptedException {
        // With both build dates equal the row passes and shows the date.
        SystemProperties.set("sys.build.date.ver", "20260801");
        SystemProperties.set("ro.build.date.ver", "20260801");
        MainActivity activity = Screen.open("SN1");
        TestItemView row = Screen.tap(activity, R.id.tiv_version);
        assertEquals(BY, row.getState());
        assertEquals("20260801", Screen.result(row));

        // Only the ro date changes on the same open screen, so a new tap reads the properties
        // again.
        SystemProperties.set("ro.build.date.ver", "20260802");
        assertEquals(FAIL, Screen.tap(activity, R.id.tiv_version).getState());
        // With both dates cleared the row fails, on a newly opened screen as well.
        SystemProperties.set("sys.build.date.ver", "");
        SystemProperties.set("ro.build.date.ver", "");
        assertEquals(FAIL, Screen.tap(Screen.open("SN1"), R.id.tiv_version).getState());
    }

    @Test
    public void ethernetPassesWithALeaseAndFailsWithoutOrOnZeroAddress() throws InterruptedException {
        // The ethernet class hands out a lease built from these two settings, and the row shows
        // its address and gateway.
        System.setProperty("board.ethernet.ip", "127.0.0.1");
        System.setProperty("board.ethernet.gateway", "127.0.0.1");
        MainActivity activity = Screen.open("SN1");
        TestItemView row = Screen.tap(activity, R.id.tiv_ethernet);
        assertEquals(BY, row.getState());
        assertEquals("IP:127.0.0.1\n GW:127.0.0.1", Screen.result(row));

        System.setProperty("board.ethernet.ip", "0.0.0.0");
        assertEquals(FAIL, Screen.tap(activity, R.id.tiv_ethernet2).getState());
        // With no address setting, no lease is returned at all.
        System.clearProperty("board.ethernet.ip");
        assertEquals(FAIL, Screen.tap(activity, R.id.tiv_ethernet).getState());
    }

    @Test
    public void wifiPassesWhenTheScanFindsAnAccessPoint() throws InterruptedException {
        // No access point has been added yet, so the scan finds none and the row fails.
        MainActivity activity = Screen.open("SN1");
        assertEquals(FAIL, Screen.tap(activity, R.id.tiv_wifi).getState());
        Screen.addAccessPoint("ap");
        assertEquals(BY, Screen.tap(activity, R.id.tiv_wifi).getState());
    }

    @Test
    public void rtcPassesWhenTheBoardClockRunsOn() throws InterruptedException {
        // The RTC is held as an offset from the host's real clock, so a time the row sets keeps
        // running in real time, not looper time.
        assertEquals(BY, Screen.tap(Screen.open("SN1"), R.id.tiv_rtc).getState());
    }

    @Test
    public void usbCountMustEqualTheCountChosenOnTheSpinner() throws InterruptedException {
        // Existing /mnt entries whose names contain sd, sdcard excepted, are counted with the two
        // new matching folders. With none there before, mounts is 2.
        File[] before = new File("/mnt").listFiles((dir, name) -> name.contains("sd") && !name.equals("sdcard"));
        int mounts = before.length + 2;
        for (File mount : usbMounts) mount.mkdirs();
        Spinner spinner = Screen.open("SN1").findViewById(R.id.sp_select_usbnums);
        // Selection is by position, and the check below expects the stored count to equal it.
        spinner.setSelection(mounts);
        // The selection reaches its listener through the main looper, so pending tasks must run
        // before the stored count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mounts, SystemProperties.getInt("persist.usb.passtest.nums", 0));

        // A newly opened screen uses only the stored count as the number expected.
        TestItemView row = Screen.tap(Screen.open("SN1"), R.id.tiv_usbs);
        assertEquals(BY, row.getState());
        assertEquals("" + mounts, Screen.result(row));
        // Expecting one mount more than exists makes the row fail.
        SystemProperties.set("persist.usb.passtest.nums", "" + (mounts + 1));
        assertEquals(FAIL, Screen.tap(Screen.open("SN1"), R.id.tiv_usbs).getState());
    }

    @Test
    public void rs232PassesOnALoopbackAndFailsWithoutAPort() throws Exception {
        MainActivity activity = Screen.open("SN1");
        TestItemView row = Screen.tap(activity, R.id.tiv_rs232);
        // With no board.serial.port setting the port cannot open, and the row shows null for both
        // sides.
        assertEquals(FAIL, row.getState());
        assertEquals("R:null\nW:null", Screen.result(row));

        // A named pipe opened for reading and writing returns what is written to it, like a
        // looped-back port. mkfifo must exist on the host.
        File fifo = new File(Files.createTempDirectory("rs232").toFile(), "ttyS1");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        System.setProperty("board.serial.port", fifo.getPath());
        assertEquals(BY, Screen.tap(activity, R.id.tiv_rs232).getState());
        // The same eight bytes must appear for what was read and what was written.
        assertEquals("R:88 77 66 55 44 33 22 11\nW:88 77 66 55 44 33 22 11", Screen.result(row));
        fifo.delete();
        fifo.getParentFile().delete();
    }

    @Test
    public void hdcpKeysAreWrittenFromTheUsbStickForTheScannedSerial() throws Exception {
        // Before the stick exists there is no table or key file, so the row fails.
        assertEquals(FAIL, Screen.tap(Screen.open("SN1"), R.id.tiv_hdcp14).getState());

        new File(stick, "HDCP14").mkdirs();
        new File(stick, "HDCP22").mkdirs();
        // The table maps a serial to the names of its two key files, which are looked up under
        // HDCP14 and HDCP22 with .bin added.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(stick, "mac.db"), null);
        db.execSQL("CREATE TABLE snMacTables (sn TEXT, hdcp14 TEXT, hdcp22 TEXT)");
        db.execSQL("INSERT INTO snMacTables VALUES (?, ?, ?)", new Object[]{"SN1", "K14", "K22"});
        db.close();
        // The 1.4 key is 320 bytes with its first byte set, so the assert below shows these bytes
        // reached cus_set_hdcp_key.
        byte[] key14 = new byte[320];
        key14[0] = 14;
        Files.write(new File(stick, "HDCP14/K14.bin").toPath(), key14);
        Files.write(new File(stick, "HDCP22/K22.bin").toPath(), new byte[864]);

        MainActivity activity = Screen.open("SN1");
        assertEquals(BY, Screen.tap(activity, R.id.tiv_hdcp14).getState());
        // HitvManager always hands out this one CusEx, so what the row wrote can be read here.
        CusEx cusEx = HitvManager.getInstance().getCusEx();
        assertArrayEquals(key14, cusEx.hdcpKey);
        assertEquals("K14.bin", cusEx.hdcpKeyNames[0]);
        assertEquals(BY, Screen.tap(activity, R.id.tiv_hdcp22).getState());
        assertEquals("K22.bin", cusEx.hdcpKeyNames[1]);

        // SN2 has no entry in the table, so no key is found for it.
        assertEquals(FAIL, Screen.tap(Screen.open("SN2"), R.id.tiv_hdcp14).getState());
        // A 1.4 key file of 321 bytes fails where 320 bytes passed.
        Files.write(new File(stick, "HDCP14/K14.bin").toPath(), new byte[321]);
        assertEquals(FAIL, Screen.tap(Screen.open("SN1"), R.id.tiv_hdcp14).getState());
    }
}
