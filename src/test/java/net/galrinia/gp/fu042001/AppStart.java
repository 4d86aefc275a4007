/*
 * For 15 s the start method turns the main looper in half-second steps and reacts to what changed.
 * A new scene has its texts printed, and a simulator scene is also driven by play with the GL
 * calls and taps a device would supply. A new showing dialog is printed and answered. With
 * -Dobb=present it first writes OBB files and icon download lists into the app's files folder.
 */
package net.galrinia.gp.fu042001;

import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.startup.ObbConfig;
import app.startup.VersionHolder;
import app.version.AppVersion;
import net.galrinia.gp.androidsdk.GPScene;
import net.galrinia.gp.androidsdk.GPSimulatorSceneBase;

/**
 * The start command (not a test; the test command does not run it): starts the app under Robolectric as Android does
 * and prints what each screen it reaches shows. See README.md. -Dobb=present puts OBB files of the expected sizes in
 * the OBB folder first (resources already delivered); without it the app goes to the OBB download.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRunner.mountStorage();
		if ("present".equals(System.getProperty("obb"))) {
			// appVersion must exist before its sizes are read; the OBB files are then made exactly
			// mainSize and patchSize bytes long.
			VersionHolder.appVersion = new AppVersion();
			ObbConfig.init(org.robolectric.RuntimeEnvironment.getApplication());
			sparse(ObbConfig.getObbPath(0), VersionHolder.appVersion.mainSize);
			sparse(ObbConfig.getObbPath(1), VersionHolder.appVersion.patchSize);
			// the stand-in game server's item icons: one icon for all machines, one for this one
			File icon = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "gplocal/icon");
			// Each list names one file. For "common icon" the line is c.png, then 11 (its length),
			// then its CRC32, as built in serve.
			serve(icon, "common/1/downloadlist.csv", "c.png", "common icon");
			serve(icon, "fu042001/1/Android/downloadlist.csv", "u.png", "machine icon");
		}
		// Built directly rather than through AppRunner.launch; storage was already mounted above.
		fu042001 act = org.robolectric.Robolectric.buildActivity(fu042001.class).setup().get();
		GPScene shown = null;
		Dialog dialog = null;
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// The condition never holds, so this only turns the looper for 500 ms.
			AppRunner.runUntil(() -> false, 500);
			if (act.getScene() != shown) {
				shown = act.getScene();
				print("screen: " + shown.getClass().getSimpleName(), act.getWindow().getDecorView());
				if (shown instanceof GPSimulatorSceneBase) {
					play(act);
					print("screen after 3 taps: " + shown.getClass().getSimpleName(), act.getWindow().getDecorView());
				}
			}
			// Only the latest dialog is examined, so a dialog that is replaced within one
			// half-second turn is never printed.
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d != dialog && d.isShowing()) {
				dialog = d;
				print("dialog: " + d.getClass().getSimpleName(), d.getWindow().getDecorView());
				// the player answers with the dialog's first button
				View b = button(d.getWindow().getDecorView());
				if (b != null) {
					System.out.println("   (pressed its first button " + ((TextView) b).getText() + ")");
					b.performClick();
				}
			}
		}
		print("last screen: " + act.getScene().getClass().getSimpleName() + (act.isFinishing() ? " (app ended)" : ""),
				act.getWindow().getDecorView());
	}

	private static void sparse(String path, long size) throws Exception {
		// setLength gives the file its full size without writing the data itself, so large OBB
		// sizes cost little time.
		new File(path).getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
			f.setLength(size);
		}
	}

	private static void serve(File dir, String list, String name, String data) throws Exception {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(data.getBytes());
		new File(dir, list).getParentFile().mkdirs();
		java.nio.file.Files.write(new File(dir, name).toPath(), data.getBytes());
		// data.length() counts chars, which equals the byte count only while data is ASCII, as
		// both strings passed here are.
		java.nio.file.Files.write(new File(dir, list).toPath(),
				(name + "," + data.length() + "," + crc.getValue() + "\n").getBytes());
	}

	/** The GL thread's part (none runs under Robolectric): surface, frames, and three taps on the game view. */
	private static void play(fu042001 act) {
		// The controller's listener is used as the renderer; its GL calls get null for the GL
		// objects, and the surface is 750 by 1334.
		GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) act.getController().getListenerInstance();
		View game = find(act.getWindow().getDecorView());
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 750, 1334);
		for (int i = 0; i < 3; i++) {
			for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				long t = SystemClock.uptimeMillis();
				game.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 300, 600, 0));
			}
			// Five frames, then 300 ms of looper turns, follow each tap, so each tap is drawn and
			// handled before the next one.
			for (int f = 0; f < 5; f++) {
				r.onDrawFrame(null);
			}
			AppRunner.runUntil(() -> false, 300);
		}
		System.out.println("medals: " + act.getController().getTotalMedal() + ", games: "
				+ act.getController().getUserTotalNowRot());
	}

	private static View button(View v) {
		// An invisible or gone view hides its whole subtree, so no button under it is pressed.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof android.widget.Button) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View b = button(((ViewGroup) v).getChildAt(i));
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private static View find(View v) {
		if (v instanceof GLSurfaceView) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static void print(String title, View root) {
		System.out.println("== " + title);
		texts(root);
	}

	private static void texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Lines after the first are indented the same way, so multi-line texts stay under
			// their heading.
			System.out.println("   " + ((TextView) v).getText().toString().replace("\n", "\n   "));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
