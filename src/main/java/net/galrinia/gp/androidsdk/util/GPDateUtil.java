/*
 * Parses server date strings in the form yyyy-MM-dd HH:mm:ss using the Japan locale.
 */
package net.galrinia.gp.androidsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * サーバー日時(server_dt, limit_t)の変換
 */
public class GPDateUtil {
	/** サーバー日時の書式 */
	public static SimpleDateFormat getDateFormatter() {
		// A new formatter is returned on each call because SimpleDateFormat is not thread-safe, so
		// each caller owns its own.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
	}

	public static Date getDate(String text, SimpleDateFormat formatter) throws ParseException {
		return formatter.parse(text);
	}
}
