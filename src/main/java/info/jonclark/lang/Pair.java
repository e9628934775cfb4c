/*
 * A generic value pair whose equals and hashCode treat a null part as equal only to null and
 * combine the parts' own hash codes.
 */
package info.jonclark.lang;

/**
 * An immutable pair of values, equal to another pair when both values are equal.
 */
public class Pair<A, B> {

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof ignores type arguments, so pairs with different declared types are equal when
		// their values are equal.
		if (!(obj instanceof Pair))
			return false;
		final Pair<?, ?> other = (Pair<?, ?>) obj;
		return (first == null ? other.first == null : first.equals(other.first))
				&& (second == null ? other.second == null : second.equals(other.second));
	}

	@Override
	public int hashCode() {
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
