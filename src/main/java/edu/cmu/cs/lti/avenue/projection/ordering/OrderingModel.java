package edu.cmu.cs.lti.avenue.projection.ordering;

import java.util.Comparator;

/**
 * Decides the target order of sibling constituents from the target spans they project to. A span
 * is {left, right}: the 1-based first and last target positions it covers.
 */
public interface OrderingModel extends Comparator<int[]> {
}
