/*
 * Copies a stream to another stream or to a private app file and returns the number of bytes
 * copied.
 */
package net.galrinia.gp.androidsdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

/**
 * ストリーム・ファイルの書き出し
 */
public class GPFileUtil {
	/** inの内容をすべてoutへ書き、書いたバイト数を返す */
	public static int writeOutputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int total = 0;
		int len;
		// Reads in 8 KB chunks until end of stream; the running total is an int.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
			total += len;
		}
		out.flush();
		return total;
	}

	/** inの内容をアプリ専用領域のファイルfileNameへ書き、書いたバイト数を返す */
	public static int openFileOutput(String fileName, InputStream in, Context context) throws IOException {
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			return writeOutputStream(in, out);
		} finally {
			// The output is closed even when copying fails; the input stream is left open for the
			// caller to close.
			out.close();
		}
	}
}
