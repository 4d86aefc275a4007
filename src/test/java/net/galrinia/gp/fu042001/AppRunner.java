package net.galrinia.gp.fu042001;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app under Robolectric as Android does: a device with mounted storage, the launcher activity through its
 * lifecycle, and the main looper turning while the SDK's threads work.
 */
public final class AppRunner {
	private AppRunner() {
	}

	/** The device's shared storage (where the OBB folder lives). */
	public static void mountStorage() {
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the launcher activity (created, started, resumed, visible). */
	public static ActivityController<fu042001> launch() {
		mountStorage();
		return Robolectric.buildActivity(fu042001.class).setup();
	}

	/** Turns the main looper until the condition holds or the time runs out; returns the condition. */
	public static boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
