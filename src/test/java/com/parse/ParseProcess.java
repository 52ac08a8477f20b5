package com.parse;

/** Forgets the Parse SDK's process-wide state, as a new process of the app would start without it. */
public final class ParseProcess {

    private ParseProcess() {
    }

    public static void restart() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
