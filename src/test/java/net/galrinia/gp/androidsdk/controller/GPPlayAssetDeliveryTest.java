/*
 * Tests the asset delivery downloader through the download screen, with packs served from a
 * temporary folder named by gp.pad.dir. Each subfolder there is a pack, and fetched files land in
 * assetpacks/<pack>/ under the app's files dir. Each test places pack files, shows the scene with
 * Dl.show, answers dialogs found by a text fragment, and checks that the item icon scene follows
 * or that the app finishes. The string constants are those fragments.
 */
package net.galrinia.gp.androidsdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.screen.GPItemIconDownloadScene;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

@RunWith(RobolectricTestRunner.class)
public class GPPlayAssetDeliveryTest {
	static final String SIZE = "MB\u306e", CONN = "\u901a\u4fe1\u30a8\u30e9\u30fc", SELECT = "\u8ffd\u52a0\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9",
			BREAK = "\u30d5\u30a1\u30a4\u30eb\u30a8\u30e9\u30fc", NOSPACE = "\u7a7a\u304d\u5bb9\u91cf\u30a8\u30e9\u30fc",
			ERROR = "\u30a8\u30e9\u30fc\u304c\u767a\u751f";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File pad;
	fu042001 act;
	GPPlayAssetDelivery pd;

	@Before
	public void setUp() throws Exception {
		pad = tmp.newFolder();
		System.setProperty("gp.pad.dir", pad.getPath());
		act = Dl.launch();
		pd = new GPPlayAssetDelivery(act);
		// "high" is the default high-quality pack list; tests that need other packs replace it.
		pd.setHighAssets(new String[] {"high"});
	}

	@After
	public void tearDown() {
		Dl.clear(act);
	}

	boolean next() {
		return AppRunner.runUntil(() -> act.getScene() instanceof GPItemIconDownloadScene, 5000);
	}

	File got(String path) {
		return new File(act.getFilesDir(), "assetpacks/" + path);
	}

	/** B3: pack size confirmed, fetched with progress, then the next screen. */
	@Test
	public void fetchesWithProgress() throws Exception {
		// Worked sizes: 1 MiB plus 1.5 MiB is 2,621,440 bytes. The dialog shows 2 whole MB, and
		// the progress bar counts 1024-byte units: 2,621,440 / 1024 = 2560 = 5 << 9.
		Dl.put(new File(pad, "high/f1"), new byte[1 << 20]);
		Dl.put(new File(pad, "high/d/f2"), new byte[3 << 19]);
		Dl.show(act, pd);
		ProgressBar pb = act.findViewById(R.id.startingad_progress);
		Dialog d = AppRunner.dialog(SIZE);
		assertTrue(AppRunner.text(d.getWindow().getDecorView()).contains("2" + SIZE));
		AppRunner.click(d, 0);
		assertTrue(next());
		assertEquals(5 << 9, pb.getProgress());
		assertEquals(5 << 9, pb.getMax());
		assertEquals(3 << 19, got("high/d/f2").length());
	}

	/** B3: a pack that fails after another of its group completed gives the connection error dialog; its retry fetches and ends once. */
	@Test
	public void connectionErrorRetries() throws Exception {
		pd.setHighAssets(new String[] {"a", "high"});
		Dl.put(new File(pad, "a/f1"), new byte[3000]);
		Dl.put(new File(pad, "high/f1"), new byte[5000]);
		Dl.show(act, pd);
		Dialog d = AppRunner.dialog(SIZE);
		// Pack a is served normally while high is moved away, so the group fails after one pack
		// has completed.
		File h = new File(pad, "high"), away = new File(pad, "away");
		h.renameTo(away);
		AppRunner.click(d, 0);
		d = AppRunner.dialog(CONN);
		assertFalse(act.getScene() instanceof GPItemIconDownloadScene);
		away.renameTo(h);
		// The window callback is wrapped to count onContentChanged. A count of exactly 1 after the
		// retry shows the next screen was set up once.
		Window.Callback cb = act.getWindow().getCallback();
		int[] n = new int[1];
		act.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(cb.getClass().getClassLoader(), new Class<?>[] {Window.Callback.class},
				(p, m, a) -> {
					n[0] += m.getName().equals("onContentChanged") ? 1 : 0;
					return m.invoke(cb, a);
				}));
		AppRunner.click(d, 0);
		assertTrue(next());
		assertEquals(1, n[0]);
		assertEquals(5000, got("high/f1").length());
	}

	/** B3: light/high choice; high chosen on a broken resource: removed, fetched again. */
	@Test
	public void choiceAndBrokenRefetch() throws Exception {
		Dl.put(new File(pad, "light/f1"), new byte[3000]);
		Dl.put(new File(pad, "high/f1"), Dl.fill(6000, 'h'));
		// A 10-byte copy already in assetpacks stands for the broken resource, to be replaced by
		// the 6000 served bytes.
		Dl.put(got("high/f1"), Dl.fill(10, 'x'));
		pd.setLightAssets(new String[] {"light"});
		pd.set_isResourceBreak(true);
		Dl.show(act, pd);
		// Button 1 picks high, stored as mode 1; the broken-resource and size dialogs are then
		// confirmed.
		AppRunner.click(AppRunner.dialog(SELECT), 1);
		AppRunner.click(AppRunner.dialog(BREAK), 0);
		AppRunner.click(AppRunner.dialog(SIZE), 0);
		assertTrue(next());
		assertEquals(1, act.getSharedPreferences("resmode", 0).getInt("mode", 0));
		assertArrayEquals(Dl.fill(6000, 'h'), Files.readAllBytes(got("high/f1").toPath()));
		assertFalse(got("light").exists());
	}

	/** B3: the pack size query for the choice failing (no network) gives the error dialog, which closes the app. */
	@Test
	public void choiceQueryFails() throws Exception {
		pd.setLightAssets(new String[] {"light"});
		// With the pack folder gone, the size query fails.
		pad.delete();
		Dl.show(act, pd);
		AppRunner.click(AppRunner.dialog(ERROR), 0);
		assertTrue(act.isFinishing());
	}

	/** B3: too little free space gives the no-storage dialog, which closes the app. */
	@Test
	public void noStorage() throws Exception {
		Dl.put(new File(pad, "high/f1"), new byte[5000]);
		// 5001 bytes free, one more than the 5000-byte pack, still counts as too little.
		AppRunner.Storage.free = 5001;
		Dl.show(act, pd);
		AppRunner.click(AppRunner.dialog(NOSPACE), 0);
		assertTrue(act.isFinishing());
	}
}
