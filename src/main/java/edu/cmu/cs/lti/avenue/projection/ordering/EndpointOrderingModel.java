/*
 * Orders the spans of sibling constituents by one chosen endpoint, and uses the other endpoint to
 * break ties. The result is a signed difference, as a Comparator must return.
 */
package edu.cmu.cs.lti.avenue.projection.ordering;

/**
 * Orders sibling constituents by one endpoint of their target spans, breaking ties on the other.
 * Projected siblings never overlap, so both endpoints agree on them; they differ only for spans
 * that nest.
 */
public class EndpointOrderingModel implements OrderingModel {

	/**
	 * True picks index 0 of each span as the main key, false picks index 1.
	 */
	private final boolean useLeftEndpoint;

	/**
	 * @param useLeftEndpoint true sorts by the left endpoint (then the right), false by the right
	 *            endpoint (then the left)
	 */
	public EndpointOrderingModel(final boolean useLeftEndpoint) {
		this.useLeftEndpoint = useLeftEndpoint;
	}

	/**
	 * With left endpoints, {2, 5} against {2, 3} ties on 2 and then gives 5 - 3 = 2, so {2, 3}
	 * sorts first.
	 */
	public int compare(final int[] span1, final int[] span2) {
		final int first = useLeftEndpoint ? 0 : 1;
		if (span1[first] != span2[first]) {
			return span1[first] - span2[first];
		}
		return span1[1 - first] - span2[1 - first];
	}
}
