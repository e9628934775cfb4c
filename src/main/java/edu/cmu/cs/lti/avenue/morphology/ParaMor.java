/*
 * Keeps the paradigms, the training vocabulary and an optional evidence set as mutable state
 * shared by induction, segmentation and model input and output. The paradigm list starts empty, so
 * induceMorphology or loadSegmentationModel must run before getParadigms or
 * getCombinedSegmentation find anything. Both replace the paradigms and the vocabulary outright
 * but leave the evidence set untouched. Every segmentation query goes through analyze, which
 * collects stem-length cut points. A loaded model also overwrites the thresholds taken from the
 * properties.
 */
package edu.cmu.cs.lti.avenue.morphology;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Induces suffix paradigms from the word types of a corpus and segments words with them.
 * <p>
 * Every split of a word type into a stem of at least minStemLength letters and a suffix of at
 * most maxSuffixLength letters (possibly the null suffix) is a candidate. Starting from each
 * suffix taken by at least minStems stems, a bottom-up search adds the suffix that most of the
 * current stems also take, as long as at least minStems stems take every suffix of the scheme;
 * each scheme along the way with at least minSuffixes suffixes is a candidate paradigm. A
 * candidate is dropped if a larger candidate holds all of its suffixes and all of its stems, or
 * if all of its suffixes begin with the same letter: moving the boundary one letter to the
 * right gives a scheme with the same stems. The paradigms are ordered by stem count
 * (descending) and then by suffixes, and a paradigm's id is its index in that order.
 * <p>
 * A word is analyzed by a paradigm as stem + suffix if the stem is one of the paradigm's stems
 * or if the evidence corpus holds the stem with at least minEvidence of the paradigm's other
 * suffixes (with all of them if it has fewer). The evidence corpus is the training vocabulary unless setEvidenceCorpus is given
 * words.
 * <p>
 * The thresholds are read from the properties morphology.paramor.minStems (default 3),
 * minSuffixes (2), minStemLength (2), maxSuffixLength (5) and minEvidence (2). The model file
 * stores them with the vocabulary and the paradigms, so a loaded model answers as before it was
 * saved.
 */
public class ParaMor implements Segmenter {

	/**
	 * The first line of a model file must equal this exactly, or loading fails.
	 */
	private static final String MODEL_HEADER = "#paramor-model 1";

	private int minStems;
	private int minSuffixes;
	private int minStemLength;
	private int maxSuffixLength;
	private int minEvidence;

	private List<Paradigm> paradigms = new ArrayList<Paradigm>();
	/**
	 * After induction this is sorted, because it comes from a TreeSet.
	 */
	private String[] vocabulary = new String[0];
	private Set<String> vocabularySet = new HashSet<String>();
	// null until setEvidenceCorpus is given words: then the vocabulary is the evidence
	private Set<String> evidenceCorpus = null;

	public ParaMor(Properties props) {
		this.minStems = getInt(props, "morphology.paramor.minStems", 3);
		this.minSuffixes = getInt(props, "morphology.paramor.minSuffixes", 2);
		this.minStemLength = getInt(props, "morphology.paramor.minStemLength", 2);
		this.maxSuffixLength = getInt(props, "morphology.paramor.maxSuffixLength", 5);
		this.minEvidence = getInt(props, "morphology.paramor.minEvidence", 2);
	}

