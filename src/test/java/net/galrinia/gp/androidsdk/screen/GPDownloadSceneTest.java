/*
 * Exercises the download screen and the item icon download that follows it, under Robolectric with
 * GPDownloadScene and GPDownLoadSpeed instrumented. launch() builds a served icon tree under
 * files/gplocal/icon, holding a common list and an app list whose rows give each file's name,
 * expected length and CRC32, next to the bytes actually served. It then starts the app and waits
 * for the progress dialog to show a message. Tests place OBB files, sizes or an icon cache, set a
 * new GPDownloadScene and follow the dialogs through AppRunner. Methods run in name order, which
 * makes obbPresentThenIconsThenSimulator the last.
 */
package net.galrinia.gp.androidsdk.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.machine.ResourceDownloader;
import app.machine.SimulatorScene;
import app.startup.ObbConfig;
import app.startup.VersionHolder;
import app.version.AppVersion;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(instrumentedPackages = {
		"net.galrinia.gp.androidsdk.screen.GPDownloadScene", "net.galrinia.gp.androidsdk.util.GPDownLoadSpeed"})
public class GPDownloadSceneTest {
	// Root of the served icon tree; launch sets it before row() writes files there.
	File icon;

	@After
	public void tearDown() {
		AppRunner.end();
	}

	fu042001 launch() throws Exception {
		icon = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gplocal/icon");
		File cl = new File(icon, "common/1"), ul = new File(icon, "fu042001/1/Android");
		cl.mkdirs();
		ul.mkdirs();
		// The common files serve exactly what the list expects. resU00000.bin is listed as "BB"
		// but served as "XX", so its CRC32 check fails until a test writes it again.
		Files.write(new File(cl, "downloadlist.csv").toPath(), (row("csresC.node.bin", "0,a.png,3\n", "0,a.png,3\n")
				+ row("resC00000.bin", "AAA", "AAA")).getBytes());
		Files.write(new File(ul, "downloadlist.csv").toPath(), (row("csresU.node.bin", "0,b.png,2\n", "0,b.png,2\n")
				+ row("resU00000.bin", "BB", "XX")).getBytes());
		fu042001 act = AppRunner.launch().get();
		assertTrue(AppRunner.runUntil(() -> progress() != null && shadowOf(progress()).getMessage().length() > 0, 5000));
		return act;
	}

