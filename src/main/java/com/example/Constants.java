/*
 * Shared keys and defaults for the barcode extra and USB pass count.
 */
package com.example;

public class Constants {
    public static final String BARCODE = "barcode";
    public static final String USB_PASS_NUMS = "persist.usb.passtest.nums" ;
    public static final int USB_DEF_NUMS = 5 ;

}
