/*
 * Two shared constants plus plain holders of an immutable name and id; toString prints only the
 * name.
 */
package edu.cmu.cs.lti.avenue.featurespecification;

/**
 * A named place in a feature structure where a feature can occur, such as "root/actor" or a clause
 * type. Contexts are compared by id; ids handed out by FeatureStructureManager start at 2.
 */
public class FeatureContext {

	/**
	 * The top of every feature structure; its name prefixes "root/participant" contexts.
	 */
	public static final FeatureContext ROOT = new FeatureContext("root", 1);

	/**
	 * Stands for every context at once; id 0 is never handed out to a real context.
	 */
	public static final FeatureContext ANY = new FeatureContext("any", 0);

	/**
	 * equals and hashCode are not overridden, so comparing by id means reading these fields; ==
	 * and hash-based collections compare object identity.
	 */
	public final String name;
	public final int id;

	public FeatureContext(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String toString() {
		return name;
	}
}
