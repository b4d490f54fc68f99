/*
 * Bridges a test screen to a set of per-feature test models. The constructor builds each model
 * with the same context and view, so the models report results straight to the view rather than
 * back through this class. Each public test method forwards to one model behind a null check.
 * onDestroy nulls every model, so test calls made after teardown do nothing instead of failing.
 */
package jaldeza.com.hisi600.test.presenter;

import android.content.Context;

import com.example.ITestContentView;

import jaldeza.com.hisi600.test.model.TestHdcpModel;
import jaldeza.com.hisi600.test.model.TestMacModel;
import jaldeza.com.hisi600.test.model.TestRS232Model;
import jaldeza.com.hisi600.test.model.TestRTCModel;
import jaldeza.com.hisi600.test.model.TestUSBNumModel;
import jaldeza.com.hisi600.test.model.TestVersionModel;
import jaldeza.com.hisi600.test.model.TestWifiModel;

import test.lango.com.platformv.model.TestEthernetModel;
import test.lango.com.platformv.utils.CusExImplUtils;

public class TestContentPresenter extends Presenter {
    /**
     * Context and view are kept here only to be cleared in onDestroy; each model holds its own
     * references.
     */
    private Context mContext;
    private ITestContentView iTestContentView;


    private TestEthernetModel testEthernetModel;
    private TestWifiModel testWifiModel;
    private TestMacModel testMacModel;
    private TestRS232Model testRS232Model;
    private TestRTCModel testRTCModel;
    private TestUSBNumModel testUSBNumModel;
    private TestVersionModel testVersionModel;
    private TestHdcpModel testHdcpModel;

    /**
     * Every model is created up front, and CusExImplUtils.preFATReset() runs once per presenter,
     * after the models exist.
     */
    public TestContentPresenter(Context mContext, ITestContentView iTestContentView) {
        this.mContext = mContext;
        this.iTestContentView = iTestContentView;
        testEthernetModel = new TestEthernetModel(mContext, iTestContentView);
        testWifiModel = new TestWifiModel(mContext, iTestContentView);
        testMacModel = new TestMacModel(mContext, iTestContentView);
        testRS232Model = new TestRS232Model(mContext, iTestContentView);
        testRTCModel = new TestRTCModel(mContext, iTestContentView);
        testUSBNumModel = new TestUSBNumModel(mContext, iTestContentView);
        testVersionModel = new TestVersionModel(mContext, iTestContentView);
        testHdcpModel = new TestHdcpModel(mContext, iTestContentView);
        CusExImplUtils.preFATReset();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }


    @Override
    public void onDestroy() {
        mContext = null;
        // The serial model is closed before its reference is dropped; the other models are only
        // released.
        if (testRS232Model != null) testRS232Model.close();
        iTestContentView = null;
        testEthernetModel = null;
        testMacModel = null;
        testRS232Model = null;
        testRTCModel = null;
        testWifiModel = null;
        testUSBNumModel = null;
        testVersionModel = null;
        testHdcpModel = null;
    }

    /**
     * Each test entry point becomes a no-op once onDestroy has cleared its model.
     */
    public void testEthernet() {
        if (testEthernetModel != null)
            testEthernetModel.testEthernet();
    }

    public void testMAC() {
    }


    public void testRS232() {
        if (testRS232Model != null)
            testRS232Model.testRS232();
    }

    public void testRTC() {
        if (testRTCModel != null)
            testRTCModel.testRTC();
    }

    public void testUSBNums() {
        if (testUSBNumModel != null)
            testUSBNumModel.testUSBNums();
    }

    public void testWifi() {
        if (testWifiModel != null)
            testWifiModel.testWifi();
    }

    public void testVersion() {
        if (testVersionModel != null)
            testVersionModel.testVersion();
    }

    /**
     * The shared HDCP model takes a selector argument: 0 here and 1 in testHdcp22 choose which
     * variant it runs.
     */
    public void testHdcp14() {
        if (testHdcpModel != null)
            testHdcpModel.testHdcp(0);
    }

    public void testHdcp22() {
        if (testHdcpModel != null)
            testHdcpModel.testHdcp(1);
    }
}
