/*
 * Shared helpers for the download-screen tests. They launch the app until its status text shows,
 * show the download scene for a given downloader, write test files, build downloadlist rows, and
 * reset the statics and system properties the tests change.
 */
package net.galrinia.gp.androidsdk.controller;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

/** Download screen tests' kit. */
class Dl {
	static fu042001 launch() {
		fu042001 act = AppRunner.launch().get();
		TextView st = act.findViewById(R.id.startingad_status);
		// The status text turning non-empty shows the startup screen is up before a test swaps
		// scenes.
		assertTrue(AppRunner.runUntil(() -> st.getText().length() > 0, 5000));
		return act;
	}

	/**
	 * The downloader is passed through the static GPInfoStorage.downloadIF, which is set before
	 * the scene is created and shown.
	 */
	static void show(fu042001 act, GPDownloadIF d) {
		GPInfoStorage.downloadIF = d;
		act.setScene(new GPDownloadScene(act));
	}

	static void clear(fu042001 act) {
		act.getController().getNetwork().interrupt();
		AppRunner.end();
		// Free space is set back to 1L << 40 bytes (1 TiB), so a test that shrinks it leaves no
		// shortage for later tests.
		AppRunner.Storage.free = 1L << 40;
		GPInfoStorage.isLight = false;
		GPInfoStorage.isCDNResourceMode = false;
		GPInfoStorage.appCode = null;
		System.clearProperty("gp.local.dir");
		System.clearProperty("gp.pad.dir");
	}

	static void put(File f, byte[] b) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
	}

	static byte[] fill(int n, char c) {
		byte[] b = new byte[n];
		java.util.Arrays.fill(b, (byte) c);
		return b;
	}

	/**
	 * Builds one row as "name,length,crc" followed by a newline. CRC32.getValue() is unsigned (0
	 * to 2^32 − 1), so a 10-byte file gives a row like "a.bin,10,<crc>".
	 */
	static String row(String name, byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return name + "," + b.length + "," + c.getValue() + "\n";
	}
}
