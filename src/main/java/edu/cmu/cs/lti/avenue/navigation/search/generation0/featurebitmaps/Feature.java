/*
 * Feature binds a display name to one slot in a bitmap spread over several longs: maskArrayIndex
 * picks the long and maskBits the bits within it. FeatureGroup ORs these slots into its
 * compositeMask and asks FeatureFactory to map bits back to features. The main method checks small
 * groups by hand, then fills a FeatureGroupSet with 10000 random groups and runs a subset query
 * for each.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps;

import java.util.ArrayList;
import java.util.Random;

public class Feature {
	// instance variables
	private final String name;
	/**
	 * Index of the long in a FeatureGroup's compositeMask that holds this feature; FeatureGroup
	 * sizes its array to the largest index plus one.
	 */
	protected final int maskArrayIndex;
	/**
	 * FeatureGroup.getFeatures tests one bit at a time and looks each set bit up by a one-bit
	 * mask.
	 */
	protected final long maskBits;

	// protected because users should retrieve objects through the factory
	protected Feature(String name, int maskArrayIndex, long maskBits) {
		this.name = name;
		this.maskArrayIndex = maskArrayIndex;
		this.maskBits = maskBits;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj instanceof Feature) {
			Feature other = (Feature)obj;
			// The name plays no part, so two features sharing a slot are equal whatever they are
			// called.
			if(maskArrayIndex == other.maskArrayIndex && maskBits == other.maskBits) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		// Only the low 32 bits of maskBits count, which keeps equal features hashing alike; for 1L
		// << 40 the cast gives 0 and the result is 31.
		return (int)maskBits ^ 31;
	}

	public String toString() {
		return name;
	}

	public static void main(String[] args) throws Exception {
		// given a feature named hi and another named hello
		Feature hi = FeatureFactory.getInstance("hi");
		Feature hello = FeatureFactory.getInstance("hello");
		System.out.println("hi = " + Long.toBinaryString(hi.maskBits));
		System.out.println("hello = " + Long.toBinaryString(hello.maskBits));

		ArrayList<Feature> list = new ArrayList<Feature>();

		list.add(hi);
		FeatureGroup<String> gHi = new FeatureGroup<String>(list, null);
		System.out.println("gHi = " + Long.toBinaryString(gHi.compositeMask[0]));

		// The FeatureGroup constructor reads the list only to fill its own mask array, so clearing
		// and reusing the list leaves gHi unchanged.
		list.clear();
		list.add(hello);
		FeatureGroup<String> gHello = new FeatureGroup<String>(list, null);
		System.out.println("gHello = " + Long.toBinaryString(gHello.compositeMask[0]));

		list.add(hi);
		FeatureGroup<String> gAll = new FeatureGroup<String>(list, null);
		System.out.println("gAll = " + Long.toBinaryString(gAll.compositeMask[0]));
		System.out.println(gAll.isSubsetOf(gHello));

		// small scale test to verify correctness
		FeatureGroupSet<String> smallSet = new FeatureGroupSet<String>();
		smallSet.add(gHi);
		smallSet.add(gHello);
		smallSet.add(gAll);

		// Every stored group lies within gAll, because gAll's mask ORs together both features'
		// bits.
		for(FeatureGroup<String> fg : smallSet.getSubsetsOf(gAll)) {
			System.out.println(fg);
		}

		System.out.println("-------------------");

		// large scale test for performance
		final int NUM_FEATURES = 1000;
		Feature[] features = new Feature[NUM_FEATURES];
		for(int i = 0; i < NUM_FEATURES; i++) {
			features[i] = FeatureFactory.getInstance("f" + i);
		}

		// create a bunch of feature groups, some of which are subsets of other
		// groups
		final int NUM_GROUPS = 10000;
		final int MAX_PER_SET = 50;
		Random rand = new Random();
		FeatureGroup[] featureGroups = new FeatureGroup[NUM_GROUPS];
		FeatureGroupSet bigSet = new FeatureGroupSet();
		for(int i = 0; i < NUM_GROUPS; i++) {
			list.clear();
			for(int j = 0; j < rand.nextInt(MAX_PER_SET); j++) {
				list.add(features[rand.nextInt(NUM_FEATURES)]);
			}
			featureGroups[i] = new FeatureGroup(list, null);
			bigSet.add(featureGroups[i]);
		}

		// find subsets of each group
		for(int i = 0; i < NUM_GROUPS; i++) {
			// The returned lists are discarded; the loop only runs one subset query per stored
			// group.
			bigSet.getSubsetsOf(featureGroups[i]);
		}
	}
}
