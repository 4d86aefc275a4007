/*
 * Answers one yes/no per bonus kind from a single bit mask; toString gives the mask back as
 * decimal, which the String constructor reads again.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * 朝イチ(モーニング)パラメータ.
 * サーバ値はビット値の数値文字列: 1=BB, 2=RB, 4=AT, 8/16/32=特殊1/2/3。空・null・数値以外は0(なし)。
 */
public class GPMorningParam {
	private int _flags;

	public GPMorningParam(int flags) {
		_flags = flags;
	}

	public GPMorningParam(String morning) {
		try {
			// "5" sets bits 1 and 4, so isBigBonus and isAtBonus are true while the other getters
			// are false.
			_flags = Integer.parseInt(morning.trim());
		} catch (Exception e) {
			_flags = 0;
		}
	}

	public boolean isBigBonus() { return (_flags & 1) != 0; }
	public boolean isRegBonus() { return (_flags & 2) != 0; }
	public boolean isAtBonus() { return (_flags & 4) != 0; }
	public boolean isSpecialBonus1() { return (_flags & 8) != 0; }
	public boolean isSpecialBonus2() { return (_flags & 16) != 0; }
	public boolean isSpecialBonus3() { return (_flags & 32) != 0; }

	@Override
	public String toString() {
		return String.valueOf(_flags);
	}
}
