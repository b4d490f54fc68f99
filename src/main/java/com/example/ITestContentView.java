/*
 * Callbacks through which hardware test results reach the screen, one per check, each with a
 * success flag and usually the value to show.
 */
package com.example;

public interface ITestContentView {
    void  rtcTestResult(boolean isSuc);
    void macTestResult();
    void usbNumTestResult(boolean issuc, int usbNums);
    void ethernetTestResult(boolean issuc, String ethernetIP);
    void wifiTestResult(boolean issuc);
    void rs232TestResult(boolean issuc,String result);
    void versionTestResult(boolean issuc,String version);
    void hdcp14TestResult(boolean issuc,String result);
    void hdcp22TestResult(boolean issuc,String result);
}
