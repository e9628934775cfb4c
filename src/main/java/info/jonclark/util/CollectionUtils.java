/*
 * Checks an array's elements against a collection through the collection's own contains, so
 * equality follows its rules. Both loops stop at the first element that decides the answer.
 */
package info.jonclark.util;

import java.util.Collection;

/**
 * Static collection helpers.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return true if any element of arr is in c (false for an empty array)
	 */
	public static <T> boolean containsAny(Collection<T> c, T[] arr) {
		for (T t : arr)
			if (c.contains(t))
				return true;
		return false;
	}

	/**
	 * @return true if every element of arr is in c (true for an empty array)
	 */
	public static <T> boolean containsAll(Collection<T> c, T[] arr) {
		for (T t : arr)
			if (!c.contains(t))
				return false;
		return true;
	}
}
