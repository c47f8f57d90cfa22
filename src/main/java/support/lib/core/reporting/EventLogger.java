package support.lib.core.reporting;

import android.util.Log;

import lib.common.core.report.Reporter;

/**
 * Writes info and error events to the device log under the reporter's package, each line headed
 * by the reporter's version.
 */
public class EventLogger {
    private static EventLogger instance;

    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void info(String tag, String value) {
        Reporter reporter = Reporter.getInstance();
        Log.i(reporter.getPackageName(), reporter.getVersion() + " " + tag + ": " + value);
    }

    public void error(String tag, String value, Exception ex) {
        Reporter reporter = Reporter.getInstance();
        Log.e(reporter.getPackageName(), reporter.getVersion() + " " + tag + ": " + value, ex);
    }
}
