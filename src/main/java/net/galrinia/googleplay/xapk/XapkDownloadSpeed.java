/*
 * Measures this app's download rate. start() records the uptime clock and the bytes received by
 * the app's UID, and stop() freezes the end point. toString() divides the byte difference by the
 * elapsed milliseconds, and while not stopped it uses the current counters.
 */
package net.galrinia.googleplay.xapk;

import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;

/**
 * ダウンロード速度の計測 (start()からこのアプリが受信したバイト数を経過時間で割る)
 */
public class XapkDownloadSpeed {
	private long _startTime;
	private long _startBytes;
	/**
	 * -1 means not stopped, so toString keeps reading live values; start() sets it back so a
	 * reused instance measures afresh.
	 */
	private long _endTime = -1;
	private long _endBytes;

	public void start() {
		_startTime = SystemClock.elapsedRealtime();
		_startBytes = rxBytes();
		_endTime = -1;
	}

	public void stop() {
		_endTime = SystemClock.elapsedRealtime();
		_endBytes = rxBytes();
	}

	/** 速度の文字列 (KB/s) */
	@Override
	public String toString() {
		boolean running = _endTime < 0;
		long time = (running ? SystemClock.elapsedRealtime() : _endTime) - _startTime;
		long bytes = (running ? rxBytes() : _endBytes) - _startBytes;
		// Example: 512000 bytes over 2000 ms gives 512000*1000/1024/2000 = 250.0KB/s; zero elapsed
		// time prints 0.0KB/s.
		return String.format("%.1fKB/s", time > 0 ? bytes * 1000f / 1024f / time : 0f);
	}

	private static long rxBytes() {
		long bytes = TrafficStats.getUidRxBytes(Process.myUid());
		return bytes < 0 ? 0 : bytes;
	}
}
