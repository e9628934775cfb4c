/*
 * Declares an empty class with no fields or methods.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive;

public class EvidenceClusterManager
{
}
