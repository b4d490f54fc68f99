/*
 * Shows one row per hardware check, starts a check through the presenter when its row is tapped,
 * and sets the row's state and text when the matching result method is called. A main-thread
 * handler runs an auto-test. Every second it waits while any listed row is TESTEING, otherwise
 * taps the first row in TESTED state, so rows run one after another in list order. When none is
 * left it sets FAIL rows back to TESTED for a limited number of extra rounds. onResume starts this
 * loop, onPause and onDestroyView stop it, and the spinner writes the chosen USB count to a system
 * property.
 */
package jaldeza.com.hisi600.test.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.example.Constants;
import com.example.ITestContentView;

import java.util.ArrayList;

import jaldeza.com.hisi600.test.R;
import jaldeza.com.hisi600.test.presenter.TestContentPresenter;
import jaldeza.com.hisi600.test.widget.TestItemView;

import test.lango.com.platformv.utils.SystemPropertieUtils;

public class TestContentFragment extends Fragment implements ITestContentView, TestItemView.OnTestClickListener {
    private static final String TAG = "TestContentFragment";
    private static final int MSG_AUTO_TEST = 1;
    /**
     * The auto loop runs a retry round only while curTestNum is below this limit.
     */
    private static final int RE_TEST_MUN = 3;
    private Context mContext;
    private TestContentPresenter testContentPresenter;
    private TestItemView tiv_version, tiv_rtc, tiv_usbs, tiv_rs232, tiv_mac, tiv_wifi, tiv_ethernet,tiv_hdcp14,tiv_hdcp22;
    private TestItemView tiv_ethernet2;
    private Spinner sp_select_usbnums;
    private ArrayList<TestItemView> autoTestList = new ArrayList<>();
    /**
     * onResume sets this to 1, so with a limit of 3 the auto loop starts a row that keeps failing
     * at most three times: the first pass, then retry rounds at counts 1 and 2.
     */
    private int curTestNum = 0;

    /**
     * Bound to the main looper, so ticks run on the UI thread, where the row views are read and
     * changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_TEST:
                    boolean hasTestItem = false;
                    if (autoTestList != null && !autoTestList.isEmpty()) {
                        // wait while any item is still being tested
                        for (TestItemView testItemView : autoTestList) {
                            // A single running row holds back the whole list; the loop polls again
                            // in a second without starting anything or counting a round.
                            if (testItemView.getState() == TestItemView.State.TESTEING && handler != null) {
                                handler.removeMessages(MSG_AUTO_TEST);
                                handler.sendEmptyMessageDelayed(MSG_AUTO_TEST, 1000);
                                return;
                            }
                        }
                        // Only the first TESTED row in list order is started per tick; onClick
                        // sets it to TESTEING, which holds the loop until its result changes the
                        // state.
                        for (TestItemView testItemView : autoTestList) {
                            Log.i(TAG, "handleMessage: testItemView.State:" + testItemView.getState());
                            if (testItemView.getState() == TestItemView.State.TESTED) {
                                hasTestItem = true;
                                onClick(testItemView);
                                break;
                            }
                        }
                        // Nothing is left to start, so FAIL rows are queued again as TESTED and
                        // the round is counted; rows in other states, such as BY, stay as they
                        // are.
                        if (!hasTestItem && curTestNum < RE_TEST_MUN) {
                            reSetTestFailToTested();
                            curTestNum++;
                        }
                    }
                    Log.i(TAG, "handleMessage: hasTestItem:" + hasTestItem + " autoTestList:" + autoTestList);
                    // The loop reschedules itself on every tick, even after the retry limit is
                    // reached, until onPause or onDestroyView removes the message.
                    if (handler != null) {
                        handler.removeMessages(MSG_AUTO_TEST);
                        handler.sendEmptyMessageDelayed(MSG_AUTO_TEST, 1000);
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ======");
        mContext = getContext();
        // The fragment is passed as the presenter's ITestContentView.
        testContentPresenter = new TestContentPresenter(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ======");
        View view = inflater.inflate(R.layout.test_content_fragment, null);
        // findView must run first, because the later steps use the row fields it fills.
        findView(view);
        initListenter();
        addToAutoList();
        showView();
        return view;
    }

    private void findView(View view) {
        tiv_version = view.findViewById(R.id.tiv_version);
        tiv_rtc = view.findViewById(R.id.tiv_rtc);
        tiv_usbs = view.findViewById(R.id.tiv_usbs);
        tiv_rs232 = view.findViewById(R.id.tiv_rs232);
        tiv_mac = view.findViewById(R.id.tiv_mac);
        tiv_wifi = view.findViewById(R.id.tiv_wifi);
        tiv_ethernet = view.findViewById(R.id.tiv_ethernet);
        tiv_ethernet2 = view.findViewById(R.id.tiv_ethernet2);
        sp_select_usbnums = view.findViewById(R.id.sp_select_usbnums);
        tiv_hdcp14= view.findViewById(R.id.tiv_hdcp14);
        tiv_hdcp22= view.findViewById(R.id.tiv_hdcp22);
        // The spinner's choices come from the usb_array integer resource and are boxed so the
        // ArrayAdapter can hold them.
        int[] arr = getResources().getIntArray(R.array.usb_array);
        Integer[] integers = new Integer[arr.length];
        for (int i = 0; i < arr.length; i++) {
            integers[i] = arr[i];
        }
        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_spinner_item,integers);
        sp_select_usbnums.setAdapter(arrayAdapter);
        // Selects the position given by the stored property, with USB_DEF_NUMS as the fallback
        // passed to the reader.
        sp_select_usbnums.setSelection(SystemPropertieUtils.getInt(Constants.USB_PASS_NUMS, Constants.USB_DEF_NUMS));
    }


    /**
     * This order is the auto-test order. tiv_mac is left out, so MAC runs only when tapped and
     * showView does not make it visible. A rebuilt view replaces the rows of the old one.
     */
    private void addToAutoList() {
        autoTestList.clear();
        autoTestList.add(tiv_version);
        autoTestList.add(tiv_ethernet);
        autoTestList.add(tiv_rtc);
        autoTestList.add(tiv_usbs);
        autoTestList.add(tiv_rs232);
        autoTestList.add(tiv_hdcp14);
        autoTestList.add(tiv_hdcp22);
        autoTestList.add(tiv_ethernet2);
        autoTestList.add(tiv_wifi);
    }

