/*
 * Holds one item's data exactly as passed in, with no setters afterwards: id, display type, count
 * held, effect strength, morning flags, expiry and a model parameter string. GPItemComparator
 * sorts items by getLimit and getId, and getParam_s turns the parameter string into a number.
 */
package net.galrinia.gp.androidsdk.controller;

import java.util.Date;

/**
 * アイテム情報.
 */
public class GPItem {
	private int _id;
	private String _name;
	private String _detail;
	/** アイテム表示タイプ */
	private int _type;
	/** 所持数 */
	private int _num;
	/** 効果の種類 */
	private String _effectType;
	/** 効果の強さ */
	private int _effectN;
	private int _unknown;
	/** 使用可能タイミング */
	private int _used;
	private GPMorningParam _morning;
	/** 期限 */
	private Date _limit;
	/** 付帯効果(設定) */
	private int _adhereEffect;
	/** 機種パラメータ */
	private String _paramS;
	private boolean _ownF;
	private boolean _onlyF;
	/** 16引数形式の追加フラグ(連れ打ち効果アイテムでfalse) */
	private boolean _exF;

	/**
	 * Keeps the caller's Date and GPMorningParam objects rather than copies, so changing them
	 * later changes this item; _exF stays false with this form.
	 */
	public GPItem(int id, String name, String detail, int type, int num, String effectType, int effectN,
			int unknown, int used, GPMorningParam morning, Date limit, int adhereEffect, String paramS,
			boolean ownF, boolean onlyF) {
		_id = id;
		_name = name;
		_detail = detail;
		_type = type;
		_num = num;
		_effectType = effectType;
		_effectN = effectN;
		_unknown = unknown;
		_used = used;
		_morning = morning;
		_limit = limit;
		_adhereEffect = adhereEffect;
		_paramS = paramS;
		_ownF = ownF;
		_onlyF = onlyF;
	}

	public GPItem(int id, String name, String detail, int type, int num, String effectType, int effectN,
			int unknown, int used, GPMorningParam morning, Date limit, int adhereEffect, String paramS,
			boolean ownF, boolean onlyF, boolean exF) {
		// Delegates every shared field to the 15-argument constructor, then sets the extra flag.
		this(id, name, detail, type, num, effectType, effectN, unknown, used, morning, limit, adhereEffect, paramS, ownF, onlyF);
		_exF = exF;
	}

	public int getId() { return _id; }
	public String getDetail() { return _detail; }
	public int getItemType() { return _type; }
	public int getCarryCount() { return _num; }
	public int getEffectN() { return _effectN; }
	public GPMorningParam getMorning() { return _morning; }
	public Date getLimit() { return _limit; }

	/** 機種パラメータを数値で返す(数値でなければ0) */
	public int getParam_s(int itemType) {
		// Surrounding spaces are trimmed, so " 12 " gives 12; a null string or text like "12a"
		// throws inside the try and gives 0.
		try {
			return Integer.parseInt(_paramS.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return "id=" + _id + ", type=" + _type + ", name=" + _name + ", n=" + _num + ", limit=" + _limit;
	}
}
