package com.evdedex;

import com.evdedex.utility.OmnioApplication;
import com.parse.ParseProcess;

/**
 * The app's own application, started as in a new process: Robolectric runs every test in one JVM,
 * where the Parse SDK would otherwise still hold the previous test's state.
 */
public class TestApplication extends OmnioApplication {

    @Override
    public void onCreate() {
        ParseProcess.restart();
        super.onCreate();
    }
}
