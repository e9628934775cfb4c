/*
 * Sink that receives FeatureExpressionGraphs one at a time through addFEG and then finishes its
 * output with close; either step may fail with parse, transform, segmentation or corpus errors.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraph;

import info.jonclark.util.TransformException;

import java.io.FileNotFoundException;
import java.text.ParseException;

public interface FeatureDetectionReport
{
	public void addFEG(FeatureExpressionGraph feg) throws ParseException, TransformException, SegmenterException, CorpusException;
	public void close() throws FileNotFoundException, ParseException, TransformException;
}
