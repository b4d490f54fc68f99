/*
 * Static wrappers over the CusEx that the HitvManager singleton hands out. The RTC value crosses
 * as epoch milliseconds, taken from or written into the caller's Calendar.
 */
package test.lango.com.platformv.utils;

import com.hisilicon.android.tvapi.HitvManager;

import java.util.Calendar;

/**
 * Calls into the board's TV API for the pre-FAT reset and the RTC.
 */
public class CusExImplUtils {

    public static void preFATReset() {
        HitvManager.getInstance().getCusEx().cus_pre_fat_reset();
    }

    /**
     * Sets the board's RTC to the calendar's time.
     */
    public static void setCusRtcTime(Calendar calendar) {
        HitvManager.getInstance().getCusEx().cus_set_rtc_time(calendar.getTimeInMillis());
    }

    /**
     * Fills the given calendar with the board's RTC time.
     */
    public static void getCusRtcTime(Calendar calendar) {
        // The calendar is changed in place: its instant is set and its time zone is kept.
        calendar.setTimeInMillis(HitvManager.getInstance().getCusEx().cus_get_rtc_time());
    }
}
