/*
 * Base lifecycle contract a presenter fills in for pause, resume and teardown.
 */
package jaldeza.com.hisi600.test.presenter;

public abstract class Presenter {
    public abstract void onDestroy();

    public abstract void onResume();

    public abstract void onPause();
}
