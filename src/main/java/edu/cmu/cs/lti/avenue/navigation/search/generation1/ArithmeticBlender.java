/*
 * Combines scores as a fixed weighted sum, with the weights set once and reused by every blend
 * call.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1;

/**
 * Blends several scores into one as a weighted sum.
 */
public class ArithmeticBlender {

	private final double[] weights;

	/**
	 * @param weights one weight per score, in the order blend receives the scores
	 */
	public ArithmeticBlender(final double... weights) {
		this.weights = weights;
	}

	/**
	 * Returns the sum of each score times its weight; the scores must be as many as the weights.
	 */
	public double blend(final double... scores) {
		double blended = 0;
		// The number of scores drives the loop; weights (0.5, 2) and scores (4, 1) give 0.5*4 +
		// 2*1 = 4.
		for (int i = 0; i < scores.length; i++) {
			blended += weights[i] * scores[i];
		}
		return blended;
	}
}
