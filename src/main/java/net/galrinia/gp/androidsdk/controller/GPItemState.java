/*
 * Wraps one effect's enum value; isUsing is false for null or a constant named OFF and true for
 * any other constant.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * アイテム効果の状態. 値がOFF以外なら効果作動中。
 */
public class GPItemState<T extends Enum<T>> {
	private T _state;

	public GPItemState(T state) {
		_state = state;
	}

	public T getState() { return _state; }

	/** 効果が作動中かどうか */
	public boolean isUsing() {
		return _state != null && !_state.name().equals("OFF");
	}
}
