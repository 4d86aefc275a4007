/*
 * Holds static build flags and the app context, and builds expansion-file paths from them and
 * VersionHolder.appVersion.
 */
package app.startup;

import android.content.Context;

import net.galrinia.gp.androidsdk.util.LogUtil;

public class ObbConfig {

    public static boolean obbFlag = false;
    public static boolean debugEnabled = false;
    public static boolean releaseBuild = true;
    public static boolean forceRelease = false;
    private static Context appContext;

    /**
     * Type 0 builds "<obbDir>/main.<mainVersion>.<package>.obb" and type 1 the patch form; any
     * other type returns the bare directory. init and appVersion must be set first, or this throws
     * NullPointerException.
     */
    public static String getObbPath(int type) {
        String filePath = appContext.getObbDir().toString();
        String packageName = VersionHolder.appVersion.getPackageName();
        if (type == 0) {
            filePath += "/main." + VersionHolder.appVersion.getMainVersion() + "." + packageName + ".obb";
        } else if (type == 1) {
            filePath += "/patch." + VersionHolder.appVersion.getPatchVersion() + "." + packageName + ".obb";
        }
        return filePath;
    }

    /**
     * forceRelease overrides both flags. A non-release build turns on LogUtil debugging only when
     * debugEnabled is set, and otherwise leaves it unchanged.
     */
    public static void init(Context context) {
        if (forceRelease) {
            debugEnabled = false;
            releaseBuild = true;
        }
        if (releaseBuild) {
            LogUtil.isDebuggable = false;
        } else {
            if (debugEnabled) {
                LogUtil.isDebuggable = true;
            }
        }
        appContext = context;
    }
}