	/** The last progress dialog shown. */
	static ProgressDialog progress() {
		// Keeps the last ProgressDialog among all shown dialogs; null if none was shown.
		ProgressDialog p = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			p = d instanceof ProgressDialog ? (ProgressDialog) d : p;
		}
		return p;
	}

	// Writes the served bytes under name and returns "name,length,crc32" computed from data. For
	// example, row("resU00000.bin", "BB", "XX") lists length 2 and the CRC of "BB" while serving
	// "XX".
	String row(String name, String data, String served) throws Exception {
		Files.write(new File(icon, name).toPath(), served.getBytes());
		CRC32 c = new CRC32();
		c.update(data.getBytes());
		return name + "," + data.length() + "," + c.getValue() + "\n";
	}

	// Level 0 stores the entry uncompressed, so the data bytes appear verbatim in the archive;
	// deliveredObbCheckAndUnzip relies on this to corrupt them.
	static byte[] zip(String name, byte[] data) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.setLevel(0);
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.close();
		return b.toByteArray();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** B1: delivered OBB files: check-only fails on the app's sizes, a bad CRC is data-broken, good zips unzip -> icon screen. */
	@Test
	public void deliveredObbCheckAndUnzip() throws Exception {
		fu042001 act = launch();
		byte[] a = "main-entry-data".getBytes(), main = zip("d/a.bin", a), patch = zip("d/b.bin", "patch".getBytes());
		File m = new File(ObbConfig.getObbPath(0)), p = new File(ObbConfig.getObbPath(1));
		Files.write(m.toPath(), main);
		Files.write(p.toPath(), patch);
		ResourceDownloader rd = (ResourceDownloader) GPInfoStorage.downloadIF;
		// The sizes match the written files, yet before setDownloadType(false) the scene shows the
		// generic error dialog.
		rd.setMainSize(main.length);
		rd.setPatchSize(patch.length);
		rd.initialize(act);
		act.setScene(new GPDownloadScene(act));
		AppRunner.dialog("エラー\nエラーが発生しました。");
		rd.setDownloadType(false);
		byte[] bad = main.clone();
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the stored
		// entry data, whose lowest bit is flipped to break its CRC.
		bad[new String(main, "ISO-8859-1").indexOf("main-entry")] ^= 1;
		Files.write(m.toPath(), bad);
		act.setScene(new GPDownloadScene(act));
		AppRunner.dialog("データ破損エラー");
		// With the good file back, both archives unzip, the screen moves to icons and both OBB
		// files are deleted.
		Files.write(m.toPath(), main);
		act.setScene(new GPDownloadScene(act));
		AppRunner.dialog("ダウンロード\n");
		assertTrue(act.getScene() instanceof GPItemIconDownloadScene);
		assertArrayEquals(a, Files.readAllBytes(new File(rd.getResFolderPath(), "d/a.bin").toPath()));
		assertTrue(new File(rd.getResFolderPath(), "d/b.bin").isFile());
		assertFalse(m.exists() || p.exists());
	}

	/** A3/B1: a needed download meets the licence refusal (shown in the progress dialog, whose button ends the app); status text shows speed (of what arrives, not of a part on disk before), percent and time left. */
	@Test
	public void downloadRefusedAndStatus() throws Exception {
		AppRunner.mountStorage();
		VersionHolder.appVersion = new AppVersion();
		ObbConfig.init(RuntimeEnvironment.getApplication());
		// The main OBB starts at 1 MiB; with sizes of 3 MiB and 1 MiB the total is 4 MiB.
		new File(ObbConfig.getObbPath(0)).getParentFile().mkdirs();
		new RandomAccessFile(ObbConfig.getObbPath(0), "rw").setLength(1 << 20);
		fu042001 act = launch();
		ProgressDialog pd = progress();
		assertEquals(act.getString(R.string.state_failed_unlicensed), shadowOf(pd).getMessage());
		TextView st = act.findViewById(R.id.startingad_status);
		ResourceDownloader rd = (ResourceDownloader) GPInfoStorage.downloadIF;
		rd.setMainSize(3 << 20);
		rd.setPatchSize(1 << 20);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		// 548864 bytes arrive over 16 s, which is 34304 B/s, shown as 33KB/s. Done is 1597440 of
		// 4194304 bytes, or 38%. The 2596864 bytes left take about 75 s, shown as 1 min 15 s. The
		// first 1 MiB does not count toward the speed.
		new RandomAccessFile(ObbConfig.getObbPath(0), "rw").setLength((1 << 20) + 548864);
		// After only 2 s the status still reports that the time left is being measured.
		assertTrue(AppRunner.runUntil(() -> st.getText().toString().endsWith("残り時間計測中"), 3000));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(14));
		assertTrue(AppRunner.runUntil(() -> st.getText().toString().endsWith(" 33KB/s\n38% 残り約1分15秒"), 3000));
		assertTrue(pd.isShowing());
		Button quit = pd.getButton(Dialog.BUTTON_NEGATIVE);
		assertEquals("アプリ終了", quit.getText().toString());
		quit.performClick();
		assertTrue(AppRunner.runUntil(act::isFinishing, 1000));
	}

	/** The OBB files delivered with the sizes the app's version names, then the download screen. */
	static void obbPresent(fu042001 act) throws Exception {
		// The version's sizes must equal the file lengths: 10 bytes for main and 5 for patch.
		VersionHolder.appVersion.mainSize = 10;
		VersionHolder.appVersion.patchSize = 5;
		new RandomAccessFile(ObbConfig.getObbPath(0), "rw").setLength(10);
		new RandomAccessFile(ObbConfig.getObbPath(1), "rw").setLength(5);
		act.setScene(new GPDownloadScene(act));
	}

	/** A2/A4/A5: OBB present -> icons (size dialog, CRC32 failure, retry, files, resver.dat) -> simulator, its requests unanswered (runs last). */
	@Test
	public void obbPresentThenIconsThenSimulator() throws Exception {
		fu042001 act = launch();
		obbPresent(act);
		assertTrue(act.getScene() instanceof GPItemIconDownloadScene);
		// Confirming the size dialog starts the icon download; the bad resU00000.bin then fails
		// its CRC32. The served bytes are corrected before the retry is pressed.
		AppRunner.click(AppRunner.dialog("ダウンロード\n0.00MB"), 0);
		Dialog d = AppRunner.dialog("ダウンロード失敗");
		row("resU00000.bin", "BB", "BB");
		AppRunner.click(d, 0);
		// Runs main-looper tasks one at a time and sleeps 10 ms when idle so background work can
		// post, for up to 500 rounds, stopping once the simulator scene is set.
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 500 && !(act.getScene() instanceof SimulatorScene); i++) {
			if (l.isIdle()) {
				Thread.sleep(10);
			} else {
				l.runOneTask();
			}
		}
		assertTrue(act.getScene() instanceof SimulatorScene);
		// Both icon sets are unpacked, and each resver.dat holds "1", the version folder of its
		// list.
		File dir = new File(act.getFilesDir(), "Icon");
		assertEquals("AAA", read(new File(dir, "common/a.png")));
		assertEquals("BB", read(new File(dir, GPInfoStorage.appCode + "/b.png")));
		assertEquals("1", read(new File(dir, "common/resver.dat")));
		assertEquals("1", read(new File(dir, GPInfoStorage.appCode + "/resver.dat")));
	}

	/** A4: common icons at the served version, unpack state in Icon/common stopped at segment 1; only the app's list is fetched -> size dialog. */
	@Test
	public void commonIconsHeldAppListOnly() throws Exception {
		// Pre-seeds Icon/common at version 1 with a node list naming two files, of which only
		// a.png is present.
		File c = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Icon/common");
		c.mkdirs();
		Files.write(new File(c, "resver.dat").toPath(), "1".getBytes());
		Files.write(new File(c, "csresC.node.bin").toPath(), "0,a.png,3\n1,c.png,1\n".getBytes());
		Files.write(new File(c, "a.png").toPath(), "AAA".getBytes());
		fu042001 act = launch();
		obbPresent(act);
		AppRunner.dialog("ダウンロード\n0.00MB");
	}

	/** A3: the OBB files arrive after the screen found them missing: the downloader finds them, closes its progress dialog and goes on. */
	@Test
	public void filesArriveBeforeDownloader() throws Exception {
		fu042001 act = launch();
		VersionHolder.appVersion.mainSize = 10;
		VersionHolder.appVersion.patchSize = 5;
		// The scene starts before the OBB files exist; the files created next must still be found.
		act.setScene(new GPDownloadScene(act));
		new RandomAccessFile(ObbConfig.getObbPath(0), "rw").setLength(10);
		new RandomAccessFile(ObbConfig.getObbPath(1), "rw").setLength(5);
		assertTrue(AppRunner.runUntil(() -> act.getScene() instanceof GPItemIconDownloadScene && !progress().isShowing(), 3000));
	}
}
