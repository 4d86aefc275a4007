/*
 * Tests the CDN resource downloader through the download screen against a local server folder. The
 * list is read from Resource/fu042001/1/normal/downloadlist.csv and files from Resource/<name>,
 * with list rows built by Dl.row. Files land in the external Resource dir. csres.node.bin rows of
 * segment,name,size say how each res0000N.bin segment is cut into files, and resver.dat records
 * the version. Tests place files on disk between showing the scene and answering the confirmation
 * dialog, to check what is kept, counted and fetched again.
 */
package net.galrinia.gp.androidsdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ProgressBar;

import java.io.File;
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
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

@RunWith(RobolectricTestRunner.class)
public class GPResourceCDNDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File srv;
	fu042001 act;
	GPResourceCDNDownloader cdn;
	File res;

	@Before
	public void setUp() throws Exception {
		srv = tmp.newFolder();
		System.setProperty("gp.local.dir", srv.getPath());
		act = Dl.launch();
		// appCode names the list's folder, fu042001 in the server path.
		GPInfoStorage.appCode = "fu042001";
		cdn = new GPResourceCDNDownloader(act);
		res = act.getExternalFilesDir("Resource");
	}

	@After
	public void tearDown() {
		Dl.clear(act);
	}

	void csv(String s) throws Exception {
		Dl.put(new File(srv, "Resource/fu042001/1/normal/downloadlist.csv"), s.getBytes());
	}

	boolean next() {
		return AppRunner.runUntil(() -> act.getScene() instanceof GPItemIconDownloadScene, 5000);
	}

	/** B2: old resources wiped, list read, verified files kept, size dialog, the rest fetched and unpacked with progress, resver.dat. */
	@Test
	public void fetchesListKeepsVerified() throws Exception {
		// Segment 0 is a (1500 bytes) followed by b (1000), 2500 bytes in all; segment 1 is c
		// alone.
		byte[] a = Dl.fill(1500, 'a'), b = Dl.fill(1000, 'b'), c = Dl.fill(2000, 'c');
		byte[] node = "0,a.png,1500\n0,b.png,1000\n1,c.png,2000\n".getBytes();
		byte[] seg0 = new byte[2500];
		System.arraycopy(a, 0, seg0, 0, 1500);
		System.arraycopy(b, 0, seg0, 1500, 1000);
		csv(Dl.row("csres.node.bin", node) + Dl.row("res00000.bin", seg0) + Dl.row("res00001.bin", c));
		Dl.put(new File(srv, "Resource/res00000.bin"), seg0);
		Dl.put(new File(srv, "Resource/res00001.bin"), c);
		// The older resver.dat, "0", makes the scene wipe the Resource folder, seen in old.bin
		// being gone right after show.
		Dl.put(new File(res, "resver.dat"), "0".getBytes());
		Dl.put(new File(res, "old.bin"), a);
		Dl.show(act, cdn);
		ProgressBar pb = act.findViewById(R.id.startingad_progress);
		assertFalse(new File(res, "old.bin").exists());
		// Before the dialog, a correct node list and a wrong res00001.bin are placed. The list is
		// kept and counted done, and the bad segment is deleted. Worked: max = node + 2500 + 2000,
		// now = node.
		Dl.put(new File(res, "csres.node.bin"), node);
		Dl.put(new File(res, "res00001.bin"), Dl.fill(2000, 'x'));
		Dialog d = AppRunner.dialog("のリソースファイルをダウンロードしますか");
		assertEquals(node.length + 4500, cdn.getMaxDownloadCount());
		assertEquals(node.length, cdn.getNowDownloadCount());
		assertFalse(new File(res, "res00001.bin").exists());
		AppRunner.click(d, 0);
		assertTrue(next());
		assertArrayEquals(b, Files.readAllBytes(new File(res, "b.png").toPath()));
		assertArrayEquals(c, Files.readAllBytes(new File(res, "c.png").toPath()));
		assertEquals("1", new String(Files.readAllBytes(new File(res, "resver.dat").toPath())));
		assertEquals(cdn.getMaxDownloadCount(), cdn.getNowDownloadCount());
		// The progress bar ends at its maximum, 4.
		assertEquals(4, pb.getMax());
		assertEquals(4, pb.getProgress());
		assertNull(AppRunner.find("ダウンロード中です", null));
	}

	/** B2: resumed while segment 1 is unpacked (segment 0 done, res00001.bin verified on disk): held bytes counted, the rest fetched. */
	@Test
	public void resumesWithSegmentHeld() throws Exception {
		byte[] a = Dl.fill(1500, 'a'), c = Dl.fill(2000, 'c'), node = "0,a.png,1500\n1,c.png,2000\n".getBytes();
		csv(Dl.row("csres.node.bin", node) + Dl.row("res00000.bin", a) + Dl.row("res00001.bin", c));
		Dl.put(new File(srv, "Resource/res00000.bin"), a);
		Dl.show(act, cdn);
		// The node list, a.png and a correct res00001.bin are on disk, so after confirming the
		// count is node.length + 2000: the list plus the held segment.
		for (String[] f : new String[][] {{"csres.node.bin", new String(node)}, {"a.png", new String(a)}, {"res00001.bin", new String(c)}}) {
			Dl.put(new File(res, f[0]), f[1].getBytes());
		}
		AppRunner.click(AppRunner.dialog("のリソースファイルをダウンロードしますか"), 0);
		assertEquals(node.length + 2000, cdn.getNowDownloadCount());
		assertTrue(next());
	}

	/** B2: a current resver.dat skips the download and keeps the resources. */
	@Test
	public void currentVersionSkips() throws Exception {
		// A resver.dat of "1" matches the list's version folder, so the scene moves on at once and
		// a.png stays.
		Dl.put(new File(res, "resver.dat"), "1".getBytes());
		Dl.put(new File(res, "a.png"), "a".getBytes());
		Dl.show(act, cdn);
		assertTrue(act.getScene() instanceof GPItemIconDownloadScene);
		assertTrue(new File(res, "a.png").exists());
	}

	/** B2: a broken file gives the retry dialog; the retry fetches only what is left and leaves no dialog. */
	@Test
	public void failureRetryResumes() throws Exception {
		byte[] a = Dl.fill(1500, 'a'), b = Dl.fill(1000, 'b');
		csv(Dl.row("a.bin", a) + Dl.row("b.bin", b));
		Dl.put(new File(srv, "Resource/a.bin"), a);
		// b.bin is served with wrong bytes, so its check fails after a.bin has been stored.
		Dl.put(new File(srv, "Resource/b.bin"), Dl.fill(1000, 'x'));
		Dl.show(act, cdn);
		AppRunner.click(AppRunner.dialog("ダウンロードしますか"), 0);
		Dialog d = AppRunner.dialog("データが破損しています");
		assertTrue(new File(res, "a.bin").exists());
		assertFalse(new File(res, "b.bin").exists());
		// Removing a.bin from the server proves the retry doesn't fetch it again; b.bin is now
		// served correctly.
		new File(srv, "Resource/a.bin").delete();
		Dl.put(new File(srv, "Resource/b.bin"), b);
		AppRunner.click(d, 0);
		assertTrue(next());
		assertArrayEquals(b, Files.readAllBytes(new File(res, "b.bin").toPath()));
		assertNull(AppRunner.find("ダウンロード中です", null));
	}

	/** B2: the list can't be stored (a folder holds its name): the write-error dialog stays, nothing is read. */
	@Test
	public void listWriteFailStops() throws Exception {
		csv(Dl.row("a.bin", Dl.fill(10, 'a')));
		Dl.show(act, cdn);
		// A folder with the list's name keeps the list from being written, so the write-error
		// dialog shows and no read-error dialog follows.
		new File(res, "downloadlist.csv").mkdirs();
		AppRunner.dialog("保存先への書き込みに失敗しました");
		assertNull(AppRunner.find("データの読み込みに失敗しました", null));
	}

	/** B2: light mode, light chosen: stored, nothing fetched, next screen. */
	@Test
	public void lightChoiceSkipsFetch() throws Exception {
		cdn.setIsLight(true);
		// 3L << 29 is 1,610,612,736 bytes, 1.5 × 2^30, shown as 1.50GB.
		cdn.setResourceSize(3L << 29);
		Dl.show(act, cdn);
		Dialog d = AppRunner.dialog("高画質版でプレイするためには");
		assertTrue(AppRunner.text(d.getWindow().getDecorView()).contains("1.50GB"));
		// Button 0 keeps light. After the second dialog, mode 2 is stored and resver.dat is
		// written with nothing fetched.
		AppRunner.click(d, 0);
		AppRunner.click(AppRunner.dialog("高画質版に切り替える場合には"), 0);
		assertEquals(2, act.getSharedPreferences("resmode", 0).getInt("mode", 0));
		assertTrue(next());
		assertEquals("1", new String(Files.readAllBytes(new File(res, "resver.dat").toPath())));
	}

	/** B2: light mode, high chosen: the list is read and free space equal to the rest gives the no-space dialog, which closes the app. */
	@Test
	public void highChoiceNoSpace() throws Exception {
		byte[] a = Dl.fill(1500, 'a');
		csv(Dl.row("a.bin", a));
		// Free space equal to the 1500 bytes left to fetch is refused.
		AppRunner.Storage.free = a.length;
		cdn.setIsLight(true);
		Dl.show(act, cdn);
		// Button 1 picks high, which is stored as mode 1 before the no-space dialog.
		AppRunner.click(AppRunner.dialog("高画質版でプレイするためには"), 1);
		Dialog d = AppRunner.dialog("空き容量エラー");
		assertEquals(1, act.getSharedPreferences("resmode", 0).getInt("mode", 0));
		AppRunner.click(d, 0);
		assertTrue(act.isFinishing());
	}
}
