/*
 * Reads and writes the plain-text files behind the corpus tools: sentence-pair corpora,
 * implicational universals, sentence tests, rules and bracketed trees. Each loader reads its file
 * line by line and builds objects through factories such as SentencePairFactory, FeatureFactory
 * and Rule. The corpus and test formats use tag lines of the form "tag: value", with blocks
 * started by "newpair" or split by blank lines. The rule and tree readers instead group lines by
 * counting parentheses until they balance. All methods are static and share only the logger.
 */
package edu.cmu.cs.lti.avenue.corpus;

import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.deductive.Rule;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.Feature;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureFactory;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureGroup;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree.LabelMode;

import info.jonclark.lang.Pair;
import info.jonclark.log.LogUtils;
import info.jonclark.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Stateless holder of static load and save helpers; each call opens and closes its own reader or
 * writer.
 */
public class Serializer {
    
    private static final Logger log = LogUtils.getLogger();
    
    /**
     * Writes the three header lines that loadSentencePairs reads (encoding, srclang, tgtlang),
     * then each pair's own serialized form followed by a blank line, in corpus order.
     */
    public static void saveSentencePairs(Corpus corpus, File outFile) throws FileNotFoundException, UnsupportedEncodingException 
    {
        // The file is written in the charset named by the corpus itself, so corpus.encoding must
        // be a charset name the platform knows or this throws UnsupportedEncodingException.
        final PrintWriter out = new PrintWriter(outFile, corpus.encoding);
        out.println("encoding: " + corpus.encoding);
        out.println("srclang: " + corpus.srcLang);
        out.println("tgtlang: " + corpus.tgtLang);
        for (final SentencePair pair : corpus.getSentences()) {
            out.println(pair.serialize());
            out.println();
        }
        out.close();
    }
    
    /**
     * Reads a text file containing multiple sentence pairs
     */
    public static Corpus loadSentencePairs(File elicitationCorpusFile, String charset) throws IOException, ParseException {
        // Same as the three-argument form with assignIds false, so ids come only from "sentid#"
        // lines and stay -1 when a block has none.
        return loadSentencePairs(elicitationCorpusFile, false, charset);
    }
    
