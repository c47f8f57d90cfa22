/*
 * Holds the package name, version and environment in one lazily created instance. EventLogger
 * reads the package and version for each line, and start logs all three once. Values are read when
 * used, so the setters must run before start and before any event.
 */
package lib.common.core.report;

import android.content.Context;
import android.util.Log;

/**
 * Keeps who reports (package, version, environment) for EventLogger's lines.
 */
public class Reporter {
    private static Reporter instance;

    private Context context;
    /**
     * Empty until set, so lines logged earlier carry an empty tag and version.
     */
    private String packageName = "";
    private String version = "";
    private String environment = "";

    public static Reporter getInstance() {
        if (instance == null) {
            instance = new Reporter();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public void start() {
        // The package name serves as the log tag.
        Log.i(packageName, "reporter started: version=" + version + ",environment=" + environment);
    }
}
