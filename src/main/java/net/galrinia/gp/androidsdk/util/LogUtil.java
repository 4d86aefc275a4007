/*
 * Thin wrappers over android.util.Log that print only while isDebuggable is true. isDebugMode is a
 * separate switch, read by other code for on-screen debug output.
 */
package net.galrinia.gp.androidsdk.util;

import android.util.Log;

/**
 * ログ出力(isDebuggableの時だけandroid.util.Logへ出す)
 */
public class LogUtil {
	/** ログを出力する */
	public static boolean isDebuggable = true;
	/** デバッグ表示(ダウンロード残数など)を行う */
	public static boolean isDebugMode = false;

	public static void d(String tag, String msg) {
		// String.valueOf turns a null msg into the text "null", since Log refuses a null message.
		if (isDebuggable) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (isDebuggable) Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (isDebuggable) Log.i(tag, String.valueOf(msg), tr);
	}

	/** msgはnullでもよい */
	public static void e(String tag, String msg) {
		if (isDebuggable) Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (isDebuggable) Log.e(tag, String.valueOf(msg), tr);
	}
}
