/*
 * Holds one parallel sentence pair in two forms. The display tokens carry "+" morpheme-boundary
 * flags, and the normalized tokens are lowercased and retokenized, each with its own alignment.
 * The sentence setters, setAlignments and flip each rebuild the display Alignment against the
 * current token counts and then call normalize, which derives the normalized tokens and alignment
 * through the Retokenizer, source side first and target side second. Optional trees, the phi-plus
 * mapping, context, comment, raw input lines and child alternates are carried along, and serialize
 * writes them back out as tagged text lines.
 */
package edu.cmu.cs.lti.avenue.corpus;

import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.lang.Pair;
import info.jonclark.util.DebugUtils;
import info.jonclark.util.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Equality is reference identity, while hashCode and compareTo use id, so when assertions are on,
 * an id other than -1 must be set before a pair is hashed or sorted.
 */
public class SentencePair implements Comparable<SentencePair> {
	private int id;

	/**
	 * Display tokens with their "+" prefixes already stripped; sourceMorphemeBoundaries records
	 * where those prefixes were.
	 */
	private String[] eSentence;
	private String[] fSentence;

	// these are the sentence arrays used to calculate alignments
	private String[] eSentenceNormalized;
	private String[] fSentenceNormalized;
	
	// indicates whether a token "x" belongs to a multi-token morpheme "y 
	// z" because it was represented as "y +z"
	private boolean[] sourceMorphemeBoundaries;
	/**
	 * Parallel to fSentence: entry i is true when target token i was written glued to the previous
	 * token with "+".
	 */
	private boolean[] targetMorphemeBoundaries;

	/**
	 * Uses 1-based indices over the display tokens eSentence and fSentence.
	 */
	private Alignment alignment;
	/**
	 * Uses indices over the normalized token arrays; only normalize assigns it.
	 */
	private Alignment normalizedAlignment;
	private String context;
	private String comment;
	/**
	 * Shared by every normalize call on this pair.
	 */
	private final Retokenizer tok = new Retokenizer();
	private boolean alternate;
	/**
	 * Raw input lines kept only so they can be echoed; serialize writes fstLine and cstLine but
	 * not tgtLine.
	 */
	private String fstLine;
	private String cstLine;
	private String tgtLine;
	private String myLine;

	private SmartTree featureStructure;
	private SmartTree sourceConstituentStructure;
	private SmartTree targetConstituentStructure;
	private PhiPlusMapping phiPlusMapping;

	private ArrayList<SentencePair> alternates = new ArrayList<SentencePair>(1);

	/**
	 * protected constructor so that only classes in this package (and
	 * subclasses) can construct sentence pairs
	 * 
	 * @throws IOException
	 * @throws CorpusException
	 * @throws ParseException
	 */
	protected SentencePair(final int id, final String[] eSentence, final String[] fSentence, final boolean[] sourceMorphemeBoundaries,
			final boolean[] targetMorphemeBoundaries, final String alignments,
			final String context, final String comment, final SmartTree featureStructure, 
			final SmartTree sourceConstituentStructure, final SmartTree targetConstituentStructure, final PhiPlusMapping phiPlusMapping,
			final String fstLine, final String cstLine, final String myLine) throws ParseException, CorpusException, IOException {
		assert eSentence != null : "null sentence";
		assert fSentence != null : "null sentence2";
		assert alignments != null : "null alignments";
		assert context != null : "null context";
		assert comment != null : "null comment";
		assert eSentence.length == sourceMorphemeBoundaries.length : "source token-morphemeBoundary mismatch";
		assert fSentence.length == targetMorphemeBoundaries.length: "target token-morphemeBoundary mismatch";
		

		this.eSentence = eSentence;
		this.fSentence = fSentence;
		// Placeholders only: normalize, run inside the next setter call, replaces both normalized
		// arrays.
		this.eSentenceNormalized = eSentence;
		this.fSentenceNormalized = fSentence;
		
		this.id = id;
		// Must run after fSentence is assigned, because the Alignment is sized with
		// fSentence.length. Must also run before the next line, because this.alignment is null until
		// this call builds it.
		setDisplaySourceSentence(eSentence, sourceMorphemeBoundaries, alignments);
		// Re-parses the alignment built by the previous call against the same lengths and
		// normalizes a second time, now with targetMorphemeBoundaries set.
		setDisplayTargetSentence(fSentence, targetMorphemeBoundaries, alignment.toString());
		this.context = context;
		this.comment = comment;

		this.featureStructure = featureStructure;
		this.sourceConstituentStructure = sourceConstituentStructure;
		this.targetConstituentStructure = targetConstituentStructure;
		this.phiPlusMapping = phiPlusMapping;
		
		this.fstLine = fstLine;
		this.cstLine = cstLine;
		this.myLine = myLine;
		
		// Tree terminals must match the normalized source tokens, not the display tokens; for
		// example, 4 terminals against 5 normalized tokens throws CorpusException. The target tree
		// is not checked here.
		if (this.sourceConstituentStructure != null) {
			final ArrayList<TreeNode> terminals = this.sourceConstituentStructure.getTerminalNodes();
			if (terminals.size() != this.eSentenceNormalized.length) {
				throw new CorpusException("Constituent structure terminals and source sentence have different lengths ("
					+ terminals.size() + " and " + this.eSentenceNormalized.length + "): " + this.sourceConstituentStructure.toString()
					+ " :: " + StringUtils.untokenize(this.eSentenceNormalized));
			}
		}
	}

