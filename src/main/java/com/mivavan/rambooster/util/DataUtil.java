/*
 * Treats a null collection the same as one with no elements.
 */
package com.mivavan.rambooster.util;

import java.util.Collection;

public class DataUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
