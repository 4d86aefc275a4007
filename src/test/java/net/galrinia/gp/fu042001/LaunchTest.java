/*
 * Robolectric tests of the launch path. Each test launches the activity through AppRunner, and
 * tearDown ends it, so no network thread or timer from one test runs into the next. The OBB test
 * calls ResourceDownloader.checkResources directly against files sized with setLength.
 */
package net.galrinia.gp.fu042001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.machine.ResourceDownloader;
import app.startup.ObbConfig;
import app.startup.VersionHolder;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void tearDown() {
		AppRunner.end();
	}

	/** A1: launch sets the version and the app's downloader and shows the download screen. */
	@Test
	public void launchShowsDownloadScreen() {
		fu042001 act = AppRunner.launch().get();
		TextView status = act.findViewById(R.id.startingad_status);
		// Polls for up to 3 s until the status text is no longer empty.
		assertTrue(AppRunner.runUntil(() -> status.getText().length() > 0, 3000));
		assertTrue(act.getScene() instanceof GPDownloadScene);
		assertNotNull(VersionHolder.appVersion);
		assertTrue(GPInfoStorage.downloadIF instanceof ResourceDownloader);
		assertTrue(status.getText().toString().startsWith("ダウンロード中"));
	}

	/** A2: main and patch OBB files of the exact sizes give 0; a missing or wrong-size file gives 1. */
	@Test
	public void obbCheckNeedsExactSizes() throws Exception {
		AppRunner.launch();
		// The expected sizes are overridden after launch, so the files below only need to be 10
		// and 5 bytes.
		VersionHolder.appVersion.mainSize = 10;
		VersionHolder.appVersion.patchSize = 5;
		ResourceDownloader rd = (ResourceDownloader) GPInfoStorage.downloadIF;
		File main = new File(ObbConfig.getObbPath(0));
		File patch = new File(ObbConfig.getObbPath(1));
		main.getParentFile().mkdirs();
		new RandomAccessFile(main, "rw").setLength(10);
		assertEquals(1, rd.checkResources());
		new RandomAccessFile(patch, "rw").setLength(5);
		assertEquals(0, rd.checkResources());
		// setLength grows the existing patch file to 6, one byte over its expected size.
		new RandomAccessFile(patch, "rw").setLength(6);
		assertEquals(1, rd.checkResources());
		patch.delete();
		new RandomAccessFile(patch, "rw").setLength(5);
		// The patch is back at 5, so only the missing main file makes the result 1.
		main.delete();
		assertEquals(1, rd.checkResources());
	}
}
