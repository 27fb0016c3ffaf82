// Stands in for the sing-box core (libbox): process-wide paths and version labels (kept, unused).
package io.nekohasekai.libbox;

/**
 * Setters only store; Libbox.setup here has an empty body, so nothing set takes effect.
 */
public final class SetupOptions {
    public String basePath, workingPath, tempPath, appVersion, appMarketingVersion, crashReportSource;
    public boolean fixAndroidStack;
    public long logMaxLines;

    public void setBasePath(String v) { basePath = v; }
    public void setWorkingPath(String v) { workingPath = v; }
    public void setTempPath(String v) { tempPath = v; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
    public void setAppVersion(String v) { appVersion = v; }
    public void setAppMarketingVersion(String v) { appMarketingVersion = v; }
    public void setCrashReportSource(String v) { crashReportSource = v; }
}
