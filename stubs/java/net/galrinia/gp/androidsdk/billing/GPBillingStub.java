// Stand-in for Google Play Billing (purchase of pachidol and of the option pack): it answers unpaid for every product;
// only a test's own call to setPaid marks a product paid.
package net.galrinia.gp.androidsdk.billing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.galrinia.gp.androidsdk.util.LogUtil;

public class GPBillingStub {

	public static final String SKU_PACHIDOL = "pachidol";
	public static final String SKU_OPTIONPACK = "optionpack";

	private static final Set<String> _paid = Collections.synchronizedSet(new HashSet<String>());

	/** テスト専用: 商品を支払い済み(true)/未払い(false)にする */
	public static void setPaid(String sku, boolean paid) {
		if (paid) {
			_paid.add(sku);
		} else {
			_paid.remove(sku);
		}
	}

	/** 購入を要求する。支払い済みならtrue、未払いならfalse */
	public static boolean purchase(String sku) {
		boolean paid = _paid.contains(sku);
		LogUtil.d("GPBillingStub", sku + (paid ? " paid" : " unpaid"));
		return paid;
	}
}