	private static int getInt(Properties props, String key, int defaultValue) {
		final String value = props.getProperty(key);
		// A value that is not a number makes the constructor throw NumberFormatException.
		return (value == null) ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * Induces the paradigms from the types of the given tokens; empty tokens are ignored.
	 */
	public void induceMorphology(List<String> tokens) {

		// The TreeSet drops duplicates and sorts the types, so the vocabulary is saved in sorted
		// order.
		final TreeSet<String> types = new TreeSet<String>();
		for (String token : tokens) {
			if (token.length() > 0) {
				types.add(token);
			}
		}

		// every stem + suffix split of every type
		final HashMap<String, Set<String>> suffixesOfStem = new HashMap<String, Set<String>>();
		// A TreeMap, so the start suffixes are visited in sorted order and the order in which
		// schemes are inserted is fixed.
		final TreeMap<String, Set<String>> stemsOfSuffix = new TreeMap<String, Set<String>>();
		for (String word : types) {
			// The split point i runs from max(minStemLength, length - maxSuffixLength) up to the
			// length, and i == length gives the null suffix "". With the defaults, "walked" gives
			// the stems wa, wal, walk, walke and walked with the suffixes lked, ked, ed, d and "".
			// A word shorter than minStemLength gives no splits.
			for (int i = Math.max(minStemLength, word.length() - maxSuffixLength); i <= word.length(); i++) {
				final String stem = word.substring(0, i);
				final String suffix = word.substring(i);
				// the marker stands for the null suffix in the model file
				if (suffix.equals(Paradigm.NULL_SUFFIX))
					continue;
				if (!suffixesOfStem.containsKey(stem))
					suffixesOfStem.put(stem, new HashSet<String>());
				suffixesOfStem.get(stem).add(suffix);
				if (!stemsOfSuffix.containsKey(suffix))
					stemsOfSuffix.put(suffix, new HashSet<String>());
				stemsOfSuffix.get(suffix).add(stem);
			}
		}

		// bottom-up search from each suffix; schemes are keyed by their suffix sets
		final LinkedHashMap<TreeSet<String>, TreeSet<String>> schemes = new LinkedHashMap<TreeSet<String>, TreeSet<String>>();
		for (Map.Entry<String, Set<String>> start : stemsOfSuffix.entrySet()) {
			if (start.getValue().size() < minStems)
				continue;
			final TreeSet<String> suffixes = new TreeSet<String>();
			suffixes.add(start.getKey());
			// This set is only read, never changed, because each extension step below replaces
			// stems with a new set.
			Set<String> stems = start.getValue();
			while (true) {
				if (suffixes.size() >= minSuffixes) {
					// Copies are stored because suffixes keeps growing. The stems are exactly
					// those that take every suffix in the set, so reaching the same set from
					// another start overwrites it with the same value.
					schemes.put(new TreeSet<String>(suffixes), new TreeSet<String>(stems));
				}

				// the suffix outside the scheme that most of its stems take; ties go to the
				// first suffix in sorted order
				final TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
				for (String stem : stems) {
					for (String suffix : suffixesOfStem.get(stem)) {
						if (!suffixes.contains(suffix))
							counts.put(suffix, counts.containsKey(suffix) ? counts.get(suffix) + 1 : 1);
					}
				}
				String best = null;
				int bestCount = 0;
				for (Map.Entry<String, Integer> count : counts.entrySet()) {
					// Strictly greater keeps the first suffix in sorted order when counts tie.
					if (count.getValue() > bestCount) {
						best = count.getKey();
						bestCount = count.getValue();
					}
				}
				// Example with minStems 3: walk, talk and jump each take "ed", "ing" and "".
				// Starting from ed, both "" and ing reach 3, and "" wins the tie because it sorts
				// first. The next passes record {"", ed}, add ing, record {"", ed, ing}, and then
				// stop because no suffix is left to count.
				if (best == null || bestCount < minStems)
					break;

				suffixes.add(best);
				// Only the stems that also take the new suffix remain. The loop ends because each
				// step adds a suffix, and the stems have finitely many.
				final HashSet<String> remaining = new HashSet<String>();
				for (String stem : stems) {
					if (suffixesOfStem.get(stem).contains(best))
						remaining.add(stem);
				}
				stems = remaining;
			}
		}

		// filter the candidates
		final ArrayList<Map.Entry<TreeSet<String>, TreeSet<String>>> kept = new ArrayList<Map.Entry<TreeSet<String>, TreeSet<String>>>();
		for (Map.Entry<TreeSet<String>, TreeSet<String>> scheme : schemes.entrySet()) {
			// E.g. {ed, es} is dropped, since moving the boundary one letter right gives {d, s}
			// with the same stems.
			if (sharesFirstLetter(scheme.getKey()))
				continue;
			boolean subsumed = false;
			// Every candidate is compared with every other. Schemes dropped by the first-letter
			// rule still count as the larger scheme here.
			for (Map.Entry<TreeSet<String>, TreeSet<String>> other : schemes.entrySet()) {
				if (other.getKey().size() > scheme.getKey().size()
						&& other.getKey().containsAll(scheme.getKey())
						&& other.getValue().containsAll(scheme.getValue())) {
					subsumed = true;
					break;
				}
			}
			if (!subsumed)
				kept.add(scheme);
		}
		Collections.sort(kept, new Comparator<Map.Entry<TreeSet<String>, TreeSet<String>>>() {
			public int compare(Map.Entry<TreeSet<String>, TreeSet<String>> a, Map.Entry<TreeSet<String>, TreeSet<String>> b) {
				// Ties on stem count are broken by comparing the printed sets, e.g. "[, ed, ing]".
				return (a.getValue().size() != b.getValue().size()) ? b.getValue().size() - a.getValue().size()
						: a.getKey().toString().compareTo(b.getKey().toString());
			}
		});

		this.paradigms = new ArrayList<Paradigm>(kept.size());
		for (Map.Entry<TreeSet<String>, TreeSet<String>> scheme : kept) {
			// Ids equal the positions in the list. The arrays come from TreeSets, so stems are
			// sorted, which the binarySearch in analyze depends on.
			paradigms.add(new Paradigm(paradigms.size(), scheme.getKey().toArray(new String[0]), scheme.getValue()
					.toArray(new String[0])));
		}
		// The vocabulary is set last; it serves as the evidence whenever no evidence corpus is
		// set.
		setVocabulary(types.toArray(new String[0]));
	}

	private static boolean sharesFirstLetter(Set<String> suffixes) {
		Character first = null;
		for (String suffix : suffixes) {
			// Any scheme containing the null suffix returns false, so this rule never drops it.
			if (suffix.length() == 0 || (first != null && suffix.charAt(0) != first))
				return false;
			first = suffix.charAt(0);
		}
		return true;
	}

	private void setVocabulary(String[] vocabulary) {
		this.vocabulary = vocabulary;
		this.vocabularySet = new HashSet<String>(Arrays.asList(vocabulary));
	}

	public void setEvidenceCorpus(List<String> tokens) {
		final HashSet<String> evidence = new HashSet<String>();
		for (String token : tokens) {
			if (token.length() > 0)
				evidence.add(token);
		}
		// A token list that is empty or holds only empty strings resets the field to null, which
		// makes the vocabulary the evidence again.
		this.evidenceCorpus = evidence.isEmpty() ? null : evidence;
	}

	public List<Paradigm> getAllParadigms() {
		return paradigms;
	}

	public List<Paradigm> getParadigms(String word) {
		final ArrayList<Paradigm> result = new ArrayList<Paradigm>();
		// The cuts are collected but discarded here; only whether a paradigm licenses an analysis
		// matters.
		final TreeSet<Integer> cuts = new TreeSet<Integer>();
		for (Paradigm p : paradigms) {
			if (analyze(p, word, cuts))
				result.add(p);
		}
		return result;
	}

	public String[] getCombinedSegmentation(String word) {
		final TreeSet<Integer> cuts = new TreeSet<Integer>();
		for (Paradigm p : paradigms) {
			analyze(p, word, cuts);
		}
		// the null suffix is no morpheme, and neither is an empty stem
		cuts.remove(word.length());
		// A cut at 0 can only come from a minStemLength of 0 or less.
		cuts.remove(0);

		final String[] morphemes = new String[cuts.size() + 1];
		int start = 0;
		int i = 0;
		for (int cut : cuts) {
			morphemes[i++] = word.substring(start, cut);
			start = cut;
		}
		morphemes[i] = word.substring(start);
		return morphemes;
	}

	/**
	 * Adds to cuts the stem length of every analysis of the word that the paradigm licenses.
	 * 
	 * @return true if the paradigm licenses at least one analysis
	 */
	private boolean analyze(Paradigm p, String word, Set<Integer> cuts) {
		final Set<String> evidence = (evidenceCorpus != null) ? evidenceCorpus : vocabularySet;
		boolean licensed = false;
		for (String suffix : p.suffixes) {
			final int stemLength = word.length() - suffix.length();
			// endsWith("") is always true, so the null suffix is always tried with the whole word
			// as the stem.
			if (stemLength < minStemLength || !word.endsWith(suffix))
				continue;
			final String stem = word.substring(0, stemLength);
			// The binary search needs p.stems sorted; induced stems are sorted, and a saved model
			// writes them in that same order.
			if (Arrays.binarySearch(p.stems, stem) < 0) {
				int nAttested = 0;
				for (String other : p.suffixes) {
					if (!other.equals(suffix) && evidence.contains(stem + other))
						nAttested++;
				}
				// Capping at suffixes.length - 1 means a two-suffix paradigm needs just one other
				// form. E.g. with {"", s}, "cats" with the unlisted stem cat is licensed if "cat"
				// is in the evidence, since min(2, 1) = 1.
				if (nAttested < Math.min(minEvidence, p.suffixes.length - 1))
					continue;
			}
			licensed = true;
			cuts.add(stemLength);
		}
		return licensed;
	}

	/**
	 * Writes the thresholds, the vocabulary and the paradigms in id order as UTF-8 text, one
	 * space-separated list a line; the null suffix is written as Ø.
	 */
	public void saveSegmentationModel(File modelFile) throws IOException {
		final StringBuilder out = new StringBuilder(MODEL_HEADER + "\n");
		out.append("param minStems " + minStems + "\n");
		out.append("param minSuffixes " + minSuffixes + "\n");
		out.append("param minStemLength " + minStemLength + "\n");
		out.append("param maxSuffixLength " + maxSuffixLength + "\n");
		out.append("param minEvidence " + minEvidence + "\n");
		out.append("vocab " + vocabulary.length + "\n");
		// Words are joined with spaces, so a vocabulary word containing a space would load as
		// several words and fail the count check.
		out.append(String.join(" ", vocabulary) + "\n");
		out.append("paradigms " + paradigms.size() + "\n");
		for (Paradigm p : paradigms) {
			out.append("paradigm " + p.getId() + "\n");
			out.append("suffixes");
			for (String suffix : p.suffixes) {
				out.append(" " + Paradigm.suffixToString(suffix));
			}
			out.append("\nstems " + String.join(" ", p.stems) + "\n");
		}
		Files.write(modelFile.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void loadSegmentationModel(File modelFile) throws IOException, SegmenterException {
		final List<String> lines = Files.readAllLines(modelFile.toPath(), StandardCharsets.UTF_8);
		try {
			// A file that is too short makes lines.get throw IndexOutOfBoundsException, which is
			// turned into a SegmenterException below.
			if (!lines.get(0).equals(MODEL_HEADER))
				throw new SegmenterException("Not a ParaMor model: " + modelFile);
			this.minStems = Integer.parseInt(value(lines.get(1), "param minStems"));
			this.minSuffixes = Integer.parseInt(value(lines.get(2), "param minSuffixes"));
			this.minStemLength = Integer.parseInt(value(lines.get(3), "param minStemLength"));
			this.maxSuffixLength = Integer.parseInt(value(lines.get(4), "param maxSuffixLength"));
			this.minEvidence = Integer.parseInt(value(lines.get(5), "param minEvidence"));
			final int nVocab = Integer.parseInt(value(lines.get(6), "vocab"));
			final String[] vocab = lines.get(7).isEmpty() ? new String[0] : lines.get(7).split(" ");
			if (vocab.length != nVocab)
				throw new SegmenterException("Expected " + nVocab + " vocabulary words in " + modelFile);

			final int nParadigms = Integer.parseInt(value(lines.get(8), "paradigms"));
			final ArrayList<Paradigm> loaded = new ArrayList<Paradigm>(nParadigms);
			for (int i = 0; i < nParadigms; i++) {
				final int nLine = 9 + 3 * i;
				if (Integer.parseInt(value(lines.get(nLine), "paradigm")) != i)
					throw new SegmenterException("Paradigm id is not its index at " + modelFile + ":" + (nLine + 1));
				final String[] suffixes = value(lines.get(nLine + 1), "suffixes").split(" ");
				for (int j = 0; j < suffixes.length; j++) {
					if (suffixes[j].equals(Paradigm.NULL_SUFFIX))
						suffixes[j] = "";
				}
				final String[] stems = value(lines.get(nLine + 2), "stems").split(" ");
				loaded.add(new Paradigm(i, suffixes, stems));
			}
			// Paradigms and vocabulary are replaced only after every paradigm has been read. The
			// thresholds above are already set by then, even if a later line fails.
			this.paradigms = loaded;
			setVocabulary(vocab);
		} catch (IndexOutOfBoundsException e) {
			throw new SegmenterException("Malformed ParaMor model: " + modelFile, e);
		} catch (NumberFormatException e) {
			throw new SegmenterException("Malformed ParaMor model: " + modelFile, e);
		}
	}

	private static String value(String line, String key) throws SegmenterException {
		if (!line.startsWith(key + " "))
			throw new SegmenterException("Expected \"" + key + "\" in ParaMor model line: " + line);
		// Returns the rest of the line after the key and its single space.
		return line.substring(key.length() + 1);
	}
}
