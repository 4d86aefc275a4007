/*
 * Holds one scrolling message and its start position, while a static total grows by each message's
 * measured width.
 */
package net.galrinia.gp.androidsdk.controller;

import android.graphics.Paint;

/**
 * マーキー(流れる)メッセージ.
 * setMsgで文字幅を測り全メッセージの合計幅に加える。表示位置はsetMsgの幅(右端)とY。start後は表示中。
 */
public class GPMarqueeMessage {
	/** 全メッセージの合計幅 */
	private static int _allSize;

	private String _msg;
	/** 表示開始X座標(表示幅の右端) */
	private int _x;
	private int _y;
	/** 文字幅 */
	private int _size;
	private boolean _running;

	public static void setAllSize(int size) { _allSize = size; }

	public void setMsg(String msg, int width, int y) {
		_msg = msg;
		_x = width;
		_y = y;
		// Width is measured with a fresh default Paint at text size 24, and every call adds to the
		// shared total, so reset the total with setAllSize before measuring a new set.
		Paint p = new Paint();
		p.setTextSize(24);
		_size = (int) p.measureText(msg);
		_allSize += _size;
	}

	public void start() { _running = true; }

	public void end() { _running = false; }

	public String getMsg() { return _msg; }
	public int getX() { return _x; }
	public int getY() { return _y; }
}
