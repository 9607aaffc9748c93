package com.ucweb.union.ads;

import com.ucweb.union.base.collection.ObjectSparseArray;

/**
 * AdRequestOption
 *
 */
public class AdRequestOption {
	/**
	 * This may be null; Builder.withOption skips it then.
	 */
	final ObjectSparseArray option;

	AdRequestOption(ObjectSparseArray option) {
		this.option = option;
	}

	public static NativeAdRequestOptionBuilder newNativeBuilder() {
		return new NativeAdRequestOptionBuilder();
	}
}
