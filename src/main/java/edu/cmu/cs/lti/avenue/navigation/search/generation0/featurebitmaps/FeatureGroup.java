package edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A set of features stored as bits across an array of longs, 64 features per long. The value
 * travels with the group but plays no part in equality or subset tests.
 */
public class FeatureGroup<T> {
	protected final long[] compositeMask;
	private final T value;

	/**
	 * Defines a group of features that occur together at a particular node.
	 */
	public FeatureGroup(Collection<Feature> features, T value) {
		// Determine how long the array needs to be by finding the maximum
		// number
		// of required longs
		int arrayLength = 0;
		for(Feature f : features) {
			arrayLength = Math.max(f.maskArrayIndex, arrayLength);
		}
		// An empty collection leaves arrayLength at 0, so the result is a one-long, all-zero mask.
		arrayLength++; // converts from array index to array size

		long[] compositeMask = new long[arrayLength];

		// create arrays containing all the necessary feature bits
		for(Feature f : features) {
			// OR-ing means duplicate features in the collection set the same bit twice with no
			// other effect.
			compositeMask[f.maskArrayIndex] |= f.maskBits;
		}

		this.compositeMask = compositeMask;
		this.value = value;
	}
	
	public FeatureGroup(Feature feature, T value) {
		long[] compositeMask = new long[feature.maskArrayIndex + 1];
		compositeMask[feature.maskArrayIndex] = feature.maskBits;
		this.compositeMask = compositeMask;
		this.value = value;
	}

	private FeatureGroup(long[] compositeMask, T value) {
		this.compositeMask = compositeMask;
		this.value = value;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(compositeMask);
	}

	/**
	 * Compares masks only, ignoring value. Arrays.equals also requires equal lengths, so a
	 * trailing zero long makes two masks unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof FeatureGroup) {
			FeatureGroup other = (FeatureGroup)obj;
			return Arrays.equals(compositeMask, other.compositeMask);
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the complement of this set, with respect to the current set of features.
	 */
	public FeatureGroup<T> complement() {
		int bitCount = FeatureFactory.getCurrentBitCount();
		int requiredArrayLength = bitCount / 64 + 1;
		assert compositeMask.length <= requiredArrayLength;
		long[] complementArray = new long[requiredArrayLength];
		System.arraycopy(compositeMask, 0, complementArray, 0, compositeMask.length);
		
		for(int i = 0; i < complementArray.length; i++) {
			complementArray[i] = complementArray[i] ^ 0xFFFFffffFFFFffffL;
		}
		
		// do not complement values we haven't used yet
		int numUsedBitsInLastElement = bitCount % 64;
		long maskForUsedBits = (1L << numUsedBitsInLastElement) - 1;
		complementArray[complementArray.length - 1] = complementArray[complementArray.length - 1] & maskForUsedBits;

		return new FeatureGroup<T>(complementArray, value);
	}

	/**
	 * Returns features in order of array index, then bit position, each resolved through the
	 * factory by its single bit.
	 */
	public ArrayList<Feature> getFeatures() {
		ArrayList<Feature> features = new ArrayList<Feature>();

		for(int i = 0; i < compositeMask.length; i++) {
			for(int j = 0; j < 64; j++) {
				int maskArrayIndex = i;
				long maskBits = ((long)1) << j;
				if((compositeMask[i] & maskBits) != 0) {
					// Feature exists here
					Feature feature = FeatureFactory.getFeatureByMask(
							maskArrayIndex, maskBits);
					assert feature != null : "No such feature found: "
							+ maskBits + " @ " + maskArrayIndex;
					features.add(feature);
				}
			}
		}

		return features;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");

		ArrayList<Feature> features = getFeatures();

		for(Feature feature : features) {
			builder.append(feature.getName() + ", ");
		}

		// Removes the comma of the final ", ", giving "{ a, b }"; an empty group gives "{ }".
		if(!features.isEmpty()) {
			builder.deleteCharAt(builder.length() - 2);
		}
		builder.append("}");

		return builder.toString();
	}

	public <X> boolean isSubsetOf(FeatureGroup<X> superset) {
		assert superset != null;

		// check for equality in portions of the array that exist only in this
		// set
		if(compositeMask.length > superset.compositeMask.length) {

			for(int i = 0; i < superset.compositeMask.length; i++) {
				// (a & b) == a holds exactly when a has no bit outside b.
				if((compositeMask[i] & superset.compositeMask[i]) != compositeMask[i]) {
					return false;
				}
			}

			for(int i = superset.compositeMask.length; i < compositeMask.length; i++) {
				if(compositeMask[i] != 0) {
					return false;
				}
			}

			return true; // true if all above tests passed

		}
		else {

			for(int i = 0; i < compositeMask.length; i++) {
				if((compositeMask[i] & superset.compositeMask[i]) != compositeMask[i]) {
					return false;
				}
			}
			return true;
		}
	}

	public T getValue() {
		return this.value;
	}
}
