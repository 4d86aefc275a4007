/*
 * Records one rotation count and coin difference, numbered in creation order for sorting.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * スランプデータ(回転数ごとの差枚数). 12003のslump_conditionとして "回転数:差枚数" で送る。
 */
public class GPSlumpData {
	private static int _count;

	/** 作成順 */
	final int _no;
	private int _rot;
	private int _coin;

	public GPSlumpData(int rot, int coin) {
		synchronized (GPSlumpData.class) {
			// The class lock keeps the numbers unique and increasing across threads.
			_no = ++_count;
		}
		_rot = rot;
		_coin = coin;
	}

	@Override
	public String toString() {
		return _rot + ":" + _coin;
	}
}
