package edu.cmu.cs.lti.avenue.morphology;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Splits words into morphemes using paradigms learned beforehand and loaded from a model file.
 */
public interface Segmenter {

	/**
	 * Loads a model written by the segmenter's trainer; the paradigms then come back in the
	 * order they were saved in.
	 */
	public void loadSegmentationModel(File modelFile) throws IOException, SegmenterException;

	/**
	 * Sets the words that decide how words outside the model are segmented. An empty list
	 * means the training vocabulary stored in the model.
	 */
	public void setEvidenceCorpus(List<String> tokens);

	/**
	 * @return every paradigm, where a paradigm's id is its index in this list
	 */
	public List<Paradigm> getAllParadigms();

	/**
	 * @return the paradigms that can analyze the word as stem + suffix, in ascending id order;
	 *         an empty list if none can
	 */
	public List<Paradigm> getParadigms(String word) throws SegmenterException;

	/**
	 * @return the word cut at every boundary that one of its paradigms licenses; element 0 is
	 *         the stem. A word that fits no paradigm comes back whole.
	 */
	public String[] getCombinedSegmentation(String word) throws SegmenterException;
}
