/*
 * Maps a corpus distance to a weight between 0.5 and 1, using two thresholds given at
 * construction.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

/**
 * Weights a piece of evidence by how far apart its two sentences are in the corpus. Up to
 * noPenaltyDistance the weight is 1; it then falls linearly to the lower plateau MIN_FACTOR,
 * reached at somePenaltyDistance, and stays there. It never reaches 0, so distant evidence still
 * counts.
 */
public class PlateauFunction {

	private static final double MIN_FACTOR = 0.5;

	private final int noPenaltyDistance;
	private final int somePenaltyDistance;

	public PlateauFunction(int noPenaltyDistance, int somePenaltyDistance) {
		this.noPenaltyDistance = noPenaltyDistance;
		this.somePenaltyDistance = somePenaltyDistance;
	}

	/**
	 * Example: with distances 10 and 20, a distance of 15 gives 0.75 and 30 gives 0.5.
	 */
	public double getScalingFactor(int distance) {
		// Checked first, so when both thresholds are equal no distance reaches the division, which
		// would then be by zero.
		if (distance <= noPenaltyDistance) {
			return 1.0;
		} else if (distance >= somePenaltyDistance) {
			return MIN_FACTOR;
		} else {
			// The fraction of the way down the slope scales the drop of 0.5 from full weight.
			final double fraction = (double) (distance - noPenaltyDistance)
					/ (somePenaltyDistance - noPenaltyDistance);
			return 1.0 - fraction * (1.0 - MIN_FACTOR);
		}
	}
}
