/*
 * Writes a native SD log line tagged with the caller's file, method and line, only while
 * ObbConfig.debugEnabled is set.
 */
package app.startup;

import jp.galletro.ps.android.control.JniFunction;

public class DebugLog {

    public static void log(String key, String msg) {
        if (!ObbConfig.debugEnabled) {
            return;
        }
        // Index 1 is the method that called log; index 0 is log itself.
        StackTraceElement[] stacktrace = new Throwable().getStackTrace();
        JniFunction.SaveSdLogI(stacktrace[1].getFileName() + "/" + stacktrace[1].getMethodName() + "::" + stacktrace[1].getLineNumber() + " [" + key + "]", msg);
    }
}
