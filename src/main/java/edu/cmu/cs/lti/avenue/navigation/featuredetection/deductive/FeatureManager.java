package edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive;

/**
 * Handed to every rule as it is loaded (Serializer.loadRules) and kept by it; rules ask nothing
 * of it yet.
 */
public class FeatureManager {
}
