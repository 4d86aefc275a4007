package net.galrinia.googleplay.xapk;

/**
 * グループAのリソースID
 *
 */
public final class ResIdsGroupA {
	
	/**
	 * Literal values rather than R references, so regenerating resources never updates them.
	 */
	public static final int firstResId = 2131165518;
	public static final int secondResId = 2131165524;
	public static final int thirdResId = 2131165614;
	
}
