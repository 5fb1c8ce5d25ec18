/*
 * Varargs helper that adds each given element and reports whether the collection changed.
 */
package com.melnelor.bdf.util.base;

import java.util.Collection;
import java.util.Collections;

public class CollectionUtil {

	@SafeVarargs
	public static <T> boolean addAll(Collection<? super T> collection, T... elements) {
		return Collections.addAll(collection, elements);
	}
}
