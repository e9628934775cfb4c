/*
 * Loads integer weights from a properties file into a map and looks them up by keys built as
 * featureName.featureValue with a ".G" suffix for grammaticalization or ".U" for usage.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation2.tables;

import info.jonclark.properties.PropertiesException;
import info.jonclark.properties.SmartProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads premade feature likelihood weights from a properties file.
 */
public class FeatureLikelihoodTable {
	
	private final HashMap<String, Integer> weights;
	
	public FeatureLikelihoodTable(File file) throws FileNotFoundException, IOException, PropertiesException{
		this.weights = new HashMap<String, Integer>();
		SmartProperties props = new SmartProperties(file);
		for(String key : props.getAllPropertyKeys()){
			// Every property key is stored; keys without a .G or .U suffix are loaded but never
			// reached by the getters.
			int value = props.getPropertyInt(key);
			this.weights.put(key, value);
		}
	}
	
	public int getGrammaticalizationWeight(String featureName, String featureValue){
		// For example, name "tense" and value "past" give the key "tense.past.G".
		String key = featureName + "." + featureValue + ".G";
		Integer weight = weights.get(key);
		// With assertions disabled, a missing key leaves weight null, and unboxing it on return
		// throws a NullPointerException.
		assert weight != null : "No weight found for: " + key;
		return weight;
	}
	
	public int getUsageWeight(String featureName, String featureValue){
		String key = featureName + "." + featureValue + ".U";
		Integer weight = weights.get(key);
		assert weight != null : "No weight found for: " + key;
		return weight;
	}
}
