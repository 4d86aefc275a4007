/*
 * Holds two compile-time integer constants named as view resource IDs.
 */
package net.galrinia.googleplay.xapk;

/**
 * グループBのリソースID
 *
 */
public final class ResIdsGroupB {

	public static final int logoViewResId = 2131230865;
	public static final int messageViewResId = 2131230866;
}