	@Override
	public boolean equals(final Object obj) {
		// Two distinct pairs with the same id and tokens are still unequal.
		if (this == obj)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		assert this.id != -1 : "No ID has been assigned.";
		// Returns the id unchanged, so equal objects, which are always the same instance, always
		// hash alike.
		return id;
	}

	/**
	 * Compares only the display target tokens, position by position and case-sensitively; for
	 * example, [a, b] versus [a, B] gives false, and the source side is ignored.
	 */
	public boolean hasEqualTranslation(final SentencePair other) {

		if (this.fSentence.length != other.fSentence.length) {
			return false;
		}

		for (int i = 0; i < this.fSentence.length; i++) {
			if (!fSentence[i].equals(other.fSentence[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Calling this function will reverse the source and target languages of this
	 * sentence pair. The features and context will be preserved, as well as all
	 * alignment information.
	 * 
	 * @throws ParseException
	 */
	public void flip() throws ParseException {
		String[] temp = this.eSentence;
		this.eSentence = this.fSentence;
		this.fSentence = temp;
		// Only the new source array is interned here; the new target tokens were interned earlier
		// when they were the source.
		StringUtils.internTokens(this.eSentence);
		final boolean[] tempBoundaries = this.sourceMorphemeBoundaries;
		this.sourceMorphemeBoundaries = this.targetMorphemeBoundaries;
		this.targetMorphemeBoundaries = tempBoundaries;
		final SmartTree tempTree = this.sourceConstituentStructure;
		this.sourceConstituentStructure = this.targetConstituentStructure;
		this.targetConstituentStructure = tempTree;

		// Swaps link directions by transposing and re-parses the result with the swapped lengths;
		// the normalized alignment is rebuilt by normalize rather than transposed.
		this.alignment = new Alignment(this.alignment.transpose().toString(), this.eSentence.length, this.fSentence.length);
		
		normalize();
		assertMorphemeBoundarySanity();
	}

	public boolean[] getSourceMorphemeBoundaries() {
		return this.sourceMorphemeBoundaries;
	}

	public boolean[] getTargetMorphemeBoundaries() {
		return this.targetMorphemeBoundaries;
	}

	public String getDisplaySourceSentence() {
		// Rejoins the tokens with "+" or a space according to the boundary flags.
		return untokenizeSentence(this.eSentence, this.sourceMorphemeBoundaries);
	}

	public String[] getDisplaySourceTokens() {
		return this.eSentence;
	}
	
	public String[] getNormalizedSourceTokens() {
		return this.eSentenceNormalized;
	}

	/**
	 * Be careful when using this function, as it will affect the current
	 * alignments: the display alignment is re-parsed from its own string form
	 * against the new sentence length.
	 * 
	 * @param sentence
	 * @throws ParseException
	 */
	public void setDisplaySourceSentence(final String sentence) throws ParseException {
		// For example, "walk+ed home" becomes tokens [walk, ed, home] with flags [false, true,
		// false].
		final Pair<String[], boolean[]> pair = tokenizeSentence(sentence);
		// Existing links are kept by index, so they now point at positions in the new
		// tokenization.
		setDisplaySourceSentence(pair.first, pair.second, this.alignment.toString());
		assertMorphemeBoundarySanity();
	}

	/**
	 * Order matters: fields are assigned and interned before the Alignment is built, because its
	 * constructor takes both current lengths, and normalize then reads the new alignment.
	 */
	private void setDisplaySourceSentence(final String[] sentence, final boolean[] morphemeBoundaries,
			final String alignments) throws ParseException {
		this.eSentence = sentence;
		this.sourceMorphemeBoundaries = morphemeBoundaries;
		StringUtils.internTokens(eSentence);
		this.alignment = new Alignment(alignments, this.eSentence.length, this.fSentence.length);

		normalize();
	}
	
	private void normalize() throws ParseException {
		
		// start from the raw target tokens
		this.fSentenceNormalized = this.fSentence;
		
		// lowercase and retokenize the source tokens
		final String[] eLowercase = StringUtils.tokenize(StringUtils.untokenize(this.eSentence).toLowerCase());
		// Returns the new source tokens and the alignment string remapped to them. The flag is
		// false here and true for the target pass.
		final Pair<String[], String> p1 = this.tok.retokenize(eLowercase, this.alignment.toString(), false);
		this.eSentenceNormalized = p1.first;
		// Temporary alignment: normalized source length, but still the raw target length.
		this.normalizedAlignment = new Alignment(p1.second, this.eSentenceNormalized.length, this.fSentenceNormalized.length);
		StringUtils.internTokens(eSentenceNormalized);
		
		final String[] fLowercase = StringUtils.tokenize(StringUtils.untokenize(this.fSentence).toLowerCase());
		// Starts from the source-adjusted alignment so that both remappings compound into one.
		final Pair<String[], String> p2 = this.tok.retokenize(fLowercase, this.normalizedAlignment.toString(), true);
		this.fSentenceNormalized = p2.first;
		this.normalizedAlignment = new Alignment(p2.second, this.eSentenceNormalized.length, this.fSentenceNormalized.length);
		StringUtils.internTokens(fSentenceNormalized);
		
		assertAlignmentSanity();
	}
	
	private void assertMorphemeBoundarySanity() {
		assert this.sourceMorphemeBoundaries.length == this.eSentence.length;
		assert this.targetMorphemeBoundaries.length == this.fSentence.length;
	}
	
	private void assertAlignmentSanity() {
		
		// The loops below only run asserts, so they are skipped entirely when assertions are off.
		if (!DebugUtils.isAssertEnabled()) {
			return;
		}
		
		// Display links are checked against display lengths and normalized links against
		// normalized lengths.
		RawAlignment[] displayAlignments = this.alignment.getRawAlignments();
		for (RawAlignment a : displayAlignments) {
			assertBounds(a.sourceTerminals, this.eSentence.length, "eSentence");
			assertBounds(a.targetTerminals, this.fSentence.length, "fSentence");
		}
		
		RawAlignment[] normalizedAlignments = this.normalizedAlignment.getRawAlignments();
		for (RawAlignment a : normalizedAlignments) {
			assertBounds(a.sourceTerminals, this.eSentenceNormalized.length, "eSentenceNormalized");
			assertBounds(a.targetTerminals, this.fSentenceNormalized.length, "fSentenceNormalized");
		}
	}
	
	/**
	 * Public because the constituent-structure setters do not recheck terminal counts themselves.
	 */
	public void assertConstituentStructureSanity() {
		
		if (!DebugUtils.isAssertEnabled()) {
			return;
		}
		
		if (this.sourceConstituentStructure != null) {
			ArrayList<TreeNode> sourceNodes = this.sourceConstituentStructure.getTerminalNodes();
			assert sourceNodes.size() == this.eSentenceNormalized.length : "source c-structure to eSentenceNomralized length mismatch";
		}
		
		if (this.targetConstituentStructure != null) {
			ArrayList<TreeNode> targetNodes = this.targetConstituentStructure.getTerminalNodes();
			assert targetNodes.size() == this.fSentenceNormalized.length : "source c-structure to fSentenceNomralized length mismatch";
		}
	}
	
	private void assertBounds(final int[] array, final int lengthBound, final String errorTrace) {
		// Indices are 1-based and inclusive; for example, with length 3, values 1 to 3 pass while
		// 0 or 4 fail.
		for (int n : array) {
			assert n >= 1 && n <= lengthBound : "1-based alignment index " + n + " out of bounds for "
					+ errorTrace + " which has length " + lengthBound;
		}
	}

	public String getDisplayTargetSentence() {
		return untokenizeSentence(this.fSentence, this.targetMorphemeBoundaries);
	}
	
	public String[] getDisplayTargetTokens() {
		return this.fSentence;
	}
	
	public String[] getNormalizedTargetTokens() {
		return this.fSentenceNormalized;
	}

	public void setDisplayTargetSentence(final String sentence) throws ParseException {
		final Pair<String[], boolean[]> pair = tokenizeSentence(sentence);
		// Same flow as the source setter: the current alignment string is reused by index, and
		// both sides are renormalized.
		setDisplayTargetSentence(pair.first, pair.second, this.alignment.toString());
		assertMorphemeBoundarySanity();
	}

	private void setDisplayTargetSentence(final String[] sentence, final boolean[] morphemeBoundaries,
			final String alignments) throws ParseException {
		this.fSentence = sentence;
		this.targetMorphemeBoundaries = morphemeBoundaries;
		StringUtils.internTokens(this.fSentence);
		this.alignment = new Alignment(alignments, this.eSentence.length, this.fSentence.length);
		normalize();
	}

	public Alignment getDisplayAlignment() {
		return alignment;
	}
	
	public Alignment getNormalizedAlignment() {
		return this.normalizedAlignment;
	}

	public void setAlignments(final Alignment alignment) throws ParseException {
		this.alignment = alignment;
		// Re-parses the given alignment from its string form against the current lengths, so the
		// object just assigned is replaced by a freshly built Alignment, and normalize runs again.
		setDisplaySourceSentence(this.eSentence, this.sourceMorphemeBoundaries, alignment.toString());
	}

	public String getContext() {
		return context;
	}

	public void setContext(final String context) {
		this.context = context;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public SmartTree getFeatureStructure() {
		return featureStructure;
	}
	
	/**
	 * Does not compare terminals with token counts; call assertConstituentStructureSanity
	 * afterwards.
	 */
	public void setSourceConstituentStructure(final SmartTree tree) {
		this.sourceConstituentStructure = tree;
	}
	
	public SmartTree getSourceConstituentStructure() {
		return sourceConstituentStructure;
	}
	
	public void setTargetConstituentStructure(final SmartTree tree) {
		this.targetConstituentStructure = tree;
	}
	
	public SmartTree getTargetConstituentStructure() {
		return targetConstituentStructure;
	}
	
	public PhiPlusMapping getPhiPlusMapping() {
		return phiPlusMapping;
	}
	
	public void setPhiPlusMapping(final PhiPlusMapping mapping) {
		this.phiPlusMapping = mapping;
	}

	public void setTargetSentenceSourceLine(final String tgtLine) {
		this.tgtLine = tgtLine;
	}

	public String getTargetSentenceSourceLine() {
		return tgtLine;
	}

	public String getFeatureSourceLine() {
		return this.fstLine;
	}

	public String getConstituentSourceLine() {
		return this.cstLine;
	}
	
	public String getMyLine() {
		return this.myLine;
	}
	
	public void addAlternate(final SentencePair pair) {
		// Alternates are one level deep: a child may not have children of its own.
		assert !this.isAlternate() : "Only non-alternate sentences can have child alternates.";

		this.alternates.add(pair);
		// Marks the child so that its serialized form ends with the "alternate" tag.
		pair.setAlternate(true);
	}

	public ArrayList<SentencePair> getAlternates() {
		return this.alternates;
	}

	public boolean isAlternate() {
		return this.alternate;
	}

	public void setAlternate(final boolean b) {
		this.alternate = b;
	}

	public int compareTo(final SentencePair other) {
		assert this.id != -1 : "No ID has been assigned.";
		// Orders by ascending id; for example, ids 3 and 7 give -4.
		return this.id - other.id;
	}

	@Override
	public String toString() {
		// Joins with plain spaces, so morpheme boundaries are not shown, unlike
		// getDisplaySourceSentence.
		return StringUtils.untokenize(this.eSentence) + " / " + StringUtils.untokenize(this.fSentence);
	}

	/**
	 * Splits the sentence at any + between morphemes, tokenizes it, and marks
	 * the tokens that were preceded by a +.
	 */
	public static Pair<String[], boolean[]> tokenizeSentence(final String sentence) {
		
		// Inserting a space before each "+" turns every glued morpheme into its own token that
		// starts with "+".
		final String preTok = StringUtils.replaceFast(sentence, "+", " +");
		final String[] tokens = StringUtils.tokenize(preTok);
		final boolean[] morphemeBoundaries = new boolean[tokens.length];
		
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].startsWith("+")) {
				// Only one leading "+" is stripped, and its position is flagged.
				tokens[i] = tokens[i].substring(1);
				morphemeBoundaries[i] = true;
			}
		}
		
		return new Pair<String[], boolean[]>(tokens, morphemeBoundaries);
	}

	public static String untokenizeSentence(final String[] tokens, final boolean[] morphemeBoundaries) {
		assert tokens.length == morphemeBoundaries.length : "array length mismatch";
		
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < tokens.length; i++) {
			// The first token never gets a separator, even if its flag is true; for example,
			// [walk, ed] with [false, true] gives "walk+ed".
			if (i > 0) {
				if (morphemeBoundaries[i]) {
					builder.append("+");
				} else {
					builder.append(" ");
				}
			}
			builder.append(tokens[i]);
		}
		
		return builder.toString();
	}
	
	public String serialize() {
		
		assertMorphemeBoundarySanity();
		
		StringBuilder builder = new StringBuilder();
		// Fields follow in a fixed tag order, and any null field is omitted.
		builder.append("newpair\n");
		
		// -1 marks an unassigned id, which is left out.
		if (this.id != -1) {
			builder.append("sentid#: " + this.id + "\n");
		}

		if (fstLine != null) {
			builder.append("fstline: " + fstLine + "\n");
		}
		
		if (this.eSentence != null) {
			builder.append("srcsent: " + untokenizeSentence(this.eSentence, this.sourceMorphemeBoundaries) + "\n");
		}
		
		if (this.fSentence != null) {
			builder.append("tgtsent: " + untokenizeSentence(this.fSentence, this.targetMorphemeBoundaries) + "\n");
		}
		
		if (this.alignment != null) {
			builder.append("aligned: " + this.alignment + "\n");
		}
		
		if (this.context != null) {
			builder.append("context: " + this.context + "\n");
		}
		
		if (this.comment != null) {
			builder.append("comment: " + this.comment + "\n");
		}
		
		if (this.featureStructure != null) {
			builder.append("fstruct: " + this.featureStructure + "\n");
		}
		
		if (this.cstLine != null) {
			builder.append("cstline: " + this.cstLine + "\n");
		}
		
		if (this.sourceConstituentStructure != null) {
			builder.append("cstruct: " + this.sourceConstituentStructure + "\n");
		}
		
		if (this.targetConstituentStructure != null) {
			builder.append("cstrtgt: " + this.targetConstituentStructure + "\n");
		}
		
		if (this.phiPlusMapping != null) {
			builder.append("phiplus: " + this.phiPlusMapping + "\n");
		}
		
		if (this.alternate) {
			// Written without a trailing newline; each alternate below starts with its own
			// newline.
			builder.append("alternate");
		}

		for (SentencePair alternate : this.alternates) {
			// Recurses, so each alternate writes its full record, including its own "newpair"
			// line.
			builder.append("\n" + alternate.serialize());
		}
		
		return builder.toString();
	}
}
