/*
 * Value object for one morpheme occurrence, with public final fields for its context. Because a
 * set treats two occurrences of the same morpheme as one element, a HashSet or TreeSet keeps
 * whichever occurrence was inserted first, with that occurrence's paradigms, segmentation and
 * flags; later duplicates are dropped.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence;

import edu.cmu.cs.lti.avenue.morphology.Paradigm;

import java.util.List;

/**
 * A morpheme found in an added word, with the paradigms of that word, its whole segmentation and
 * where in the sentence it was marked. Equality and order go by the morpheme string alone, so a
 * morpheme learned from one word is found again in any other word holding it.
 */
public class ObservedMorpheme implements Comparable<ObservedMorpheme> {

	public final List<Paradigm> paradigms;
	public final String morpheme;
	public final String[] segmentedWord;
	public final boolean markedOnMe;
	public final boolean markedOnMyDependent;
	public final boolean markedOnMyGovernor;

	public ObservedMorpheme(List<Paradigm> paradigms, String morpheme, String[] segmentedWord,
			boolean markedOnMe, boolean markedOnMyDependent, boolean markedOnMyGovernor) {
		this.paradigms = paradigms;
		this.morpheme = morpheme;
		this.segmentedWord = segmentedWord;
		this.markedOnMe = markedOnMe;
		this.markedOnMyDependent = markedOnMyDependent;
		this.markedOnMyGovernor = markedOnMyGovernor;
	}

	/**
	 * @return e.g. "ME,GOV", or "NONE" when no flag is set
	 */
	public String getMarkedOnString() {
		// Each flag that is set appends its tag and a trailing comma, and the last comma is cut
		// off at the end, so all three flags give ME,DEP,GOV.
		final StringBuilder builder = new StringBuilder();
		if (markedOnMe)
			builder.append("ME,");
		if (markedOnMyDependent)
			builder.append("DEP,");
		if (markedOnMyGovernor)
			builder.append("GOV,");
		return (builder.length() == 0) ? "NONE" : builder.substring(0, builder.length() - 1);
	}

	/**
	 * Agrees with equals, which a TreeSet needs in order to treat two occurrences of one morpheme
	 * as the same element.
	 */
	public int compareTo(ObservedMorpheme o) {
		return morpheme.compareTo(o.morpheme);
	}

	public boolean equals(Object obj) {
		return obj instanceof ObservedMorpheme && morpheme.equals(((ObservedMorpheme) obj).morpheme);
	}

	public int hashCode() {
		return morpheme.hashCode();
	}

	public String toString() {
		return morpheme;
	}
}
