/*
 * Gives the app's Robolectric tests one shared runner and an after-test reset. Subclasses call
 * app() for the current Application. After every test, clearProcessState uses clear to put the
 * listed static fields back by reflection. It then drops the image provider's cached roots and
 * tears down Glide.
 */
package com.lannerel.instasizenocrop;

import android.app.Application;

import app.ads.CrashLogger;
import app.ads.PreferenceHelper;
import app.ads.SessionCache;
import app.storage.StorageManager;

import com.bumptech.glide.Glide;
import com.lannerel.instasizenocrop.provider.ImageProvider;
import com.lannerel.instasizenocrop.utility.BaseApp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, while a real process starts with none.
 * After each test the app's process-wide singletons are cleared, so the next test's Application
 * starts up as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Returns the Application Robolectric made for the running test; a new one is made per test,
     * so callers fetch it each time instead of keeping it.
     */
    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void clearProcessState() throws Exception {
        // Each field goes back to what a freshly loaded class would hold: false for the flag, null
        // for each instance.
        clear(BaseApp.class, "initialized", false);
        clear(BaseApp.class, "instance", null);
        clear(StorageManager.class, "instance", null);
        clear(PreferenceHelper.class, "instance", null);
        clear(CrashLogger.class, "instance", null);
        clear(SessionCache.class, "instance", null);
        // FileProvider keeps the roots it resolved, and each test has new storage folders.
        ImageProvider.clearStrategyCache();
        // Glide keeps the Application it started with (the pickers' thumbnails).
        Glide.tearDown();
    }

    /**
     * Sets a static field, private ones included, since the receiver passed to set is null.
     * getDeclaredField looks only at the class itself, not its superclasses, and throws
     * NoSuchFieldException for a missing name, so a renamed field fails at teardown instead of
     * leaving state behind.
     */
    protected static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
