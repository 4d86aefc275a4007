/*
 * Carries one server-side reservation step as code, type, value and status strings. The two
 * factories fix the type code and start the status at STAT_NEW, and setStat replaces the status as
 * replies come in.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * シーケンス情報.
 * 購入・アイテム使用の予約から確定までをサーバと引き継ぐ。状態(stat)は応答ごとに更新される。
 */
public class GPSequence {
	/** 予約前の状態 */
	public static final String STAT_NEW = "0";

	private String _code;
	private String _type;
	private String _value;
	private String _stat;

	public GPSequence(String code, String type, String value, String stat) {
		_code = code;
		_type = type;
		_value = value;
		_stat = stat;
	}

	/** 購入予約シーケンス (code=予約ロットID, value=ロット) */
	public static GPSequence createBuyResvSeq(String lot, String resvLotId) {
		return new GPSequence(resvLotId, "13000", lot, STAT_NEW);
	}

	/** アイテム使用予約シーケンス (code=コード, value=アイテムID) */
	public static GPSequence createUseItemResvSeq(String id, String code) {
		return new GPSequence(code, "13200", id, STAT_NEW);
	}

	public String getCode() { return _code; }
	public String getType() { return _type; }
	public String getValue() { return _value; }
	public String getStat() { return _stat; }
	/**
	 * setStat is the only mutator; code, type and value stay as they were created.
	 */
	public void setStat(String stat) { _stat = stat; }

	@Override
	public String toString() {
		return "code=" + _code + ", type=" + _type + ", value=" + _value + ", stat=" + _stat;
	}
}
