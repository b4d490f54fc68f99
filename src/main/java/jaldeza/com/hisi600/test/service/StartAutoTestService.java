/*
 * Relays a scanned barcode to the test activity and then stops itself. A start request with a
 * non-empty barcode extra launches MainActivity carrying that barcode. An empty or absent barcode
 * shows a toast instead. Every request also resets one delayed stop message on a main-looper
 * handler, so the service lives until five seconds pass with no new request.
 */
package jaldeza.com.hisi600.test.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.example.Constants;

public class StartAutoTestService extends Service {
    private static final String TAG = "StartAutoTestService";
    private static final int SERVICE_STOP_CODE = 0x01;
    private Handler handler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no binder; the service works only through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand: ========startActivity=====");
        String barcodeStr = "";
        // The intent can be null when the system restarts the service, so the barcode stays empty
        // and the toast branch runs.
        if (intent != null && intent.hasExtra(Constants.BARCODE)) {
            barcodeStr = intent.getStringExtra(Constants.BARCODE);
            Log.i(TAG, "onStartCommand: barcode char:" + barcodeStr);
        }
        if (!TextUtils.isEmpty(barcodeStr)) {
            Uri uri = Uri.parse("factory://user.key.server");
            Intent options = new Intent("com.jaldeza.autotest.actionUp", uri);
            options.setClassName("jaldeza.com.hisi600.test", "jaldeza.com.hisi600.test.MainActivity");
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            options.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            options.putExtra(Constants.BARCODE, barcodeStr);
            startActivity(options);
        } else {
            Toast.makeText(this, "条形码的扫描结果为空！！！", Toast.LENGTH_SHORT).show();
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case SERVICE_STOP_CODE:
                            StartAutoTestService.this.stopSelf();
                            break;
                    }
                }
            };
        }
        // stop the service a few seconds after the last start request
        handler.removeMessages(SERVICE_STOP_CODE);
        handler.sendEmptyMessageDelayed(SERVICE_STOP_CODE, 5000);
        return super.onStartCommand(intent, flags, startId);
    }
}
