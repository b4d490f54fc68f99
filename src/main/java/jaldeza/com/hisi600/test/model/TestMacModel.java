/*
 * Holds the context and result view given at construction and defines no other fields or methods.
 */
package jaldeza.com.hisi600.test.model;

import android.content.Context;

import com.example.ITestContentView;

public class TestMacModel {

    private Context mContext;
    private ITestContentView iTestContentView;

    public TestMacModel(Context context, ITestContentView iTestContentView) {
        this.mContext = context;
        this.iTestContentView = iTestContentView;
    }
}
