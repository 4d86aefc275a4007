/*
 * Measures average download speed from the byte counter of GPInfoStorage.downloadIF. The counter
 * and the time are sampled at start, and again at stop or at each query. While running, the rate
 * uses the current time and count; after stop, it stays fixed at the stopped values.
 */
package net.galrinia.gp.androidsdk.util;

import net.galrinia.gp.androidsdk.controller.GPDownloadIF;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;

/**
 * ダウンロード速度の計測。ダウンロード済みバイト数はGPInfoStorage.downloadIFから読む
 */
public class GPDownLoadSpeed {
	private long _startTime;
	private long _startCount;
	private long _stopTime;
	private long _stopCount;
	private boolean _run = false;

	/** 計測開始 */
	public void start() {
		_startTime = System.currentTimeMillis();
		_startCount = getCount();
		_run = true;
	}

	/** 計測終了(以後は終了時点の速度を返す) */
	public void stop() {
		_stopTime = System.currentTimeMillis();
		_stopCount = getCount();
		_run = false;
	}

	/** 開始からの平均速度(バイト/秒)。未計測なら0 */
	public long bytePerSec() {
		long time = (_run ? System.currentTimeMillis() : _stopTime) - _startTime;
		long count = (_run ? getCount() : _stopCount) - _startCount;
		// Before any start, both differences are 0. Zero elapsed time or a counter that did not
		// grow returns 0 instead of dividing.
		if (time <= 0 || count <= 0) {
			return 0;
		}
		// For example, 2,097,152 bytes over 4,000 ms gives 524,288 bytes/s, which toString shows
		// as 512KB/s.
		return count * 1000 / time;
	}

	/** 画面表示用の速度文字列 */
	@Override
	public String toString() {
		return " " + (bytePerSec() / 1024) + "KB/s";
	}

	private static long getCount() {
		GPDownloadIF downloadIF = GPInfoStorage.downloadIF;
		// When no downloader is registered, the count is 0 bytes.
		return downloadIF == null ? 0 : downloadIF.getNowDownloadCount();
	}
}
