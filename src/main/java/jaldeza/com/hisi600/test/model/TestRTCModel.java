/*
 * Checks that the hardware real-time clock keeps running. A worker thread sets the clock 8 seconds
 * before the time captured at construction, waits one second and reads it back, then posts pass or
 * fail to a main-thread handler that reports to the view. testRTC interrupts any check still
 * running before starting a new one.
 */
package jaldeza.com.hisi600.test.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.ITestContentView;

import java.util.Calendar;

import test.lango.com.platformv.utils.CusExImplUtils;

public class TestRTCModel {

    private static final String TAG = "TestRTCModel";
    private static final int MSG_RTC_OK = 1;
    private static final int MSG_RTC_FAIL = 2;

    private static final int SECOND_TIME = 8;

    private Context mContext;
    private ITestContentView iTestContentView;

    private final Calendar curCalendar;
    /**
     * Captured once in the constructor; every run sets the clock relative to this instant, not to
     * the moment the run starts.
     */
    private long curTimeInMillis;

    public TestRTCModel(Context context, ITestContentView iTestContentView) {
        this.mContext = context;
        this.iTestContentView = iTestContentView;

        curCalendar = Calendar.getInstance();
        curTimeInMillis = curCalendar.getTimeInMillis();

    }

    public void testRTC() {
        if (rtcThead != null && rtcThead.isAlive()) {
            rtcThead.interrupt();
        }
        rtcThead = new RTCThead();
        rtcThead.start();

    }

    private RTCThead rtcThead;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_RTC_OK:
                    if (iTestContentView != null) {
                        iTestContentView.rtcTestResult(true);
                    }
                    break;
                case MSG_RTC_FAIL:
                    if (iTestContentView != null) {
                        iTestContentView.rtcTestResult(false);
                    }
                    break;
            }
        }
    };


    private class RTCThead extends Thread {
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            // With a captured time T, the clock is set to T - 8000 ms.
            calendar.setTimeInMillis(curTimeInMillis - SECOND_TIME * 1000);

            CusExImplUtils.setCusRtcTime(calendar);
            try {
                // An interrupted run ends here: a newer run has started.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            Calendar c = Calendar.getInstance();
            CusExImplUtils.getCusRtcTime(c);
            long nowTime = c.getTimeInMillis();
            // Clock time elapsed since the value that was set: about 1000 ms after the one-second
            // sleep. A pass needs 0 < timedi < 2000, so a clock that did not move, or that jumped,
            // fails.
            long timedi = nowTime - (curTimeInMillis-SECOND_TIME * 1000);
            Log.i(TAG, "run: timedi:" + timedi + " " + "curTimeInMillis:" + curTimeInMillis);
            if (timedi > 0 && timedi < 2000) {
                if (handler != null) {
                    // Removing first keeps at most one pending message of each kind.
                    handler.removeMessages(MSG_RTC_OK);
                    handler.sendEmptyMessage(MSG_RTC_OK);
                    // The clock is set back to the current system time only on the pass path.
                    CusExImplUtils.setCusRtcTime(Calendar.getInstance());
                }
            } else {
                if (handler != null) {
                    handler.removeMessages(MSG_RTC_FAIL);
                    handler.sendEmptyMessage(MSG_RTC_FAIL);
                }
            }
        }
    }
}
