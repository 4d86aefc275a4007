/*
 * Exposes three compile-time integer constants, named as resource IDs, for other code to
 * reference.
 */
package net.galrinia.googleplay.xapk;

/**
 * グループAのリソースID
 *
 */
public final class ResIdsGroupA {
	
	public static final int logoResId = 2131165518;
	public static final int backgroundResId = 2131165524;
	public static final int buttonResId = 2131165614;
	
}
