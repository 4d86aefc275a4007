/*
 * Holds one mission's definition and saved progress, and computes its current count and completion
 * percentage, preferring live custom data from the GPController over the stored count.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * マイベスト(ミッション)情報.
 */
public class GPMyreco {
	private int _no;
	private String _title;
	private String _detail;
	private int _kind;
	/** 数える台のカスタムデータのキー(0はアイテム使用数) */
	private int _check1;
	private int _check2;
	/** 達成条件数 */
	private int _condition1;
	private int _condition2;
	private int _hidden;
	private String _rank;
	private String _reward;
	/** 現在数 */
	private int _num;
	/** 達成済みなら0以外 */
	private int _clear;
	/** 表示順(1始まり) */
	private int _order;

	public GPMyreco(int no, String title, String detail, int kind, int check1, int check2, int condition1,
			int condition2, int hidden, String rank, String reward, int num, int clear, int order) {
		_no = no;
		_title = title;
		_detail = detail;
		_kind = kind;
		_check1 = check1;
		_check2 = check2;
		_condition1 = condition1;
		_condition2 = condition2;
		_hidden = hidden;
		_rank = rank;
		_reward = reward;
		_num = num;
		_clear = clear;
		_order = order;
	}

	public int getNo() { return _no; }
	/** 表示番号 */
	public int getLookNo() { return _order; }
	public String getTitle() { return _title; }
	public String getDetail() { return _detail; }
	public String getRank() { return _rank; }
	public String getReward() { return _reward; }
	public boolean isClear() { return _clear != 0; }
	/** 現在数: 遊技で更新される台のカスタムデータ(check1のキー)、無ければ16000の値 */
	public int getNowNum(GPController controller) {
		// A null from getCustomData means the key has no live value, so the stored _num is used.
		Integer n = controller.getCustomData(_check1);
		return n != null ? n : _num;
	}

	public int getClearNum(GPController controller) { return _condition1; }

	/** 達成率(0-100) */
	public int getClearState(GPController controller) {
		// A cleared mission reports 100 whatever its count.
		if (isClear()) {
			return 100;
		}
		int clearNum = getClearNum(controller);
		// Integer division truncates and the result is clamped to 0..100, e.g. 3 of 8 gives 37 and
		// 10 of 8 gives 100; a target of 0 or less gives 0.
		return clearNum <= 0 ? 0 : Math.max(0, Math.min(100, getNowNum(controller) * 100 / clearNum));
	}
}
