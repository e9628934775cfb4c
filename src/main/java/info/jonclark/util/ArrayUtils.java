/*
 * Static helpers for equals-based search in arrays, rank selection in lists, and copying between
 * arrays and collections.
 */
package info.jonclark.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Static array and list helpers.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * Linear scan using equals.
	 */
	public static <T> boolean unsortedArrayContains(T[] arr, T key) {
		return findInUnsortedArray(arr, key) != -1;
	}

	/**
	 * @return the index of the first element equal to key, or -1 if there is none
	 */
	public static <T> int findInUnsortedArray(T[] arr, T key) {
		// A null key matches only null elements, so equals is never called on null.
		for (int i = 0; i < arr.length; i++)
			if (key == null ? arr[i] == null : key.equals(arr[i]))
				return i;
		return -1;
	}

	/**
	 * Returns the index of the n-th largest element under cmp (n = 1 is the maximum); of equal
	 * elements the earlier one ranks first. Returns -1 if the list has fewer than n elements.
	 */
	public static <T> int indexOfMax(List<T> list, int n, Comparator<T> cmp) {
		final boolean[] taken = new boolean[list.size()];
		int best = -1;
		// Each round marks the largest element not yet taken, so the n-th round finds the n-th
		// largest in O(n × size) compares. Example: [3, 7, 7, 1] with n = 2 takes index 1, then
		// index 2. An n of 0 or less returns -1.
		for (int rank = 0; rank < n; rank++) {
			best = -1;
			for (int i = 0; i < list.size(); i++)
				if (!taken[i] && (best == -1 || cmp.compare(list.get(i), list.get(best)) > 0))
					best = i;
			if (best == -1)
				return -1;
			taken[best] = true;
		}
		return best;
	}

	public static int[] toArray(Collection<Integer> values) {
		final int[] result = new int[values.size()];
		int i = 0;
		// Unboxing throws NullPointerException on a null element.
		for (int value : values)
			result[i++] = value;
		return result;
	}

	/**
	 * @return a new, mutable list holding the elements of arr
	 */
	public static <T> ArrayList<T> toArrayList(T[] arr) {
		final ArrayList<T> list = new ArrayList<T>(arr.length);
		for (T t : arr)
			list.add(t);
		return list;
	}
}