    /**
     * Reads a text file containing multiple sentence pairs
     */
    public static Corpus loadSentencePairs(File elicitationCorpusFile, 
            boolean assignIds, String charset) throws IOException, ParseException {
        
        // Parsing runs in two phases: header lines up to the first "newpair" line, then one block
        // per "newpair". A block runs until the next "newpair" line or the end of the file.
        final Corpus corpus = new Corpus();
        
        // The charset argument, not the "encoding:" header, decides how the bytes are decoded; the
        // header only sets corpus.encoding for later saving.
        final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(elicitationCorpusFile), charset));
        try {
            String corpusLine;
            int nLine = 0;
            // The header loop stops on the first "newpair" line, trimmed, or at end of file. If no
            // "newpair" line exists, corpusLine ends null and the pair loop below never runs,
            // giving a corpus with no sentences.
            while (((corpusLine = in.readLine()) != null) && (!corpusLine.trim().equals("newpair"))) {
                nLine++;
                corpusLine = corpusLine.trim();
                // Header lines other than these three tags are ignored without a warning.
                if (corpusLine.startsWith("encoding")) {
                    corpus.encoding = StringUtils.substringAfter(corpusLine, "encoding:").trim();
                } else if (corpusLine.startsWith("srclang:")) {
                    corpus.srcLang = StringUtils.substringAfter(corpusLine, "srclang:").trim();
                } else if (corpusLine.startsWith("tgtlang:")) {
                    corpus.tgtLang = StringUtils.substringAfter(corpusLine, "tgtlang:").trim();
                }
            }

            // set defaults if they were not set
            if (corpus.encoding == null) corpus.encoding = "UTF8";
            if (corpus.srcLang == null) corpus.srcLang = "eliciting";
            if (corpus.tgtLang == null) corpus.tgtLang = "elicited";
        
            int seqNum = 0;
            // On entry corpusLine holds the "newpair" line that started this block; each pass
            // reads lines until the next "newpair" line, which becomes the start of the next pass.
            while (corpusLine != null) {
                /* parse one sentence pair */
                try {    
                    seqNum++;
                    // Counts the "newpair" line that ended the previous read, so nLine keeps
                    // matching the physical line number used in messages and in myLine.
                    nLine++;
    
                    int id = -1;
                    String[] eSentence = null;
                    // A missing "tgtsent" line leaves an empty target sentence, while a missing
                    // "srcsent" line is an error below.
                    String[] fSentence = new String[0];
                    boolean[] sourceMorphemeBoundaries = null;
                    boolean[] targetMorphemeBoundaries = null;
                    String alignments = "";
                    String context = "";
                    String comment = "";
                    SmartTree featureStructure = null;
                    SmartTree sourceConstituentStructure = null;
                    SmartTree targetConstituentStructure = null;
                    PhiPlusMapping phiPlusMapping = null;
                    String fstLine = null;
                    String cstLine = null;
                    // Records file and line of this block's "newpair" line as the pair's source
                    // location.
                    final String myLine = elicitationCorpusFile + ":" + nLine;
                    boolean alternate = false;
    
                    // With assignIds, ids count blocks from 1 in file order, but a later "sentid#"
                    // line in the block still overrides this value.
                    if (assignIds) { id = seqNum; }
    
                    // Blank lines are skipped, and a repeated tag simply overwrites the earlier
                    // value, so the last occurrence in a block wins.
                    while (((corpusLine = in.readLine()) != null) && (!corpusLine.trim().equals("newpair"))) {
                        nLine++;
                        corpusLine = corpusLine.trim();
    
                        if (corpusLine.equals("")) continue;
    
                        /**
                         * If the line starts with a parentheses, it must be an f-structure.
                         * If it does not, check other tags:
                         */
                        if (corpusLine.startsWith("(")) {
                            featureStructure = SmartTree.parse(corpusLine.trim(), "f", LabelMode.LABEL_ODD_NODES);
                        } else {
                        
                            // The value is everything after the first colon, trimmed; for a line
                            // with no colon it comes from StringUtils and is only used by tags
                            // that need it.
                            String value = StringUtils.substringAfter(corpusLine, ":");
                            value = value.trim();
                        
                            if (corpusLine.startsWith("sentid#")) {
                                 // A non-numeric id throws NumberFormatException, which the catch
                                 // below turns into a ParseException for this line.
                                 id = Integer.parseInt(value);
                            } else if (corpusLine.startsWith("srcsent")) {
                                // get eSentence
                                final Pair<String[], boolean[]> pair = SentencePair.tokenizeSentence(value);
                                eSentence = pair.first;
                                sourceMorphemeBoundaries = pair.second;
                            } else if (corpusLine.startsWith("tgtsent")) {
                                // get fSentence
                                final Pair<String[], boolean[]> pair = SentencePair.tokenizeSentence(value);
                                fSentence = pair.first;
                                targetMorphemeBoundaries = pair.second;
                            } else if (corpusLine.startsWith("aligned")) {
                                // get alignments
                                alignments = value;
                            } else if (corpusLine.startsWith("context")) {
                                // get context
                                context = value;
                            } else if (corpusLine.startsWith("comment")) {
                                // get comment
                                comment = value;
                            } else if (corpusLine.startsWith("fstruct")) {
                                // get feature structure 
                                featureStructure = SmartTree.parse(value.trim(), "f", LabelMode.LABEL_ODD_NODES);
                            } else if (corpusLine.startsWith("cstruct")) {
                                // get constituent structure 
                                sourceConstituentStructure = SmartTree.parse(value.trim(), "n", LabelMode.LABEL_ALL_NODES);
                            } else if (corpusLine.startsWith("cstrtgt")) {
                                // get constituent structure 
                                targetConstituentStructure = SmartTree.parse(value.trim(), "t", LabelMode.LABEL_ALL_NODES);
                            } else if (corpusLine.startsWith("phiplus")) {
                                // Tags are tested with startsWith in this order, so a line is
                                // taken by the first tag that is a prefix of it.
                                phiPlusMapping = PhiPlusMapping.deserialize(value);
                            } else if (corpusLine.startsWith("fstline")) {
                                fstLine = value;
                            } else if (corpusLine.startsWith("cstline")) {
                                cstLine = value;
                            } else if (corpusLine.startsWith("alternate")) {
                                // Only the tag's presence matters; any value after the colon is
                                // ignored.
                                alternate = true;
                            } else {
                                // unknown tag
                                log.warning("Unknown tag in elicitation corpus (" 
                                        + elicitationCorpusFile.getName() + ":" + nLine + "): " + corpusLine);
                            }
                            
                        }
                    }
                
                    // Thrown inside the try, so this error reaches the caller wrapped again by the
                    // catch below, with the stack trace in the message.
                    if (eSentence == null) {
                        throw new ParseException("Error while parsing file (null eSentence): " 
                                + elicitationCorpusFile + ":" + nLine, nLine);
                    } else {
                        final SentencePair sentencePair = SentencePairFactory.getInstance(id, eSentence, fSentence, 
                                sourceMorphemeBoundaries, targetMorphemeBoundaries,
                                alignments, context, comment, 
                                featureStructure, sourceConstituentStructure, targetConstituentStructure,
                                phiPlusMapping, fstLine, cstLine, myLine);
                    
                        // An alternate block is attached to the last pair already in the corpus
                        // and is not itself added. If no pair precedes it, get(-1) throws and the
                        // catch reports it as a ParseException.
                        if (alternate) {
                            final SentencePair prev = corpus.getSentences().get(corpus.getSentences().size() - 1);
                            prev.addAlternate(sentencePair);
                        } else {
                            corpus.addSentence(sentencePair);
                        }
                    }
                } catch (Exception e) {
                    // Any failure in a block, from parsing a tree, a number or a factory call,
                    // ends the whole load; no partial corpus is returned.
                    throw new ParseException("Error while parsing file " + elicitationCorpusFile 
                            + ":" + nLine + "\n" + StringUtils.getStackTrace(e), nLine);
                }
            }
        } finally {
            in.close();
        }
        
        return corpus;
    }
    
    /**
     * Each tab-separated line gives a probability in column 0 and two feature names and values in
     * columns 1 to 4; only lines whose probability is strictly greater than minProb become a
     * trigger-implication pair.
     */
    public static ArrayList<FeatureGroup<Feature>> loadImplicationalUniversals(File universalsFile, double minProb) throws NumberFormatException, IOException {
        
        final ArrayList<FeatureGroup<Feature>> implicationalUniverals = new ArrayList<FeatureGroup<Feature>>();
        
        final BufferedReader in = new BufferedReader(new FileReader(universalsFile));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Every line must have at least five fields and a numeric first field, or indexing
                // or parsing throws out of this method.
                final String[] tokens = StringUtils.split(line, "\t", 11);
                final double prob = Double.parseDouble(tokens[0]);
            
                if (prob > minProb) {
                    // For the line "0.9 A B x y" split on tabs, the trigger is built from "A: x"
                    // and the implication from "B: y".
                    final String strTrigger = tokens[1] + ": " + tokens[3];
                    final String strImplication = tokens[2] + ": " + tokens[4];
            
                    final Feature trigger = FeatureFactory.getInstance(strTrigger);
                    final Feature implication = FeatureFactory.getInstance(strImplication);

                    implicationalUniverals.add(new FeatureGroup<Feature>(trigger, implication));
                }
            }
        } finally {
            in.close();
        }
        
        return implicationalUniverals;
    }
    
    /**
     * Reads test blocks after the first "newtest" line; each block is a run of non-blank lines
     * naming ifequal features, ifnoteq features and required sentence ids, and becomes one
     * FeatureGroup keyed on all its features.
     */
    public static ArrayList<FeatureGroup<SentenceTest>> loadSentenceTests(File testsFile, HashSet<SentencePair> sentencePairs) throws IOException {

        final ArrayList<FeatureGroup<SentenceTest>> sentenceTests = new ArrayList<FeatureGroup<SentenceTest>>();
        
        final BufferedReader in = new BufferedReader(new FileReader(testsFile));
        
        String testLine;
        // Everything before the first line exactly equal to "newtest" is skipped; with no such
        // line, testLine is null and an empty list is returned.
        while ((testLine = in.readLine()) != null) {
            if (testLine.equals("newtest")) break;
        }
        
        // Each pass reads one block up to a blank line or end of file; the pass that hits end of
        // file leaves testLine null, which ends this loop after that block is handled.
        while (testLine != null) {
            ArrayList<Feature> ifEqual = null;
            ArrayList<Feature> ifNotEqual = null;
            int[] required = null;
            
            // Lines are not trimmed here, so a line of spaces is not a block separator and its
            // tags must start at column zero.
            while (((testLine = in.readLine()) != null) 
                    && (!testLine.equals(""))) {
                
                String value = StringUtils.substringAfter(testLine, ":");
                value = value.trim();
                
                // A "newtest" line inside a block is only a marker and adds nothing.
                if (testLine.startsWith("newtest")) {
                    continue;
                    
                } else if (testLine.startsWith("ifequal")) {
                    final String[] features = StringUtils.tokenize(value, ",");
                    ifEqual = new ArrayList<Feature>(features.length);
                    for (final String feature : features) {
                        ifEqual.add(FeatureFactory.getInstance(feature.trim()));
                    }
                    
                } else if (testLine.startsWith("ifnoteq")) {
                    final String[] features = StringUtils.tokenize(value, ",");
                    ifNotEqual = new ArrayList<Feature>(features.length);
                    for (final String feature : features) {
                        ifNotEqual.add(FeatureFactory.getInstance(feature.trim()));
                    }
                    
                } else if (testLine.startsWith("require")) {
                    // The require value is split on whitespace, so "require: 3 7" gives the ids
                    // {3, 7}.
                    required = StringUtils.toIntArray(StringUtils.tokenize(value));
                    
                } else {
                    // unknown tag
                    log.warning("Unknown tag in elicitation corpus: " + testLine);
                }
            }
            
            // A doubled or trailing blank line gives an empty block, which is skipped.
            if (ifEqual == null && ifNotEqual == null && required == null) continue;
            
            // These checks run only with assertions enabled. Every other block needs ifequal,
            // ifnoteq and require lines, or the size calls below fail on null.
            assert(ifEqual != null);
            assert(ifNotEqual != null);
            assert(required != null);
            
            final SentenceTest test = new SentenceTest(required, ifEqual, ifNotEqual);
            // Joins each required id to its sentence pair, in the order the require line gives.
            for (final int id : required) {
                // A required id that matches no pair in the set adds nothing, and pairs sharing an
                // id are all added, in the set's iteration order.
                for (final SentencePair pair : sentencePairs) {
                    if (pair.getId() == id) test.getRequiredPairs().add(pair);
                }
            }
            
            // The group's features are the ifequal features followed by the ifnoteq features, so
            // both lists decide where the test is filed.
            final ArrayList<Feature> allFeatures = new ArrayList<Feature>(ifEqual.size() + ifNotEqual.size());
            allFeatures.addAll(ifEqual);
            allFeatures.addAll(ifNotEqual);
            final FeatureGroup<SentenceTest> node = new FeatureGroup<SentenceTest>(allFeatures, test);
            
            sentenceTests.add(node);
            
            
        }
        
        in.close();
        return sentenceTests;
    }
    
    /**
     * Collects the text of each rule by summing parenthesis counts over its lines and hands the
     * text to Rule.createRule once the count returns to zero, so one rule may span many lines.
     */
    public static ArrayList<Rule> loadRules(File rulesFile, FeatureStructureManager featureMan) throws IOException, ParseException {
        final ArrayList<Rule> rules = new ArrayList<Rule>();
        
        final BufferedReader in = new BufferedReader(new FileReader(rulesFile));
        
        String ruleBeginLine = null;
        int nOpen = 0;
        int nLine = 0;
        boolean emptyBuffer = true;
        StringBuilder serializedRule = new StringBuilder();
        
        try {        
            String line;
            while ((line = in.readLine()) != null) {
                nLine++;
                
                // Blank lines and lines beginning with "#" are skipped before counting, so
                // parentheses inside them never affect the balance.
                if ((line.trim().length() == 0) || (line.startsWith("#"))) {
                    continue;
                }
                
                serializedRule.append(line + "\n");
    
                // Counts take in every parenthesis on the line, including any inside quoted text
                // or trailing remarks.
                final int nNewOpen = StringUtils.countOccurances(line, '(');
                final int nNewClose = StringUtils.countOccurances(line, ')');
    
                // A new "(rule" line while the previous rule is still open means the earlier rule
                // never closed; its recorded start location is reported.
                if (line.startsWith("(rule")) {
                    if (ruleBeginLine != null) throw new ParseException("Unfinished rule starting at " 
                            + ruleBeginLine, nLine);
                    ruleBeginLine = rulesFile.getAbsolutePath() + ":" + nLine;
                }
    
                if (nNewOpen > 0) { emptyBuffer = false; }
                nOpen += nNewOpen - nNewClose;
    
                // emptyBuffer stays true until some '(' is seen, so lines before a rule's first
                // parenthesis stay in the buffer instead of being emitted alone. For example
                // "(rule r1" leaves the count at 1, and "(a b))" adds 1 and removes 2, so the
                // count reaches 0 and the two lines become one rule.
                if ((!emptyBuffer) && (nOpen == 0)) {
                    final Rule rule = Rule.createRule(serializedRule.toString(), featureMan);
                    rules.add(rule);
                    serializedRule = new StringBuilder();
                    ruleBeginLine = null;
                    emptyBuffer = true;
                }
            }
    
            // After the last line, a positive count means a rule was still open at end of file;
            // when its start location is known this is reported as unfinished.
            if (nOpen > 0) {
                if (ruleBeginLine != null) throw new ParseException("Unfinished rule starting at " 
                        + ruleBeginLine, nLine);
                ruleBeginLine = rulesFile.getAbsolutePath() + ":" + nLine;
            }
        } catch (ParseException e) {
            // Any ParseException raised inside the try, including the unfinished-rule checks, is
            // rethrown with the location where the current rule began and the offset set to -1.
            throw new ParseException("ParseException while reading rule at " + ruleBeginLine + "\n" 
                    + StringUtils.getStackTrace(e), -1);
        } finally {
            in.close();
        }

        return rules;
    }
    
    /**
     * Uses the same parenthesis balancing as loadRules but returns each tree's raw text, newlines
     * included, instead of building objects. The caller supplies the line prefix that starts a
     * tree and the prefixes that mark comment lines.
     */
    public static ArrayList<String> getTreeStringsFromFile(File treesFile, String treeStart, String[] commentLinesStartWith) throws IOException, ParseException {
        final ArrayList<String> trees = new ArrayList<String>();
        
        final BufferedReader in = new BufferedReader(new FileReader(treesFile));
        
        String ruleBeginLine = null;
        int nOpen = 0;
        int nLine = 0;
        boolean emptyBuffer = true;
        StringBuilder serializedRule = new StringBuilder();
        
        try {        
            String line;
            while ((line = in.readLine()) != null) {
                nLine++;
                
                if ((line.trim().length() == 0)) {
                    continue;
                } else {
                    boolean isComment = false;
                    // Comment prefixes are matched against the untrimmed line, so an indented
                    // comment line is kept and its parentheses are counted; an empty prefix array
                    // means no line is treated as a comment.
                    for (final String commentStart : commentLinesStartWith) {
                        if (line.startsWith(commentStart)) {
                            isComment = true;
                        }
                    }
                    
                    if (!isComment) {
                        serializedRule.append(line + "\n");
            
                        final int nNewOpen = StringUtils.countOccurances(line, '(');
                        final int nNewClose = StringUtils.countOccurances(line, ')');
            
                        // A second tree start while the count is still above zero is reported as
                        // an unfinished tree at the first one's location.
                        if (line.startsWith(treeStart)) {
                            if (ruleBeginLine != null) throw new ParseException("Unfinished tree starting at " 
                                    + ruleBeginLine, nLine);
                            ruleBeginLine = treesFile.getAbsolutePath() + ":" + nLine;
                        }
            
                        if (nNewOpen > 0) { emptyBuffer = false; }
                        nOpen += nNewOpen - nNewClose;
            
                        // Each tree's text starts with any non-comment lines read since the
                        // previous tree ended, so lines before a tree's first '(' become part of
                        // that tree's string.
                        if ((!emptyBuffer) && (nOpen == 0)) {
                            trees.add(serializedRule.toString());
                            serializedRule = new StringBuilder();
                            ruleBeginLine = null;
                            emptyBuffer = true;
                        }
                    }
                }
            }
        } catch (ParseException e) {
            throw new ParseException("ParseException while reading rule at " + ruleBeginLine + "\n" 
                    + StringUtils.getStackTrace(e), -1);
        } finally {
            in.close();
        }

        return trees;
    }
}
