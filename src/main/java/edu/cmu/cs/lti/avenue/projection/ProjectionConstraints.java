package edu.cmu.cs.lti.avenue.projection;

/**
 * The switches of ConstituentStructureProjector.
 */
public class ProjectionConstraints {

	/**
	 * When true, an unaligned target token between the first and last target token of a
	 * constituent does not stop it from projecting; when false, such a gap makes it fail.
	 */
	public boolean allowUnalignedGaps = true;
}
