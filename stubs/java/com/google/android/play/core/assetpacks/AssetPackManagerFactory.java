// Stand-in for Play Core's Play Asset Delivery (AssetPackManagerFactory and the AssetPackManager it
// gives): serves asset packs from a folder on this machine named by the system property gp.pad.dir
// (default <filesDir>/gppad); a pack is a subfolder. States and sizes come from its files. fetch
// copies a pack to <filesDir>/assetpacks/<pack> with DOWNLOADING updates, then COMPLETED (FAILED
// when it cannot be copied); a pack is on the device (has a location) once that copy is complete.
// As on Play, a pack above 150 MB on a metered network waits (WAITING_FOR_WIFI) until
// showCellularDataConfirmation is accepted or the network is no longer metered. Listeners run on
// the main thread. Without the folder (the store out of reach, as with no network) getPackStates fails.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetPackManagerFactory {
	private static LocalAssetPackManager _instance;

	/** One manager per application, as on Play */
	public static synchronized AssetPackManager getInstance(Context context) {
		if (_instance == null || _instance._context != context.getApplicationContext()) {
			_instance = new LocalAssetPackManager(context.getApplicationContext());
		}
		return _instance;
	}
}

class LocalAssetPackManager implements AssetPackManager {
	// AssetPackStatus.NOT_INSTALLED of the library
	private static final int NOT_INSTALLED = 8;
	private static final long CELLULAR_LIMIT = 150L << 20;
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	final Context _context;
	private final ExecutorService _worker = Executors.newSingleThreadExecutor();
	private final List<AssetPackStateUpdateListener> _listeners = new CopyOnWriteArrayList<>();
	private boolean _cellularOk;

	LocalAssetPackManager(Context context) {
		_context = context;
	}

	private File src(String name) {
		return new File(System.getProperty("gp.pad.dir", _context.getFilesDir() + "/gppad"), name);
	}

	private File dst(String name) {
		return new File(_context.getFilesDir(), "assetpacks/" + name);
	}

