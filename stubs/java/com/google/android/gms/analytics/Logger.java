// Stand-in for Google Analytics' Logger: its log level is set and nothing is logged.
package com.google.android.gms.analytics;

public final class Logger {
    public static final class LogLevel {
        public static final int INFO = 1;

        private LogLevel() {
        }
    }

    public void setLogLevel(int level) {
    }
}
