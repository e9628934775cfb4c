package edu.cmu.cs.lti.avenue.navigation.tools;

import edu.cmu.cs.lti.avenue.corpus.Retokenizer;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureException;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;
import edu.cmu.cs.lti.avenue.trees.smart.TreeNode;

import info.jonclark.lang.Pair;
import info.jonclark.log.LogUtils;
import info.jonclark.properties.SmartProperties;
import info.jonclark.util.FileUtils;
import info.jonclark.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Aligns c-structures and f-structures in separate files using manually
 * specified meaning preservations.
 */
public class CFStructureAligner {
	// TODO: How are we going to match up f-structures with c-structures within
	// each file?

	private static final Logger log = LogUtils.getLogger();

	/**
	 * Filled once in main from one-name-per-line files, lowercased to match the lowercased keys.
	 */
	private static String[] maleNames;
	private static String[] femaleNames;
	private static final String F_STRUCT_EXT = ".txt";

	/**
	 * Remove punctuation because there is often not consistency in punctuation
	 * marks between the c- and the f-structure files because the two files
	 * sometimes have different punctuation marks and the feature files are
	 * often allowed to have no punctuation at all. Also, punctuation tokens may
	 * differ from one file to the next.
	 */
	public static String removePunctuation(String s) {
		// Every occurrence of each listed character is deleted, e.g. "don't." becomes "dont".
		for (char c : "`~!@#$%^&*(){}[]:\";'<>,./?\\|-=+".toCharArray()) {
			s = StringUtils.replaceFast(s, String.valueOf(c), "");
		}
		return s;
	}

	/**
	 * Setup matching a preprocessed string by replacing all names with gender
	 * tags so that ``John went to Mary's house'' matches ``Mary went to John's
	 * house''.
	 */
	public static String replaceNames(String sentence, String[] maleNames,
			String[] femaleNames) {
		// Female names are replaced first, so a name listed in both files becomes ANY_FEMALE_NAME.
		for (String femaleName : femaleNames) {
			sentence = StringUtils.replaceFast(sentence, femaleName,
					"ANY_FEMALE_NAME");
		}
		for (String maleName : maleNames) {
			sentence = StringUtils.replaceFast(sentence, maleName,
					"ANY_MALE_NAME");
		}
		return sentence;
	}

	/**
	 * Setup matching a preprocessed string by replacing all names with a
	 * single gender-neutral tag so that ``John went to Mary's house'' matches
	 * ``Mary went to John's house''.
	 */
	public static String replaceNamesIgnoreGender(String sentence,
			String[] maleNames, String[] femaleNames) {
		// Both lists map to the same tag, so their order does not affect the result.
		for (String femaleName : femaleNames) {
			sentence = StringUtils.replaceFast(sentence, femaleName, "ANY_NAME");
		}
		for (String maleName : maleNames) {
			sentence = StringUtils.replaceFast(sentence, maleName, "ANY_NAME");
		}
		return sentence;
	}

	/**
	 * In main this is applied only to c-structure keys. Source-sentence keys go through the
	 * retokenizer instead.
	 */
	private static String replaceQuotes(String sentence) {
		sentence = StringUtils.replaceFast(sentence, "``", "\"");
		sentence = StringUtils.replaceFast(sentence, "''", "\"");
		return sentence;
	}

