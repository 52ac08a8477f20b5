package com.evdedex;

import com.evdedex.utility.LocationUpdateIntentReceiver;
import com.evdedex.utility.OmnioApplication;
import com.evdedex.utility.OmnioLocationCache;
import com.parse.ParseProcess;

/**
 * The app's own application, started as in a new process: Robolectric runs every test in one JVM,
 * where the Parse SDK, the background location helper and the location cache would otherwise
 * still hold the previous test's state.
 */
public class TestApplication extends OmnioApplication {

    @Override
    public void onCreate() {
        ParseProcess.restart();
        try {
            forget(LocationUpdateIntentReceiver.LocationUpdateSettingHelper.class, "singleton");
            forget(OmnioLocationCache.class, "currentLocation", "manualLocation", "lastLocation");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void forget(Class<?> owner, String... fields) throws ReflectiveOperationException {
        for (String name : fields) {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
