/*
 * Compares the package-visible _no creation numbers with Integer.compare; two instances never
 * share a number.
 */
package net.galrinia.gp.androidsdk.controller;

import java.util.Comparator;

/**
 * スランプデータの並び順: 古い順(最後が最新)。
 */
public class GPSlumpDataComparator implements Comparator<GPSlumpData> {
	@Override
	public int compare(GPSlumpData a, GPSlumpData b) {
		return Integer.compare(a._no, b._no);
	}
}
