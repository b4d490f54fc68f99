/*
 * Hosts the test screen. It copies the barcode intent extra into a static field that other code
 * can read and adds the test fragment once. It clears the barcode when the activity is destroyed.
 */
package jaldeza.com.hisi600.test;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.example.Constants;

import jaldeza.com.hisi600.test.fragment.TestContentFragment;

public class MainActivity extends FragmentActivity {
    public static String barcode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The barcode is replaced only when the extra is present; otherwise the static field keeps
        // its earlier value.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(Constants.BARCODE)) {
            barcode = intent.getStringExtra(Constants.BARCODE);
        }
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            addFragment(TestContentFragment.class.getName());
        }
    }
//addfragment
    private void addFragment(String fragmentName) {
        FragmentManager fmgr = getSupportFragmentManager();
        if (fmgr != null) {
            fmgr.beginTransaction().add(R.id.fl_content, Fragment.instantiate(MainActivity.this,fragmentName)).commit();
        }
    }
//click button exit
    public void onExitApp(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field outlives the activity, so clearing it keeps a later launch without the
        // extra from seeing this barcode.
        barcode = "";
    }
}
