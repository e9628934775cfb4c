/*
 * Bundles one word's surface form with its morpheme strings and paradigms as public fields,
 * storing the constructor's arrays as passed.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence;

import edu.cmu.cs.lti.avenue.morphology.Paradigm;

public class AddedWord {
    /* This is a simple struct */
    public String surfaceForm;
    public String[] morphemes;
    public Paradigm[] paradigms; 
    
    public AddedWord(String surfaceForm, String[] morphemes, Paradigm[] paradigms) {
        this.surfaceForm = surfaceForm;
        this.morphemes = morphemes;
        this.paradigms = paradigms;
    }
}
