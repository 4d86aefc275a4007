/*
 * Holds the shared AppVersion that ObbConfig reads to build paths.
 */
package app.startup;

import app.version.AppVersion;

public class VersionHolder {
    public static AppVersion appVersion;
}
