/*
 * Passes when the ro.build.date.ver property is non-empty and equals sys.build.date.ver, which is
 * read once at construction; on a fail the view gets an empty string.
 */
package jaldeza.com.hisi600.test.model;

import android.content.Context;
import android.text.TextUtils;

import com.example.ITestContentView;

import test.lango.com.platformv.utils.SystemPropertieUtils;

public class TestVersionModel {
    private Context mContext;
    private ITestContentView iTestContentView;

    private final String buildDate;

    public TestVersionModel(Context context, ITestContentView iTestContentView) {
        this.mContext = context;
        this.iTestContentView = iTestContentView;
        this.buildDate = SystemPropertieUtils.get("sys.build.date.ver", "");
    }

    /**
     * 开始版本号的测试
     */
    public void testVersion() {
        // This local hides the field of the same name, so the field is reached through
        // this.buildDate below.
        String buildDate = SystemPropertieUtils.get("ro.build.date.ver", "");
        if (!TextUtils.isEmpty(buildDate)) {
            if (buildDate.equals(this.buildDate)) {
                iTestContentView.versionTestResult(true, buildDate);
            } else {
                iTestContentView.versionTestResult(false, "");
            }
        } else {
            iTestContentView.versionTestResult(false, "");
        }

    }
}
