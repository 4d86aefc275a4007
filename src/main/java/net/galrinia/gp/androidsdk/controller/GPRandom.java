/*
 * Runs the same 48-bit generator as Random but keeps its state readable through getSeed.
 */
package net.galrinia.gp.androidsdk.controller;

import java.util.Random;

/**
 * 種を読み出せる乱数(java.util.Randomと同じ線形合同法)
 */
public class GPRandom extends Random {
	private long _seed;

	public GPRandom(long seed) {
		super(seed);
	}

	@Override
	public synchronized void setSeed(long seed) {
		// Random's seeded constructor calls this override for a subclass, so _seed must keep no
		// field initializer, which would run after super and wipe it. getSeed returns this XORed
		// state, not the seed passed in.
		_seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	@Override
	protected synchronized int next(int bits) {
		_seed = (_seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int) (_seed >>> (48 - bits));
	}

	/** 現在の種 */
	public synchronized long getSeed() {
		return _seed;
	}
}
