package net.galrinia.gp.fu042001;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
		public static long free = 1L << 40;

		@Implementation
		protected UUID getUuidForPath(File path) {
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
