/*
 * Counts storage entries under /mnt and passes only when the count is non-zero and equals the
 * expected number, which is read from a system property at construction.
 */
package jaldeza.com.hisi600.test.model;

import android.content.Context;

import com.example.Constants;
import com.example.ITestContentView;

import java.io.File;
import java.io.FileFilter;

import test.lango.com.platformv.utils.SystemPropertieUtils;

public class TestUSBNumModel {
    private Context mContext;
    private ITestContentView iTestContentView;
    private int usbPassNums;

    public TestUSBNumModel(Context context, ITestContentView iTestContentView){
        this.mContext=context;
        this.iTestContentView=iTestContentView;
        usbPassNums = SystemPropertieUtils.getInt(Constants.USB_PASS_NUMS, Constants.USB_DEF_NUMS);
    }

    public void testUSBNums(){
        File usbPath = new File("/mnt");
        File[] usbPaths = usbPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Accepts any entry, file or folder, whose name contains sd anywhere, except
                // sdcard itself.
                return pathname.getName().contains("sd") && !pathname.getName().equals("sdcard");
            }
        });
        if(usbPaths != null){
            // If the property gives 2, entries sda1 and sdb1 pass, while one or three entries
            // fail; an expected value of 0 can never pass.
            if(usbPaths.length > 0 && (usbPaths.length== usbPassNums)){
                iTestContentView.usbNumTestResult(true,usbPaths.length);
            }else {
                iTestContentView.usbNumTestResult(false,usbPaths.length);
            }
        }else {
            // listFiles returns null when /mnt cannot be listed, and this is reported as a fail
            // with count 0.
            iTestContentView.usbNumTestResult(false,0);
        }
    }
}
