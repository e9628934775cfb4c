/*
 * Ranks hypothesis segments by how many reorderings their token alignment to the reference shows,
 * and passes the reordered ones on for alignment projection. main reads every input file line by
 * line and ties the lines together by index. It normalizes each reference and splits each
 * sentence's tokens into content, function and punctuation sets. Each Sentence then records the
 * words added and missing in each class, aligns hypothesis tokens to reference tokens through
 * align and findRefIndex, and counts reorderings. Sentences with at least one reordering are
 * printed and built into SentencePair objects, and corpus-wide totals close the output.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import edu.cmu.cs.lti.avenue.atavi.AtaviWrapper;
import edu.cmu.cs.lti.avenue.corpus.RawAlignment;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.SentencePairFactory;
import edu.cmu.cs.lti.avenue.projection.ProjectionFeatureExtractor;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;

import info.jonclark.lang.Pair;
import info.jonclark.util.ArrayUtils;
import info.jonclark.util.FileUtils;
import info.jonclark.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class SortMeteor
{	
	/**
	 * Holds one hypothesis segment with its reference and its diagnostics, all computed once in
	 * the constructor; main and toString only read the fields afterward.
	 */
	private static class Sentence
	{
		/**
		 * In main, seg and the hypothesis text come from the same scored line, and ref is the
		 * reference after normalization.
		 */
		public String seg;
		public String ref;
		public String sourceSentence;
		public SmartTree refParsed;
		public String[] actualTokens;
		public String[] refTokens;
		public String meteorScore;
		public String segId;

		public ArrayList<String> oovTokens;
		public ArrayList<String> lSentencesAddedLex;
		public ArrayList<String> lSentencesMissingLex;
		public ArrayList<String> lSentencesAddedFunc;
		public ArrayList<String> lSentencesMissingFunc;
		public ArrayList<String> lSentencesAddedPunc;
		public ArrayList<String> lSentencesMissingPunc;
		/**
		 * Each entry has one-based hypothesis positions as targetTerminals and one-based reference
		 * positions as sourceTerminals.
		 */
		public RawAlignment[] alignment;
		public int nReorderings;
		
		public Sentence(String ref, String seg, String actualSentence, SmartTree refParsed, String sourceSentence, String meteorScore, String segId,
			HashSet<String> refContentWords, HashSet<String> refFunctionWords, HashSet<String> refPunctuation, HashSet<String> globalFunctionWords,
			HashSet<String> globalPunctuation, HashSet<String> noAlign, boolean group)
		{
			super();
			this.seg = seg;
			this.ref = ref;
			this.sourceSentence = sourceSentence;
			this.meteorScore = meteorScore;
			this.segId = segId;
			this.refParsed = refParsed;

			// align works on these two arrays, so every alignment index is a position in them plus
			// one.
			this.actualTokens = StringUtils.tokenize(actualSentence);
			this.refTokens = StringUtils.tokenize(ref);
			
			HashSet<String> actualContent = new HashSet<String>();
			HashSet<String> actualFunc = new HashSet<String>();
			HashSet<String> actualPunc = new HashSet<String>();
			// Lookups are exact string matches against the lowercased function-word list and the
			// fixed punctuation set built in main.
			classifyWords(globalFunctionWords, globalPunctuation, actualSentence, actualContent, actualFunc, actualPunc);

			oovTokens = UtfUtils.getUtfTokens(StringUtils.tokenize(actualSentence));
			
			// Each class is compared as a set, so repeated words count once; for example,
			// hypothesis content {cat, sat} against reference {cat, mat} gives added [sat] and
			// missing [mat].
			lSentencesAddedLex = getAdded(actualContent, refContentWords);
			lSentencesMissingLex = getMissing(actualContent, refContentWords);
			lSentencesAddedFunc = getAdded(actualFunc, refFunctionWords);
			lSentencesMissingFunc = getMissing(actualFunc, refFunctionWords);
			lSentencesAddedPunc = getAdded(actualPunc, refPunctuation);
			lSentencesMissingPunc = getMissing(actualPunc, refPunctuation);
			
			alignment = align(actualTokens, refTokens, noAlign, group);
			// Reorderings are counted over the whole hypothesis span, from position 0 to length
			// minus 1.
			nReorderings = ProjectionFeatureExtractor.countReorderings(alignment, 0, actualTokens.length - 1);
		}
		
		public String toString() { return toString(true); }
		
		/**
		 * Passing false leaves out the hypothesis and reference lines; main does this when it
		 * embeds the report in a SentencePair.
		 */
		public String toString(boolean includeSentences)
		{
			StringBuilder builder = new StringBuilder();
			
			if(includeSentences)
			{
				builder.append(seg + "\n");
				builder.append(ref + "\n");
			}
			
			// sourceSentence is null when no fourth argument was given, and string concatenation
			// then prints the word null.
			builder.append(sourceSentence + "\n\n");
			builder.append("METEOR SCORE: " + meteorScore + "\n");
			builder.append("SEGMENT ID: " + segId + "\n");
			builder.append("OOV: (" + StringUtils.untokenize(oovTokens, ", ") + ")" + "\n");
			builder.append("ADDED LEX: (" + StringUtils.untokenize(lSentencesAddedLex, ", ") + ")" + "\n");
			builder.append("MISSING LEX: (" + StringUtils.untokenize(lSentencesMissingLex, ", ") + ")" + "\n");
			builder.append("ADDED FUNC: (" + StringUtils.untokenize(lSentencesAddedFunc, ", ") + ")" + "\n");
			builder.append("MISSING FUNC: (" + StringUtils.untokenize(lSentencesMissingFunc, ", ") + ")" + "\n");
			builder.append("ADDED PUNC: (" + StringUtils.untokenize(lSentencesAddedPunc, ", ") + ")" + "\n");
			builder.append("MISSING PUNC: (" + StringUtils.untokenize(lSentencesMissingPunc, ", ") + ")" + "\n");
			builder.append("REORDERINGS: " + nReorderings + "\n");
			builder.append("ALIGNMENTS: " + RawAlignment.toString(alignment) + "\n");
			builder.append("\n");

			return builder.toString();
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		// Only the first three files are required; without the fourth, no source lines are
		// printed, and without the fifth, no parses are loaded.
		if(args.length < 3)
		{
			System.err.println("Usage: program <func_words_file> <ref_file> <1_best_or_meteor_file> [<xfer_output_or_source_file>]" +
			 "  [<parsed_ref_file>]");
			System.exit(1);
		}
		
		File fileFuncWords = new File(args[0]);
		File fileRef = new File(args[1]);
		File fileMeteor = new File(args[2]);
		File fileXferOutput = args.length > 3 ? new File(args[3]) : null;
		File fileParsedRef = args.length > 4 ? new File(args[4]) : null;
		
		// With group set, adjacent matched tokens are merged into one RawAlignment instead of one
		// per token.
		boolean group = true;
		boolean includesMarkup = false;
		
		int nOOV = 0;
		int nAddedLex = 0;
		int nMissingLex = 0;
		int nAddedFunc = 0;
		int nMissingFunc = 0;
		int nAddedPunc = 0;
		int nMissingPunc = 0;
		int nBadOrdering = 0;
		
		boolean useParses = fileParsedRef != null;
		ArrayList<SmartTree> refParses = new ArrayList<SmartTree>();
		
		if(useParses)
		{
			// Blank lines are skipped here, so parse i is the i-th non-blank line of the parse
			// file.
			for(String line : StringUtils.tokenize(FileUtils.getFileAsString(fileParsedRef), "\n"))
			{
				if(!line.equals(""))
				{
					SmartTree parsed = SmartTree.parse(line, "n", SmartTree.LabelMode.LABEL_ALL_NODES);
					refParses.add(parsed);
				}
			}
		}
		
		// The apostrophe-s token is added so possessives split off by the quote normalization
		// below count as function words.
		HashSet<String> globalFunctionWords = new HashSet<String>(Arrays.asList(StringUtils.tokenize(FileUtils.getFileAsString(fileFuncWords).toLowerCase())));
		globalFunctionWords.add("'s");
		
		HashSet<String> globalPunctuation = new HashSet<String>();
		
		globalPunctuation.add(".");
		globalPunctuation.add(",");
		globalPunctuation.add(";");
		globalPunctuation.add("!");
		globalPunctuation.add("?");
		globalPunctuation.add("'");
		globalPunctuation.add("\"");
		globalPunctuation.add("-");

		// Tokens in this set are never given an alignment link, even when the same word appears in
		// the reference.
		HashSet<String> noAlign = new HashSet<String>(globalPunctuation);
		noAlign.add("the");
		noAlign.add("a");
		noAlign.add("an");
		noAlign.add("that");
		noAlign.add("of");
		noAlign.add("in");
		noAlign.add("and");
		noAlign.add("to");
		noAlign.add("on");
		
		ArrayList<String> sourceSentences = new ArrayList<String>();
		if(fileXferOutput != null)	// TODO: sometimes this is 1-best MT output, not source sentences. figure out how best to handle this.
		{
			for(String line : StringUtils.tokenize(FileUtils.getFileAsString(fileXferOutput), "\n"))
			{
				sourceSentences.add(line);
			}
		}
		
		ArrayList<String> refSegments = ArrayUtils.toArrayList(StringUtils.tokenize(FileUtils.getFileAsString(fileRef, Charset.forName("UTF-8")), "\n"));
		
		ArrayList<HashSet<String>> contentWords = new ArrayList<HashSet<String>>();
		ArrayList<HashSet<String>> functionWords = new ArrayList<HashSet<String>>();
		ArrayList<HashSet<String>> punctuation = new ArrayList<HashSet<String>>();
		
		for(int i = 0; i < refSegments.size(); i++)
		{
			String sentence = refSegments.get(i);
			
			// strip leading markup and normalize typographic quotes
			sentence = StringUtils.substringAfter(sentence, ">");
			// The left double quote becomes a quote plus a space so it tokenizes alone, doubled
			// quotes are collapsed, and the right single quote gets a space before it, so a
			// possessive becomes a separate apostrophe-s token.
			sentence = StringUtils.replaceFast(sentence, "\u201c", "\" ");
			sentence = StringUtils.replaceFast(sentence, "\"\"", "\"");
			sentence = StringUtils.replaceFast(sentence, "\u2019", " '");
			
			// The normalized text replaces the line, so each Sentence receives the same reference
			// the word sets were built from.
			refSegments.set(i, sentence);
			
			HashSet<String> sentContent = new HashSet<String>();
			HashSet<String> sentFunc = new HashSet<String>();
			HashSet<String> sentPunc = new HashSet<String>();
			
			classifyWords(globalFunctionWords, globalPunctuation, sentence, sentContent, sentFunc, sentPunc);
			
			contentWords.add(sentContent);
			functionWords.add(sentFunc);
			punctuation.add(sentPunc);
		}
		
		ArrayList<String> scoredSegments = ArrayUtils.toArrayList(StringUtils.tokenize(FileUtils.getFileAsString(fileMeteor, Charset.forName("UTF-8")), "\n"));
		
		System.err.println("Loaded " + scoredSegments.size() + " segments.");
		
		ArrayList<Pair<Double, Sentence>> sorted = new ArrayList<Pair<Double, Sentence>>();
		
		// The reference list, and the source and parse lists when used, must have at least as many
		// entries as this file, or get throws IndexOutOfBoundsException.
		for(int i = 0; i < scoredSegments.size(); i++)
		{
			String scoredSeg = scoredSegments.get(i);
			String strRef = refSegments.get(i);
			String sourceSentence = fileXferOutput == null ? null : sourceSentences.get(i);
			SmartTree refParsed = useParses ? refParses.get(i) : null;
			
			// Score and segment id stay at -1; only the text of the scored line is used, passed
			// both as seg and as the hypothesis.
			String strScore = "-1";
			String segId = "-1";
			String strActual;
			
			strActual = scoredSeg;
			
			Sentence sentence = new Sentence(strRef, scoredSeg, strActual, refParsed, sourceSentence, strScore, segId, 
					contentWords.get(i), functionWords.get(i), punctuation.get(i), globalFunctionWords, globalPunctuation, noAlign, group);
			
			// Totals cover every segment, including those with zero reorderings that are not
			// printed below.
			nOOV += sentence.oovTokens.size();
			nAddedLex += sentence.lSentencesAddedLex.size();
			nMissingLex += sentence.lSentencesMissingLex.size();
			nAddedFunc += sentence.lSentencesAddedFunc.size();
			nMissingFunc += sentence.lSentencesMissingFunc.size();
			nAddedPunc += sentence.lSentencesAddedPunc.size();
			nMissingPunc += sentence.lSentencesMissingPunc.size();
			nBadOrdering += sentence.nReorderings;
			
			double score = Double.parseDouble(strScore);
			// The sort key is the reordering count cast to double.
			sorted.add(new Pair<Double, Sentence>((double)sentence.nReorderings, sentence));
		}
		
		Collections.sort(sorted, new Comparator<Pair<Double, Sentence>>() {

			@Override
			public int compare(Pair<Double, Sentence> o1, Pair<Double, Sentence> o2) {
				// Arguments are swapped to sort in descending order; Collections.sort is stable,
				// so ties keep file order.
				return Double.compare(o2.first, o1.first);
			}
			
		});
		
		// i counts the selected sentences and gives each SentencePair its id, starting at 0.
		int i = 0;
		
		for(Pair<Double, Sentence> p : sorted)
		{
			// Because the list is sorted in descending order, all zero-count entries sit at the
			// end.
			if(p.first > 0)
			{
				Sentence s = p.second;
				
				boolean ec = true;
				
				if(ec)
				{
					System.out.println("newpair");
					System.out.println("context: reorderings = " + s.nReorderings);
					System.out.println("srcsent: " + s.sourceSentence);
					System.out.println("tgtsent: " + s.ref);
					System.out.println();
				}
				else
					System.out.println(s);
				
				String strAlignment = RawAlignment.toString(s.alignment);
				
				// Reference tokens are passed before hypothesis tokens, and s.toString(false)
				// supplies the report without the two sentence lines.
				SentencePair pair = SentencePairFactory.getInstance(i,
                        s.refTokens, s.actualTokens,
                        new boolean[s.refTokens.length],
                        new boolean[s.actualTokens.length],
                        strAlignment,
                        "",
                        s.toString(false),
                        null,
                        s.refParsed,
                        null,
                        null, "", "", "");
				
				// Without parses, generateDummyCStruct runs once with each flag value; with
				// parses, project uses the parsed reference held in the pair.
				if(!useParses)
				{
					AtaviWrapper.generateDummyCStruct(pair, false);
					AtaviWrapper.generateDummyCStruct(pair, true);
				}
				else
					AtaviWrapper.project(pair, false, false);
				
				i++;
			}
		}
		
		// At this point i equals the number of sentences with at least one reordering.
		System.err.println(i + " sentences selected.");
		System.out.println("nOOV = " + nOOV);
		System.out.println("nAddedLex = " + nAddedLex);
		System.out.println("nMissingLex = " + nMissingLex);
		System.out.println("nAddedFunc = " + nAddedFunc);
		System.out.println("nMissingFunc = " + nMissingFunc);
		System.out.println("nAddedPunc = " + nAddedPunc);
		System.out.println("nMissingPunc = " + nMissingPunc);
		System.out.println("nBadOrdering = " + nBadOrdering);
		System.out.println();
		System.out.println("TODO: Reorderings over sentence length.");
		System.out.println("TODO: Max sentence length parameter.");
	}
	
	/**
	 * The caller supplies empty sets that are filled in place. Punctuation is checked first, so a
	 * token in both global sets counts as punctuation, and each set keeps a word only once.
	 */
	private static void classifyWords(HashSet<String> globalFunctionWords, HashSet<String> globalPunctuation, String sentence,
		HashSet<String> sentContent, HashSet<String> sentFunc, HashSet<String> sentPunc)
	{
		for(String s : StringUtils.tokenize(sentence))
		{
			if(globalPunctuation.contains(s))
				sentPunc.add(s);
			else if(globalFunctionWords.contains(s))
				sentFunc.add(s);
			else
				sentContent.add(s);
		}
	}
	
	/**
	 * Returns expected words absent from actual, in HashSet iteration order rather than sentence
	 * order.
	 */
	public static ArrayList<String> getMissing(HashSet<String> actual, HashSet<String> expected)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		for(String s : expected)
		{
			if(!actual.contains(s))
				list.add(s);
		}
		
		return list;
	}
	
	/**
	 * Returns actual words absent from expected, in HashSet iteration order rather than sentence
	 * order.
	 */
	public static ArrayList<String> getAdded(HashSet<String> actual, HashSet<String> expected)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		for(String s : actual)
		{
			if(!expected.contains(s))
				list.add(s);
		}
		
		return list;
	}
	
	/**
	 * Links hypothesis tokens to reference tokens by matching occurrences, and groups runs
	 * adjacent on both sides. For example, with hypothesis and reference both "the cat sat", "the"
	 * is skipped, and cat (2,2) and sat (3,3) form one alignment with target [2,3] and source
	 * [2,3]; with group false they form two.
	 */
	public static RawAlignment[] align(String[] actualTokens, String[] refTokens, HashSet<String> noAlign, boolean group)
	{
		ArrayList<RawAlignment> rawAlignments = new ArrayList<RawAlignment>();
		
		ArrayList<Integer> actualIndices = null;
		ArrayList<Integer> refIndices = null;
		
		for(int i = 0; i < actualTokens.length; i++)
		{
			int nPosInRef = -1;
			
			// Tokens in noAlign keep -1 and never open or extend a group.
			if(!noAlign.contains(actualTokens[i]))
			{
				nPosInRef = findRefIndex(i, actualTokens, refTokens);
			}
		
			// The condition below closes the open group when grouping is off or when either side
			// is not adjacent. Because stored indices are one-based, the last hypothesis index
			// equals i only when the previous match was token i-1, and the last reference index
			// must likewise equal nPosInRef.
			if(nPosInRef != -1)
			{
				if(actualIndices == null)
				{
					actualIndices = new ArrayList<Integer>();
					refIndices = new ArrayList<Integer>();
				}
				
				// close the current group unless this token continues it on both sides
				if((actualIndices.size() > 0 && refIndices.size() > 0) &&
					(!group || ((actualIndices.get(actualIndices.size() - 1) != i) || (refIndices.get(refIndices.size() - 1) != nPosInRef))))
				{
					// The finished group becomes one RawAlignment, and fresh lists start the next
					// group.
					RawAlignment raw = new RawAlignment();
					raw.targetTerminals = ArrayUtils.toArray(actualIndices);
					raw.sourceTerminals = ArrayUtils.toArray(refIndices);
					rawAlignments.add(raw);
					
					actualIndices = new ArrayList<Integer>();
					refIndices = new ArrayList<Integer>();
				}
				
				// Positions are stored one-based.
				actualIndices.add(i + 1);
				refIndices.add(nPosInRef + 1);
			}
		}
		
		// This adds the last open group; if no token matched, the lists stay null and an empty
		// array is returned.
		if(actualIndices != null)
		{
			RawAlignment raw = new RawAlignment();
			raw.targetTerminals = ArrayUtils.toArray(actualIndices);
			raw.sourceTerminals = ArrayUtils.toArray(refIndices);
			rawAlignments.add(raw);
			
			actualIndices = null;
			refIndices = null;
		}
		
		return rawAlignments.toArray(new RawAlignment[rawAlignments.size()]);
	}
	
	/**
	 * Finds the reference position of the same occurrence number of the word. For example, for
	 * hypothesis "a b a" at position 2, n is 2, and in reference "b a a" the second "a" is at
	 * index 2.
	 */
	public static int findRefIndex(int nActualPos, String[] actualTokens, String[] refTokens)
	{
		int n = 0;

		for(int i = 0; i <= nActualPos; i++)
		{
			if(actualTokens[i].equals(actualTokens[nActualPos]))
				n++;
		}

		int nFound = 0;
		int nRefPos = -1;

		// If the reference holds fewer than n copies of the word, nRefPos stays -1 and the token
		// is left unaligned.
		for(int i = 0; i < refTokens.length; i++)
		{
			if(refTokens[i].equals(actualTokens[nActualPos]))
			{
				nFound++;

				if(nFound == n)
				{
					nRefPos = i;
					break;
				}
			}
		}

		return nRefPos;
	}
}
