/*
 * Process-wide registry that maps feature names to Feature objects, each with its own single-bit
 * mask. Every method synchronizes on the class, so concurrent callers never get two bits for one
 * name.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out one Feature per name for the whole process. The n-th new name gets bit n%64 of long
 * n/64, so bits are used in order and getCurrentBitCount tells how many are taken.
 */
public class FeatureFactory {

	private static final HashMap<String, Feature> features = new HashMap<String, Feature>();
	private static final ArrayList<Feature> featuresByBit = new ArrayList<Feature>();

	/**
	 * Returns the feature with this name, creating it on first use.
	 */
	public static synchronized Feature getInstance(String name) {
		Feature feature = features.get(name);
		if (feature == null) {
			// Example: the 70th new name gets bit 69, which is long index 1 and mask 1L << 5.
			int bit = featuresByBit.size();
			feature = new Feature(name, bit / 64, 1L << (bit % 64));
			features.put(name, feature);
			featuresByBit.add(feature);
		}
		return feature;
	}

	public static synchronized int getCurrentBitCount() {
		return featuresByBit.size();
	}

	/**
	 * Returns null when no feature has been handed out for this bit.
	 */
	public static synchronized Feature getFeatureByMask(int maskArrayIndex, long maskBits) {
		// Only the lowest set bit of maskBits is used. A zero mask is rejected after the bit is
		// computed, because numberOfTrailingZeros(0) is 64 and would point into the next long.
		int bit = maskArrayIndex * 64 + Long.numberOfTrailingZeros(maskBits);
		if (maskBits == 0 || bit >= featuresByBit.size()) {
			return null;
		}
		return featuresByBit.get(bit);
	}
}
