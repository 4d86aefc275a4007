package net.galrinia.gp.androidsdk.storage;

import android.graphics.Bitmap;

/** システム情報(static) */
public class GPSysStorage {
	/** 広告画像(15000で取得) */
	public static Bitmap ad_bitmap = null;
	/** GET通信のUser-Agent */
	public static String userAgent = System.getProperty("http.agent");
}
