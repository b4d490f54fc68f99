/*
 * Stand-in for the board's customer extension API. It keeps the HDCP key and key names written to
 * it, and the board's RTC as an offset from this machine's clock. The pre-FAT reset clears them.
 */
package com.hisilicon.android.tvapi;

public class CusEx {
    public byte[] hdcpKey;
    public final String[] hdcpKeyNames = new String[2];
    private long rtcOffset;

    public int cus_set_hdcp_key(byte[] key, int length) {
        hdcpKey = java.util.Arrays.copyOf(key, length);
        return 0;
    }

    public int cus_set_hdcp_key_name(String name, int hdcpType) {
        hdcpKeyNames[hdcpType] = name;
        return 0;
    }

    public void cus_set_rtc_time(long timeInMillis) {
        rtcOffset = timeInMillis - now();
    }

    public long cus_get_rtc_time() {
        return now() + rtcOffset;
    }

    /**
     * This machine's clock. Under Robolectric, System.currentTimeMillis in the app's classes reads the
     * looper's clock, which runs only as a test moves it.
     */
    private static long now() {
        return new java.util.Date().getTime();
    }

    public void cus_pre_fat_reset() {
        hdcpKey = null;
        hdcpKeyNames[0] = hdcpKeyNames[1] = null;
        rtcOffset = 0;
    }
}
