/*
 * Runs a wired-network check: it power-cycles the Ethernet interface, waits for a DHCP lease,
 * checks the address and gateway, and pings the gateway. The blocking steps run on an
 * EthernetThread, which posts an OK or FAIL message to a main-looper handler. The handler reports
 * to ITestContentView and turns Ethernet off again. testEthernet starts a fresh attempt and resets
 * try_count, which the handler uses to re-run the thread if the lease is gone by the time OK is
 * handled.
 */
package test.lango.com.platformv.model;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.EthernetManager;
import android.net.NetworkUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.ITestContentView;

import java.io.IOException;

import test.lango.com.platformv.utils.EthernetManagerUtils;

public class TestEthernetModel {
    private static final String TAG = "TestEthernetModel";
    /**
     * Extra attempts allowed after the first: try_count starts at 0 and is incremented before each
     * retry, so at most 1 + 3 = 4 thread runs happen per test.
     */
    private static final int MAX_TRY_COUNT = 3;
    private static final int MSG_ETHERNET_OK = 0x01;
    private static final int MSG_ETHERNET_FAIL = 0x02;
    private Context mContext;
    private ITestContentView iTestContentView;
    private EthernetManager mEthManager;
    private EthernetThread ethernetThread;
    /**
     * Written on the main thread by testEthernet and the handler; the worker thread only reads it
     * for logging.
     */
    private int try_count;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ETHERNET_OK:
                    if (mEthManager != null) {
                        // The lease is read again here because it may have changed since the
                        // worker checked it; only the address shape is rechecked, not the gateway
                        // or the ping.
                        DhcpInfo dhcpInfo = mEthManager.getDhcpInfo();
                        if (dhcpInfo != null) {
                            String mIP = NetworkUtils.intToInetAddress(dhcpInfo.ipAddress).getHostAddress();
                            String mGW = NetworkUtils.intToInetAddress(dhcpInfo.gateway).getHostAddress();
                            Log.i(TAG, "handleMessage: mIP:" + mIP + " mGW:" + mGW);
                            if (iTestContentView != null) {
                                if (!TextUtils.isEmpty(mIP) && mIP.matches("\\d+.\\d+.\\d+.\\d+")) {
                                    iTestContentView.ethernetTestResult(true, "IP:" + mIP + "\n GW:" + mGW);
                                } else {
                                    iTestContentView.ethernetTestResult(false, "");
                                }
                            }

                            // Ethernet is switched off once a result is reported; only the retry
                            // branch leaves it on for the next run.
                            if (mEthManager != null) {
                                mEthManager.enableEthernet(false);
                                mEthManager.setEthernetEnabled(false);
                            }
                        } else {
                            // A missing lease at this point triggers another worker run rather
                            // than a failure, until try_count reaches MAX_TRY_COUNT.
                            if (try_count < MAX_TRY_COUNT) {
                                try_count++;
                                ethernetThread = new EthernetThread();
                                ethernetThread.start();
                            } else {
                                if (iTestContentView != null)
                                    iTestContentView.ethernetTestResult(false, "");

                                if (mEthManager != null) {
                                    mEthManager.enableEthernet(false);
                                    mEthManager.setEthernetEnabled(false);
                                }
                            }
                        }
                    }
                    break;
                case MSG_ETHERNET_FAIL:
                    if (iTestContentView != null)
                        iTestContentView.ethernetTestResult(false, "");

                    if (mEthManager != null) {
                        mEthManager.enableEthernet(false);
                        mEthManager.setEthernetEnabled(false);
                    }
                    break;
            }
        }
    };

    public TestEthernetModel(Context mContext, ITestContentView iTestContentView) {
        this.mContext = mContext;
        this.iTestContentView = iTestContentView;
        mEthManager = EthernetManagerUtils.getSystemService(mContext);
    }

    public void testEthernet() {
        try_count = 0;

        // Clearing queued results and interrupting a running worker keeps an older attempt from
        // reporting over this one; a worker interrupted during one of its sleeps returns without
        // posting anything.
        handler.removeMessages(MSG_ETHERNET_OK);
        handler.removeMessages(MSG_ETHERNET_FAIL);
        if (ethernetThread != null && ethernetThread.isAlive()) {
            ethernetThread.interrupt();
        }
        ethernetThread = new EthernetThread();
        ethernetThread.start();
    }

    private boolean ping(String ip) {
        Process process = null;
        int status;
        String result = null;
        try {
            // -c 3 sends three echo requests and -W 5 waits up to five seconds for a reply;
            // waitFor blocks the worker until ping exits, and only exit status 0 counts as
            // reachable.
            process = Runtime.getRuntime().exec("ping -c 3 -W 5 " + ip);
            status = process.waitFor();

            if (status == 0) {
                result = "successful~";
                return true;
            } else {
                result = "failed~ cannot reach the IP address";
            }
        } catch (IOException e) {
            result = "failed~ IOException";
        } catch (InterruptedException e) {
            result = "failed~ InterruptedException";
        } finally {
            // The finally block runs even after the return true above, so every outcome is logged
            // and the process is destroyed.
            Log.i(TAG, "ip:" + ip + " result = " + result);
            if (process != null) process.destroy();
        }
        return false;
    }

    private class EthernetThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "run: try_count:" + try_count);
            // The interface is toggled on, off and back on with DHCP mode set, then given 3 s
            // before the lease is read.
            mEthManager.enableEthernet(true);
            mEthManager.setEthernetEnabled(true);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            mEthManager.setEthernetEnabled(false);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            mEthManager.setEthernetMode("dhcp", null);
            mEthManager.setEthernetEnabled(true);

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            if (mEthManager != null) {
                DhcpInfo dhcpInfo = mEthManager.getDhcpInfo();
                if (dhcpInfo != null) {
                    String mIP = NetworkUtils.intToInetAddress(dhcpInfo.ipAddress).getHostAddress();
                    String mGW = NetworkUtils.intToInetAddress(dhcpInfo.gateway).getHostAddress();
                    Log.i(TAG, "run: mIP:" + mIP + " mGW:" + mGW);
                    if ((!TextUtils.isEmpty(mIP) && mIP.matches("\\d+.\\d+.\\d+.\\d+") && !"0.0.0.0".equals(mIP))
                            && (!TextUtils.isEmpty(mGW) && mGW.matches("\\d+.\\d+.\\d+.\\d+") && !"0.0.0.0".equals(mGW))) {
                        if (ping(mGW)) {
                            if (handler != null) {
                                // Removing before sending keeps at most one copy of each result
                                // message queued.
                                handler.removeMessages(MSG_ETHERNET_OK);
                                handler.sendEmptyMessage(MSG_ETHERNET_OK);
                            }
                        } else {
                            if (handler != null) {
                                handler.removeMessages(MSG_ETHERNET_FAIL);
                                handler.sendEmptyMessage(MSG_ETHERNET_FAIL);
                            }
                        }
                    } else {
                        if (handler != null) {
                            handler.removeMessages(MSG_ETHERNET_FAIL);
                            handler.sendEmptyMessage(MSG_ETHERNET_FAIL);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.removeMessages(MSG_ETHERNET_FAIL);
                        handler.sendEmptyMessage(MSG_ETHERNET_FAIL);
                    }
                }
            }
        }
    }
}
