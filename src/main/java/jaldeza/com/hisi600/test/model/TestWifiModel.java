/*
 * Runs the Wi-Fi check on a worker thread and hands pass or fail to the view on the main thread.
 * testWifi starts a WifiThread, which enables Wi-Fi, starts a scan, sleeps SCAN_TIME and then
 * reads the scan results. The thread posts MSG_WIFI_OK or MSG_WIFI_FAIL to handler, and
 * handleMessage turns that into one wifiTestResult call.
 */
package jaldeza.com.hisi600.test.model;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.ITestContentView;

import java.util.List;

/**
 * Turns Wi-Fi on and starts a scan. The test passes when the scan finds at least one access point.
 */
public class TestWifiModel {
    private static final String TAG = "TestWifiModel";
    private static final int MSG_WIFI_OK = 1;
    private static final int MSG_WIFI_FAIL = 2;
    /**
     * Milliseconds the worker sleeps between startScan and getScanResults; the list read is
     * whatever the WifiManager holds at that moment.
     */
    private static final int SCAN_TIME = 3000;

    private Context mContext;
    private ITestContentView iTestContentView;
    private WifiManager mWifiManager;
    private WifiThread wifiThread;

    /**
     * Bound to the main looper, so wifiTestResult always runs on the UI thread, whichever thread
     * sent the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (iTestContentView != null) {
                // Any what other than MSG_WIFI_OK, MSG_WIFI_FAIL included, is reported as a
                // failure.
                iTestContentView.wifiTestResult(msg.what == MSG_WIFI_OK);
            }
        }
    };

    public TestWifiModel(Context context, ITestContentView iTestContentView) {
        this.mContext = context;
        this.iTestContentView = iTestContentView;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void testWifi() {
        // An older run that has not yet finished its sleep returns without posting when
        // interrupted, so only the new run reports.
        if (wifiThread != null && wifiThread.isAlive()) {
            wifiThread.interrupt();
        }
        wifiThread = new WifiThread();
        wifiThread.start();
    }

    private class WifiThread extends Thread {
        @Override
        public void run() {
            // If enabling Wi-Fi is refused, no scan is started and the failure is posted at once.
            if (!mWifiManager.setWifiEnabled(true)) {
                handler.sendEmptyMessage(MSG_WIFI_FAIL);
                return;
            }
            mWifiManager.startScan();
            try {
                Thread.sleep(SCAN_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted run posts nothing, so the view gets no result from it.
                return;
            }
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            Log.i(TAG, "run: scanResults:" + scanResults);
            // A null or empty list fails; one access point or more passes.
            if (scanResults != null && !scanResults.isEmpty()) {
                handler.sendEmptyMessage(MSG_WIFI_OK);
            } else {
                handler.sendEmptyMessage(MSG_WIFI_FAIL);
            }
        }
    }
}
