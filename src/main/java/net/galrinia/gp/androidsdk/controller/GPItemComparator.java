/*
 * A missing limit counts as Long.MAX_VALUE, so unlimited items sort last and two of them order by
 * id alone, e.g. ids 7 and 3 put 3 first.
 */
package net.galrinia.gp.androidsdk.controller;

import java.util.Comparator;

/**
 * 使用中アイテムの並び順: 期限の早い順(期限なしは後ろ)、同じならID順。
 */
public class GPItemComparator implements Comparator<GPItem> {
	@Override
	public int compare(GPItem a, GPItem b) {
		long la = a.getLimit() == null ? Long.MAX_VALUE : a.getLimit().getTime();
		long lb = b.getLimit() == null ? Long.MAX_VALUE : b.getLimit().getTime();
		return la != lb ? (la < lb ? -1 : 1) : a.getId() - b.getId();
	}
}
