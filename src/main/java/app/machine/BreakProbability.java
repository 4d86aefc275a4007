/*
 * Maps each constant to a fixed int code, read through getValue or the static toInt; TYPE_1303_01
 * and BREAK_PROB_MAX both hold 15.
 */
package app.machine;

/**
 * 当たり抽選の確率設定
 */
public enum BreakProbability {

	TYPE_1300_01(1),
	TYPE_1300_02(2),
	TYPE_1300_03(3),
	TYPE_1302_01(4),
	TYPE_1303_01(15),
	BREAK_PROB_MAX(15);

	private final int value;
	private BreakProbability(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	public static int toInt(BreakProbability probability) {
		return probability.getValue();
	}
}
