package com.evdedex;

import com.evdedex.utility.LocationUpdateIntentReceiver;
import com.evdedex.utility.OmnioApplication;
import com.parse.ParseProcess;

/**
 * The app's own application, started as in a new process: Robolectric runs every test in one JVM,
 * where the Parse SDK and the background location helper would otherwise still hold the previous
 * test's state.
 */
public class TestApplication extends OmnioApplication {

    @Override
    public void onCreate() {
        ParseProcess.restart();
        try {
            java.lang.reflect.Field helper = LocationUpdateIntentReceiver.LocationUpdateSettingHelper.class.getDeclaredField("singleton");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