	private static long size(File f) {
		File[] files = f.listFiles();
		if (files == null) {
			return f.length();
		}
		long n = 0;
		for (File c : files) {
			n += size(c);
		}
		return n;
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	private AssetPackStates states(List<String> names) {
		Map<String, AssetPackState> map = new HashMap<>();
		for (String name : names) {
			File src = src(name);
			boolean done = dst(name).isDirectory();
			if (done || src.isDirectory()) {
				long total = size(src.isDirectory() ? src : dst(name));
				map.put(name, new AssetPackState(name, done ? AssetPackStatus.COMPLETED : NOT_INSTALLED, done ? total : 0, total));
			}
		}
		return new AssetPackStates(map);
	}

	private void post(AssetPackState state) {
		MAIN.post(() -> {
			for (AssetPackStateUpdateListener l : _listeners) {
				l.onStateUpdate(state);
			}
		});
	}

	@Override
	public Task<AssetPackStates> getPackStates(List<String> packNames) {
		LocalTask<AssetPackStates> task = new LocalTask<>();
		if (src("").isDirectory()) {
			task.complete(states(packNames));
		} else {
			task.fail(new RuntimeException("network error"));
		}
		return task;
	}

	@Override
	public Task<AssetPackStates> fetch(List<String> packNames) {
		final List<String> names = new ArrayList<>(packNames);
		_worker.execute(() -> {
			for (String name : names) {
				copy(name);
			}
		});
		return new LocalTask<>(states(names));
	}

	/**
	 * Play passes a pack through PENDING and TRANSFERRING on its way to COMPLETED. This copy posts
	 * only WAITING_FOR_WIFI, DOWNLOADING, and then COMPLETED or FAILED.
	 */
	private void copy(String name) {
		File src = src(name);
		File dst = dst(name);
		long total = size(dst.isDirectory() ? dst : src);
		if (!dst.isDirectory()) {
			File tmp = new File(dst.getPath() + ".tmp");
			try {
				if (total > CELLULAR_LIMIT && metered()) {
					post(new AssetPackState(name, AssetPackStatus.WAITING_FOR_WIFI, 0, total));
					synchronized (this) {
						while (!_cellularOk && metered()) {
							wait(1000);
						}
					}
				}
				delete(tmp);
				copyTree(src, tmp, name, total, new long[1]);
				if (!tmp.renameTo(dst)) {
					throw new IOException(dst.getPath());
				}
			} catch (Exception e) {
				delete(tmp);
				post(new AssetPackState(name, AssetPackStatus.FAILED, 0, total));
				return;
			}
		}
		post(new AssetPackState(name, AssetPackStatus.COMPLETED, total, total));
	}

	private void copyTree(File from, File to, String name, long total, long[] done) throws IOException {
		File[] files = from.listFiles();
		if (files == null || !to.mkdirs()) {
			throw new IOException(from.getPath());
		}
		byte[] buf = new byte[1 << 20];
		for (File f : files) {
			File t = new File(to, f.getName());
			if (f.isDirectory()) {
				copyTree(f, t, name, total, done);
				continue;
			}
			try (InputStream in = new FileInputStream(f); OutputStream out = new FileOutputStream(t)) {
				for (int r; (r = in.read(buf)) > 0; ) {
					out.write(buf, 0, r);
					done[0] += r;
					post(new AssetPackState(name, AssetPackStatus.DOWNLOADING, done[0], total));
				}
			}
		}
	}

	private boolean metered() {
		try {
			return ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Task<Void> removePack(String packName) {
		delete(dst(packName));
		return new LocalTask<>(null);
	}

	@Override
	public AssetPackLocation getPackLocation(String packName) {
		return dst(packName).isDirectory() ? new AssetPackLocation() : null;
	}

	@Override
	public void registerListener(AssetPackStateUpdateListener listener) {
		_listeners.add(listener);
	}

	@Override
	public Task<Integer> showCellularDataConfirmation(Activity activity) {
		final LocalTask<Integer> task = new LocalTask<>();
		activity.runOnUiThread(() -> {
			DialogInterface.OnClickListener l = (d, which) -> {
				boolean ok = which == DialogInterface.BUTTON_POSITIVE;
				if (ok) {
					synchronized (LocalAssetPackManager.this) {
						_cellularOk = true;
						LocalAssetPackManager.this.notifyAll();
					}
				}
				task.complete(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			};
			// Play shows its own confirmation screen; this stub shows a plain AlertDialog that
			// cannot be cancelled and carries its own texts. It still completes with RESULT_OK or
			// RESULT_CANCELED.
			new AlertDialog.Builder(activity)
					.setMessage("モバイルデータ通信でダウンロードしますか？")
					.setPositiveButton("OK", l)
					.setNegativeButton("キャンセル", l)
					.setCancelable(false)
					.show();
		});
		return task;
	}

	/** A task that completes once; its listeners are posted to the main thread. */
	static class LocalTask<T> extends Task<T> {
		private boolean _done;
		private T _result;
		private RuntimeException _error;
		private final List<Runnable> _waiting = new ArrayList<>();

		LocalTask() {
		}

		LocalTask(T result) {
			complete(result);
		}

		synchronized void complete(T result) {
			_result = result;
			_done = true;
			for (Runnable r : _waiting) {
				MAIN.post(r);
			}
			_waiting.clear();
		}

		synchronized void fail(RuntimeException error) {
			_error = error;
			complete(null);
		}

		private synchronized Task<T> then(Runnable r) {
			if (_done) {
				MAIN.post(r);
			} else {
				_waiting.add(r);
			}
			return this;
		}

		@Override
		public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
			return then(() -> listener.onComplete(this));
		}

		@Override
		public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
			return then(() -> listener.onSuccess(_result));
		}

		@Override
		public synchronized T getResult() {
			if (!_done) {
				throw new IllegalStateException("Task is not yet complete");
			}
			// A failed task throws its stored exception itself, whereas Play Core's getResult
			// wraps it in a RuntimeExecutionException.
			if (_error != null) {
				throw _error;
			}
			return _result;
		}
	}
}
