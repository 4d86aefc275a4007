/*
 * Shared helpers for the Robolectric tests and the start command. launch and end bracket one
 * activity per test. A polling loop turns the main looper while the SDK's threads work, and the
 * dialog helpers find a showing dialog by its joined texts and press a button by index.
 */
package net.galrinia.gp.fu042001;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import java.util.function.BooleanSupplier;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.googleplay.xapk.XapkDownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * Runs the app under Robolectric as Android does: a device with mounted storage, the launcher activity through its
 * lifecycle, and the main looper turning while the SDK's threads work.
 */
public final class AppRunner {
	private AppRunner() {
	}

	/** The device's free space, which Robolectric lacks (registered in robolectric.properties). */
	@Implements(StorageManager.class)
	public static class Storage extends ShadowStorageManager {
		/**
		 * Public and static so that a test can set the free space; 1L << 40 bytes is 1 TiB.
		 */
		public static long free = 1L << 40;

		@Implementation
		protected UUID getUuidForPath(File path) {
			// Every path maps to the default volume, so getAllocatableBytes always answers with
			// free.
			return StorageManager.UUID_DEFAULT;
		}

		@Implementation
		protected long getAllocatableBytes(UUID uuid) {
			return free;
		}
	}

	/** The device's shared storage (where the OBB folder lives). */
	public static void mountStorage() {
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static ActivityController<fu042001> launched;

	/** Starts the launcher activity (created, started, resumed, visible) as in a new process: new stand-in server, no OBB list. */
	public static ActivityController<fu042001> launch() {
		mountStorage();
		// Static fields outlive one test in the same JVM, so they are set back to what a new
		// process starts with.
		reset(GPActivity.class, "_networkLocal", null);
		reset(XapkDownloaderService.class, "xapkFiles", new XapkDownloaderService.XapkFile[0]);
		// setup() runs create, start, postCreate, resume and visible; launched keeps the
		// controller for end().
		return launched = Robolectric.buildActivity(fu042001.class).setup();
	}

	/**
	 * Ends the last launched activity and its network thread, so that no timer tick or answer of one test runs in the
	 * next test's start (where the storage is not yet mounted).
	 */
	public static void end() {
		if (launched != null) {
			launched.get().getController().getNetwork().endRequest();
			launched.pause().stop().destroy();
			launched = null;
		}
	}

	/**
	 * A missing field raises AssertionError, so a renamed field fails the test at once instead of
	 * leaving old state behind.
	 */
	private static void reset(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Turns the main looper until the condition holds or the time runs out; returns the condition. */
	public static boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The looper is idled before the first check, so the condition is tested at least once
			// even when millis is 0.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The 20 ms pause lets the SDK's own threads run before the next turn.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for a showing dialog, other than old, whose texts contain s. */
	public static Dialog dialog(String s, Dialog old) {
		Dialog[] d = new Dialog[1];
		// A one-slot array carries the found dialog out of the lambda, which cannot assign a local
		// variable; the wait lasts at most 12 s.
		assertTrue(s, runUntil(() -> (d[0] = find(s, old)) != null, 12000));
		return d[0];
	}

	public static Dialog dialog(String s) {
		return dialog(s, null);
	}

	/** The showing dialog, other than old, whose texts contain s, or null. */
	public static Dialog find(String s, Dialog old) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs that were shown and then dismissed stay in getShownDialogs, hence the
			// isShowing check. Passing old lets a caller wait for a second dialog with the same
			// text.
			if (d != old && d.isShowing() && text(d.getWindow().getDecorView()).contains(s)) {
				return d;
			}
		}
		return null;
	}

	/** The texts of a view tree, each followed by "|". */
	public static String text(View v) {
		// A layout holding TextViews that read A and B gives "A|B|", so the texts of neighbouring
		// views never run into one another.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** A dialog's buttons, in layout order. */
	public static List<Button> buttons(Dialog d) {
		List<Button> out = new ArrayList<>();
		buttons(d.getWindow().getDecorView(), out);
		return out;
	}

	/**
	 * Depth-first, parent before children, which is the index order click uses; an n past the last
	 * button throws IndexOutOfBoundsException.
	 */
	private static void buttons(View v, List<Button> out) {
		if (v instanceof Button) {
			out.add((Button) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			buttons(((ViewGroup) v).getChildAt(i), out);
		}
	}

	public static void click(Dialog d, int n) {
		buttons(d).get(n).performClick();
	}
}
