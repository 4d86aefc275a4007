/*
 * Drives a sequential download queue: execute builds it, next asks the controller for the head
 * row, and onResponse verifies, stores or unpacks that body before moving on. The head of the
 * queue is always the row in flight. done and fail run on the UI thread, and subclasses redirect
 * output, progress and results through outDir, progress, done and fail.
 */
package net.galrinia.gp.androidsdk.csres;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.controller.GPResourceCDNDownloader;
import net.galrinia.gp.androidsdk.network.GPNetworkListenerIF;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * Fetches, one after the other through the controller's plain GET, the node files (*.node.bin)
 * not on disk yet and then the remaining rows of downloadlist.csv, each from its row's URL.
 * A body must have the row's size and CRC32. A segment (res%05d.bin) whose node file is on disk
 * is unpacked into the output directory and never stored itself; any other file is stored as
 * Resource/<name>. Finished rows leave the remaining list, so a retry goes on from there.
 */
public class GPResDL_CDN implements GPNetworkListenerIF {
	protected GPActivity _activity;
	private GPResourceCDNDownloader _owner;
	private ArrayList<GPResCSVInfo> _allList;
	private ArrayList<GPResCSVInfo> _remainList;
	private ArrayList<GPResCSVInfo> _queue = new ArrayList<GPResCSVInfo>();
	// 保存先
	protected String _dir;

	public GPResDL_CDN(GPActivity activity, GPResourceCDNDownloader owner, ArrayList<GPResCSVInfo> uniqueResourceList, ArrayList<GPResCSVInfo> remainDownloadList, boolean retry) {
		// Resources go under the app's external files directory, in a folder named Resource.
		this(activity, uniqueResourceList, remainDownloadList, activity.getExternalFilesDir("Resource").getPath());
		_owner = owner;
	}

	protected GPResDL_CDN(GPActivity activity, ArrayList<GPResCSVInfo> allList, ArrayList<GPResCSVInfo> remainList, String dir) {
		_activity = activity;
		_allList = allList;
		_remainList = remainList;
		_dir = dir;
	}

	public void execute() {
		for (GPResCSVInfo info : _allList) {
			// Node files are queued first so that segments fetched later find them. File.length
			// gives 0 for a missing file, so absent or wrong-sized node files are fetched again.
			// contains compares by identity here, so rows must be the same objects in both lists.
			if (info._resName.endsWith(".node.bin") && !_remainList.contains(info) && new File(_dir, info._resName).length() != info._filesize) {
				_queue.add(info);
			}
		}
		_queue.addAll(_remainList);
		next();
	}

	private void next() {
		if (_queue.isEmpty()) {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					done();
				}
			});
		} else {
			_activity.getController().requestTransUriGet(this, _queue.get(0)._url);
		}
	}

	@Override
	public boolean onResponse(GPNetworkRequest request) {
		final GPResCSVInfo info = _queue.get(0);
		byte[] data = request.getResponseData();
		// A null body is treated as empty and checked like any other body.
		if (data == null) {
			data = new byte[0];
		}
		CRC32 crc = new CRC32();
		crc.update(data);
		LogUtil.d("csres", "downloaded " + info._resName + " size:" + data.length + " crc:" + crc.getValue());
		// 破損 (0:サイズ 1:CRC) / 書き込み失敗
		int err = data.length != info._filesize ? 0 : crc.getValue() != info._crc ? 1 : -1;
		if (err < 0) {
			try {
				String name = info._resName;
				unpack unpacker = new unpack();
				// Cutting off the 9 characters of digits and .bin leaves the prefix, so
				// resC00012.bin looks for csresC.node.bin; without that node file the segment is
				// written out whole.
				if (name.matches("res[CU]?\\d{5}\\.bin") && unpacker.open(_dir + "/cs" + name.substring(0, name.length() - 9) + ".node.bin")) {
					if (!unpacker.resegmentation(data, name, outDir(name))) {
						err = 2;
					}
				} else {
					FileOutputStream os = new FileOutputStream(new File(_dir, name));
					try {
						os.write(data);
					} finally {
						os.close();
					}
				}
			} catch (Exception e) {
				err = 2;
			}
		}
		// On failure the row stays at the head of the queue and in the remaining list, and no
		// further request is made.
		if (err >= 0) {
			final int kind = err;
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fail(info, kind);
				}
			});
			return true;
		}
		_queue.remove(0);
		_remainList.remove(info);
		// Progress grows by the row's expected size, which equals the body length once the check
		// has passed.
		progress(info._filesize);
		next();
		return true;
	}

	/** 展開先 */
	protected String outDir(String segmentName) {
		return _dir;
	}

	/** 進捗 (バイト数を加算) */
	protected void progress(long size) {
		long now = _owner.get_nowDownloadCnt() + size;
		_owner.set_nowDownloadCnt(now);
		_owner.set_nowProgressCnt((int) (now >> 10));
		_owner.updateProgressBar();
	}

	/** 完了 (UIスレッド) */
	protected void done() {
		_owner.endProgressBar();
	}

	/** 失敗 (UIスレッド) kind 0:サイズ 1:CRC (再試行可) 2:書き込み失敗 */
	protected void fail(GPResCSVInfo info, int kind) {
		_owner.createDialog(_activity, info, kind < 2 ? new GPResDLErrorInfo(1, kind) : new GPResDLErrorInfo(2, -1), kind < 2);
	}
}
