// Stand-in for Google Play Billing (purchase of pachidol and of the option pack): no store can be reached here, so it
// answers unpaid for every product.
package net.galrinia.gp.androidsdk.billing;

import net.galrinia.gp.androidsdk.util.LogUtil;

public class GPBillingStub {

	public static final String SKU_PACHIDOL = "pachidol";
	public static final String SKU_OPTIONPACK = "optionpack";

	/** 購入を要求する。未払い(false)を返す */
	public static boolean purchase(String sku) {
		LogUtil.d("GPBillingStub", sku + " unpaid");
		return false;
	}
}
