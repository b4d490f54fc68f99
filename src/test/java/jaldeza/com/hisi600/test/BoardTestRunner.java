/*
 * Runs tests under Robolectric with the firmware's ethernet classes in place.
 * createClassLoaderConfig keeps EthernetManager and DhcpInfo out of Robolectric's instrumenting
 * loader, so the compiled classes from stubs are the ones that load. BoardLifecycle.beforeTest
 * then registers a fresh EthernetManager on the application's base context before each test.
 */
package jaldeza.com.hisi600.test;

import android.net.EthernetManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Method;

import static org.robolectric.shadow.api.Shadow.extract;

/**
 * Robolectric as the board: android-all's own EthernetManager lacks the firmware's methods, so the
 * stand-in in stubs/ (and the DhcpInfo it hands out) is left unacquired and registered as the
 * "ethernet" system service.
 */
public class BoardTestRunner extends RobolectricTestRunner {

    public BoardTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Built from the default configuration, so only these two classes change how they load.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.net.EthernetManager")
                .doNotAcquireClass("android.net.DhcpInfo")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return BoardLifecycle.class;
    }

    public static class BoardLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            // The system services the app looks up are held on the base context's shadow, so
            // getSystemService("ethernet") returns the manager set here.
            ShadowContextImpl baseContext = extract(RuntimeEnvironment.getApplication().getBaseContext());
            // A new manager for each test starts disabled with no mode, so no lease carries over
            // from an earlier test.
            baseContext.setSystemService("ethernet", new EthernetManager());
        }
    }
}
