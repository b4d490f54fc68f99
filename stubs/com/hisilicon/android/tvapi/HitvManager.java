/*
 * Stand-in for the board's TV API: hands out the one CusEx stand-in.
 */
package com.hisilicon.android.tvapi;

public class HitvManager {
    private static final HitvManager instance = new HitvManager();
    private final CusEx cusEx = new CusEx();

    public static HitvManager getInstance() {
        return instance;
    }

    public CusEx getCusEx() {
        return cusEx;
    }
}