    private void showView() {
        if (autoTestList != null) {
            for (TestItemView testItemView : autoTestList) {
                testItemView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initListenter() {
        tiv_version.setOnTestClickListener(this);
        tiv_rtc.setOnTestClickListener(this);
        tiv_usbs.setOnTestClickListener(this);
        tiv_rs232.setOnTestClickListener(this);
        tiv_mac.setOnTestClickListener(this);
        tiv_wifi.setOnTestClickListener(this);
        tiv_ethernet.setOnTestClickListener(this);
        tiv_ethernet2.setOnTestClickListener(this);
        tiv_hdcp14.setOnTestClickListener(this);
        tiv_hdcp22.setOnTestClickListener(this);
        sp_select_usbnums.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the selected item's integer value, as a string, in the USB pass-count
                // property.
                int doneUsbNums = (Integer) adapterView.getAdapter().getItem(i);
                Log.i(TAG, "onItemSelected: doneUsbNums:" + doneUsbNums);
                SystemPropertieUtils.set(Constants.USB_PASS_NUMS, "" + doneUsbNums);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows that failed before the pause are queued again, the round count restarts at 1, and
        // the first tick comes after 2 seconds.
        reSetTestFailToTested();
        if (handler != null) {
            curTestNum = 1;
            // Removing first ensures that only one tick is ever pending, so resuming twice cannot
            // start two loops.
            handler.removeMessages(MSG_AUTO_TEST);
            handler.sendEmptyMessageDelayed(MSG_AUTO_TEST, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Stops the auto loop, and a running check is not interrupted; onResume starts the
            // loop again.
            handler.removeMessages(MSG_AUTO_TEST);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView: ======");
        if (handler != null) {
            handler.removeMessages(MSG_AUTO_TEST);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        Log.i(TAG, "onDestroy: ======");
        // The presenter is released and set to null; onClick checks for null, so a late tap starts
        // nothing.
        if (testContentPresenter != null) {
            testContentPresenter.onDestroy();
        }
        testContentPresenter = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only rows in autoTestList are touched, so tiv_mac keeps its FAIL state and the auto loop
     * never retries it.
     */
    private void reSetTestFailToTested() {
        if (autoTestList != null) {
            for (TestItemView testItemView : autoTestList) {
                if (testItemView.getState() == TestItemView.State.FAIL) {
                    testItemView.setState(TestItemView.State.TESTED);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (testContentPresenter != null) {
            // Rows are told apart by view id, so each row id maps to exactly one presenter check.
            switch (view.getId()) {
                case R.id.tiv_version:
                    if (tiv_version.getState() != TestItemView.State.TESTEING){
                        tiv_version.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testVersion();
                    }
                    break;
                case R.id.tiv_ethernet:
                    // The two ethernet items and wifi exclude each other: a tap is dropped while
                    // any of the three is TESTEING. ethernetTestResult relies on this to tell the
                    // ethernet items apart.
                    if (tiv_ethernet.getState() != TestItemView.State.TESTEING && tiv_wifi.getState() != TestItemView.State.TESTEING && tiv_ethernet2.getState() != TestItemView.State.TESTEING) {
                        tiv_ethernet.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testEthernet();
                    }

                    break;
                case R.id.tiv_rtc:
                    if (tiv_rtc.getState() != TestItemView.State.TESTEING) {
                        tiv_rtc.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testRTC();
                    }

                    break;
                case R.id.tiv_usbs:
                    if (tiv_usbs.getState() != TestItemView.State.TESTEING) {
                        tiv_usbs.setState(TestItemView.State.TESTEING);
                            testContentPresenter.testUSBNums();
                    }
                    break;
                case R.id.tiv_rs232:
                    if (tiv_rs232.getState() != TestItemView.State.TESTEING) {
                        tiv_rs232.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testRS232();
                    }
                    break;
                case R.id.tiv_mac:
                    if (tiv_mac.getState() != TestItemView.State.TESTEING) {
                        tiv_mac.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testMAC();
                    }
                    break;
                case R.id.tiv_hdcp14:
                    if(tiv_hdcp14.getState()!=TestItemView.State.TESTEING){
                        tiv_hdcp14.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testHdcp14();
                    }
                    break;
                case R.id.tiv_hdcp22:
                    if(tiv_hdcp22.getState()!=TestItemView.State.TESTEING){
                        tiv_hdcp22.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testHdcp22();
                    }

                    break;
                case R.id.tiv_ethernet2:
                    if (tiv_ethernet2.getState() != TestItemView.State.TESTEING && tiv_wifi.getState() != TestItemView.State.TESTEING && tiv_ethernet.getState() != TestItemView.State.TESTEING) {
                        tiv_ethernet2.setState(TestItemView.State.TESTEING);
                        // Runs the same presenter check as tiv_ethernet; ethernetTestResult routes
                        // the result to this row because tiv_ethernet cannot be TESTEING at the
                        // same time.
                        testContentPresenter.testEthernet();
                    }
                    break;
                case R.id.tiv_wifi:
                    if (tiv_wifi.getState() != TestItemView.State.TESTEING && tiv_ethernet.getState() != TestItemView.State.TESTEING && tiv_ethernet2.getState() != TestItemView.State.TESTEING) {
                        tiv_wifi.setState(TestItemView.State.TESTEING);
                        testContentPresenter.testWifi();
                    }
                    break;
            }
        }
    }

    @Override
    public void rtcTestResult(boolean isSuc) {
        // BY marks a pass and FAIL a failure; the auto loop retries FAIL rows but not BY rows.
        if (isSuc) {
            tiv_rtc.setState(TestItemView.State.BY);
        } else {
            tiv_rtc.setState(TestItemView.State.FAIL);
        }
    }

    @Override
    public void macTestResult() {

    }

    @Override
    public void usbNumTestResult(boolean isSuc, int usbNums) {
        if (isSuc) {
            tiv_usbs.setState(TestItemView.State.BY);
            // The reported USB count becomes the row's text, but only when the check passes.
            tiv_usbs.setResultText(usbNums + "");
        } else {
            tiv_usbs.setState(TestItemView.State.FAIL);

        }
    }

    @Override
    public void ethernetTestResult(boolean isSuc, String ethernetIP) {
        if (isSuc) {
            // Example: after a tap on tiv_ethernet2, tiv_ethernet is not TESTEING, so a success
            // sets tiv_ethernet2 to BY and shows the IP on it.
            if (tiv_ethernet.getState() == TestItemView.State.TESTEING) {
                tiv_ethernet.setState(TestItemView.State.BY);
                tiv_ethernet.setResultText(ethernetIP);
            } else {
                tiv_ethernet2.setState(TestItemView.State.BY);
                tiv_ethernet2.setResultText(ethernetIP);
            }
        } else {
            if (tiv_ethernet.getState() == TestItemView.State.TESTEING) {
                tiv_ethernet.setState(TestItemView.State.FAIL);
            } else {
                tiv_ethernet2.setState(TestItemView.State.FAIL);
            }
        }
    }

    @Override
    public void wifiTestResult(boolean isSuc) {
        if (isSuc) {
            tiv_wifi.setState(TestItemView.State.BY);
        } else {
            tiv_wifi.setState(TestItemView.State.FAIL);
        }
    }

    @Override
    public void rs232TestResult(boolean isSuc, String result) {
        if (isSuc) {
            tiv_rs232.setState(TestItemView.State.BY);

        } else {
            tiv_rs232.setState(TestItemView.State.FAIL);
        }
        // Unlike the other results, the RS232 text is shown on failure as well as on success.
        tiv_rs232.setResultText(result);
    }

    @Override
    public void versionTestResult(boolean isSuc, String version) {
        if (isSuc) {
            tiv_version.setState(TestItemView.State.BY);
            tiv_version.setResultText(version);
        } else {
            tiv_version.setState(TestItemView.State.FAIL);
        }
    }

    @Override
    public void hdcp14TestResult(boolean isSuc, String result) {
        if (isSuc) {
            tiv_hdcp14.setState(TestItemView.State.BY);
            tiv_hdcp14.setResultText(result);
        } else {
            tiv_hdcp14.setState(TestItemView.State.FAIL);
        }
    }

    @Override
    public void hdcp22TestResult(boolean isSuc, String result) {
        if (isSuc) {
            tiv_hdcp22.setState(TestItemView.State.BY);
            tiv_hdcp22.setResultText(result);
        } else {
            tiv_hdcp22.setState(TestItemView.State.FAIL);
        }
    }
}
