/*
 * Holds one compile-time integer constant named as a layout resource ID.
 */
package net.galrinia.googleplay.xapk;

/**
 * グループCのリソースID
 *
 */
public final class ResIdsGroupC {

	public static final int dialogLayoutResId = 2131427398;
}