	public static void main(String args[]) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: program <properties_file>");
			System.exit(1);
		}

		//
		// load args
		//
		final SmartProperties props = new SmartProperties(args[0]);
		final String encoding = props.getPropertyString("global.encoding");
		final File cStructFile = props.getPropertyFile("paths.charniakParses");

		final File finalDeliverableOrderedCorpus = props
				.getPropertyFile("paths.finalDeliverableOrderedCorpus");

		final File maleNamesFile = props.getPropertyFile("paths.maleNamesFile");
		final File femaleNamesFile = props
				.getPropertyFile("paths.femaleNamesFile");
		final File meaningFixesFile = props
				.getPropertyFile("paths.meaningFixes");
		final File xmlFeatureSpec = props.getPropertyFile("paths.featureSpec");
		final File outputFile = props
				.getPropertyFile("paths.cfUntranslatedCorpus");

		// load meaning preservations
		ElicitedCorpusAligner.loadMeaningFixes(meaningFixesFile);

		//
		// Create a feature manager
		//
		final FeatureStructureManager fsMan = new FeatureStructureManager(xmlFeatureSpec);

		//
		// Load all c-structures and put them into a hash table
		//
		// Key: preprocessed e-sentence
		// Value: the c-structure in Charniak format
		final HashMap<String, String> cStructs = new HashMap<String, String>();
		// Key: preprocessed e-sentence
		// Value: <the c-structure file name>:<line number> for logging purposes
		final HashMap<String, String> cStructsLines = new HashMap<String, String>();
		// All unused c-structure keys
		final HashSet<String> cStructsUnused = new HashSet<String>();

		//
		// Preprocess names so that ``John went to Mary's house'' matches ``Mary
		// went to John's house''.
		//
		maleNames = StringUtils.tokenize(FileUtils.getFileAsString(
				maleNamesFile, Charset.forName(encoding)).toLowerCase(), "\n");
		femaleNames = StringUtils.tokenize(FileUtils.getFileAsString(
				femaleNamesFile, Charset.forName(encoding)).toLowerCase(), "\n");

		BufferedReader cIn = new BufferedReader(new InputStreamReader(new FileInputStream(cStructFile), encoding));
		String cLine;
		int cStructFileLine = 0;
		while ((cLine = cIn.readLine()) != null) {
			cStructFileLine++;

			// Each line of the c-structure file is parsed as one tree. Value 1 of each terminal is
			// taken as its word.
			final SmartTree tree = SmartTree.parse(cLine.trim(), "n",
					SmartTree.LabelMode.LABEL_ALL_NODES);
			final ArrayList<TreeNode> terminals = tree.getTerminalNodes();
			final ArrayList<String> remainingTokens = new ArrayList<String>(
					terminals.size());

			for (TreeNode terminal : terminals) {
				final String lexicalItem = terminal.getValues().get(1);
				remainingTokens.add(lexicalItem);
			}

			// The key is lowercased before name replacement because the name lists are lowercase.
			// The f-side key is built in the same order.
			String key = StringUtils.untokenize(remainingTokens);
			key = key.toLowerCase();
			key = replaceNamesIgnoreGender(key, maleNames, femaleNames);
			key = replaceQuotes(key);
			// Duplicate keys overwrite earlier lines, so only the last c-structure for a sentence
			// is kept.
			cStructs.put(key, cLine);
			cStructsLines.put(key, cStructFile.getName() + ":"
					+ StringUtils.forceNumberLength("" + cStructFileLine, 4));
			cStructsUnused.add(key);
		}
		cIn.close();

		//
		// We'll be adding a comment line to each written piece of AtaviXML with
		// information about the c-struct line number, etc.
		//
		PrintWriter out = new PrintWriter(outputFile, encoding);

		//
		// Create a retokenizer because sometimes strange tokenizations crop up
		// depending on punctuation.
		//
		final Retokenizer retokenizer = new Retokenizer();

		//
		// For each feature structure file...
		//
		int nAligned = 0;
		int nFS = 0;
		int nUnalignedFS = 0;

		File[] fStructFiles = new File[] { finalDeliverableOrderedCorpus };
		System.out.println("Loaded " + fStructFiles.length
				+ " feature structure files.");

		for (File fStructFile : fStructFiles) {
			// open the file
			BufferedReader fIn = new BufferedReader(new InputStreamReader(new FileInputStream(fStructFile), encoding));
			int fStructFileLine = 0;

			// TODO: include sentence ID in corpus
			StringBuilder fStruct = new StringBuilder();
			String srcSentKey = null;

			// A record is written only when the next newpair arrives; the end of the file, even
			// inside MULTIPLY tags, stands for a last one. The first newpair has no earlier record.
			boolean firstTime = true;
			boolean inMultiply = false;
			boolean atEnd = false;
			String fLine;
			while (!atEnd) {
				fLine = fIn.readLine();
				atEnd = (fLine == null);
				if (atEnd) {
					fLine = "newpair";
					inMultiply = false;
				}
				fStructFileLine++;

				// Detect MULTIPLY tags.
				if (fLine.startsWith("*** START MULTIPLY ***")) {
					inMultiply = true;
				} else if (fLine.startsWith("*** END MULTIPLY ***")) {
					inMultiply = false;
					continue;
				}

				if (!inMultiply) { // Do not proceed if we are inside the
									// MULTIPLY tags!

					if (fLine.startsWith("newpair")) {
						if (!atEnd) {
							nFS++;
						}

						// process the previous sentence
						assert firstTime || (srcSentKey != null) : "Error processing fStruct: "
								+ fStruct.toString();

						// See if we've found a match
						if (firstTime) {
							firstTime = false;
						} else {
							// A record with no srcsent line leaves srcSentKey null. HashMap
							// returns null for it, so it is reported as unmatched.
							final String cStruct = cStructs.get(srcSentKey);
							if (cStruct != null) {
								try {
									// validate the ataviXML sentence
									final String strFStruct = fStruct
											.toString();
									// Only the rest of the "fstruct: " line is parsed and validated. On
									// failure nothing is written and the c-structure stays in the
									// unused set.
									final String structOnly = StringUtils.substringBefore(StringUtils
											.substringAfter(strFStruct,
													"fstruct: "), "\n");
									final SmartTree structTree = SmartTree
											.parse(structOnly, "f",
													SmartTree.LabelMode.LABEL_ODD_NODES);
									fsMan.validateFeatureStructure(structTree);

									// remove c-structure from list of unused c
									// structs
									cStructsUnused.remove(srcSentKey);
									// assemble final ataviXML file
									out.print(strFStruct);
									final String cStructLine = cStructsLines
											.get(srcSentKey);
									assert (cStructLine != null);
									out.println("cstline: " + cStructLine);
									out.println("cstruct: " + cStruct + "\n\n");

									nAligned++;
								} catch (FeatureStructureException e) {
									System.out
											.println("ERROR: Error in feature structure BEFORE line: "
													+ fStructFile.getName()
													+ ":"
													+ fStructFileLine
													+ "\n" + e.getMessage());
								} catch (ParseException e) {
									System.out
											.println("ERROR: Error in parsing feature structure BEFORE line: "
													+ fStructFile.getName()
													+ ":"
													+ fStructFileLine
													+ "\n" + e.getMessage());
								}
							} else {
								System.out
										.println("WARNING: No matching c-struct found for f-struct sentence: "
												+ srcSentKey);
								// Only records without a c-structure are counted here. Validation
								// failures fall in neither count.
								nUnalignedFS++;
							}
						}

						// start to build up the next ataviXML sentence
						fStruct = new StringBuilder();
						srcSentKey = null;
						// The header records the file name and the line of this newpair.
						fStruct.append("newpair\n" + "fstline: "
								+ fStructFile.getName() + ":" + fStructFileLine
								+ "\n");
					} else if (!fLine.equals("")) {
						//
						// Add last line to ataviXML sentence
						//
						if (fLine.startsWith("(")) {
							// If this is the feature structure line
							fStruct.append("fstruct: " + fLine + "\n");
						} else {
							// If this is any other line...
							fStruct.append(fLine + "\n");
						}
					}
					// Not an else-if: the srcsent line is both kept in the record above and turned
					// into the lookup key.
					if (fLine.startsWith("srcsent:")) {
						//
						// Process the source sentence key for later use
						//
						String value = StringUtils.substringAfter(fLine,
								"srcsent: ").trim();
						value = value.toLowerCase();
						value = replaceNamesIgnoreGender(value, maleNames,
								femaleNames);

						// Retokenizing makes the f-side tokens match the c-structure terminal
						// tokenization.
						final Pair<String[], String> p = retokenizer.retokenize(
								StringUtils.tokenize(value), "", false);
						srcSentKey = StringUtils.untokenize(p.first);
					}
				}
			}// end while() loop

			fIn.close();
		}

		out.close();

		System.out.println("\n\n\n\n\n\nUNUSED C STRUCTS: ");
		final ArrayList<String> unusedList = new ArrayList<String>(
				cStructsUnused.size());
		// Entries are prefixed with file:line, so the sort lists them in c-structure file order.
		for (String cStruct : cStructsUnused) {
			unusedList.add(cStructsLines.get(cStruct) + ": " + cStruct);
		}
		Collections.sort(unusedList);
		for (String cStruct : unusedList) {
			System.out.println(cStruct);
		}

		System.out.println(cStructsUnused.size()
				+ " unused c structs remaining.");
		System.out.println(nUnalignedFS + " unused f structs remaining.");
		// Counts every newpair line, including the first.
		System.out.println(nFS + " feature structures read.");
		System.out.println(nAligned + " successfully aligned.");
		System.out.println("WROTE ALIGNED CF STRUCTURE FILE: "
				+ outputFile.getAbsolutePath());
	}
}
