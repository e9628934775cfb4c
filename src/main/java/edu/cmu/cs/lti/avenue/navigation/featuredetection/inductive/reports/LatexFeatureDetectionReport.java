/*
 * Builds a LaTeX report of feature-detection results as several .tex files, all cut from one
 * template file whose sections are delimited by %<name> and %</name> marker lines. The constructor
 * reads the template, writes the complete lexical-cluster file, and opens the overview, highlights
 * and all-evidence files with their section headers. Each addFEG call appends one filled item per
 * feature expression graph to those three files. close then writes their footers, the master file
 * that \include's every part, and the spec file. Filling is done by nested replaceBetweenMatching
 * transducers (interaction blocks hold cluster blocks, which hold feature-value blocks) that
 * substitute @...@ placeholders, and a ReportContext passed down the chain picks the content. All
 * addFEG calls must come before close, since close closes the three shared writers.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureContext;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureSpec;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureException;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.featurespecification.FeatureValueSpec;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ExpressedTheme;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ExpressedThemeManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraph;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraphManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureInteraction;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.LexicalCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.ArcEvidenceCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureMarking;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.evidence.FeatureSimilarity;
import edu.cmu.cs.lti.avenue.navigation.tools.UtfUtils;

import info.jonclark.util.FileUtils;
import info.jonclark.util.FormatUtils;
import info.jonclark.util.LatexUtils;
import info.jonclark.util.StringUtils;
import info.jonclark.util.Transducer;
import info.jonclark.util.TransformException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Report sink that turns feature expression graphs into LaTeX files under outputDir, named by
 * outputPrefix plus a fixed suffix per section.
 */
public class LatexFeatureDetectionReport implements FeatureDetectionReport {

    private final String sourceLanguageName;
    private final String targetLanguageName;

    private final FeatureStructureManager fsMan;
    private final FeatureExpressionGraphManager fegMan;
    private final ExpressedThemeManager themeMan;

    /**
     * Feature filters handed to FeatureExpressionGraphManager.shouldUseFeature; they only affect
     * which features appear in the spec section.
     */
    private final HashSet<String> excludedFeatures;
    private final HashSet<String> includedFeatures;

    /**
     * Caps on how many entries of each evidence list get printed; nMaxDiffEvidence also caps
     * clusters per interaction and difference markings in the highlights.
     */
    private final int nMaxDiffEvidence;
    private final int nMaxSimEvidence;
    private final int nMaxDiffCEvidence;
    private final int nMaxSimCEvidence;

    /**
     * These three writers stay open from the constructor until close, with one item appended per
     * addFEG call in between.
     */
    private final PrintWriter overviewOut;
    private final PrintWriter highlightsOut;
    private final PrintWriter allEvidenceOut;

    /**
     * Each template string is the text between one pair of section markers in the template file.
     */
    private final String strHeaderTemplate;
    private final String strOverviewTemplate;
    private final String strHighlightsTemplate;
    private final String strAllEvidenceTemplate;
    private final String strLexClusterTemplate;
    private final String strSpecTemplate;
    private final String strFooterTemplate;

    private final String outputPrefix;
    private final String outputDir;

    /**
     * When false, interactions without observed clusters are left out; when true, a placeholder
     * cluster listing every value of the interaction's features is printed instead.
     */
    private final boolean reportEmptyCategories;

    /**
     * Selects what the shared replace methods generate: expression tables, evidence lists,
     * highlights with themes, lexical clusters, or the feature specification.
     */
    private enum ReportContext {
        OVERVIEW, HIGHLIGHTS, ALL_EVIDENCE, ALL_BY_LEX, SPEC
    }

    /**
     * Initial StringBuilder capacities only; the builders grow past them if needed.
     */
    private final static int LARGE_SIZE = 100000;
    private final static int VERY_LARGE_SIZE = 10000000;

    public LatexFeatureDetectionReport(File latexTemplate, final String sourceLanuageName, final String targetLanguageName, FeatureStructureManager fsMan, FeatureExpressionGraphManager fegMan, ExpressedThemeManager themeMan,
	    String outputDir, String outputPrefix, int nMaxDiffEvidence, int nMaxSimEvidence, int nMaxDiffCEvidence,
	    int nMaxSimCEvidence, boolean reportEmptyCategories, HashSet<String> excludedFeatures, HashSet<String> includedFeatures)
	    throws IOException, ParseException, TransformException {

	this.sourceLanguageName = sourceLanuageName;
	this.targetLanguageName = targetLanguageName;

	this.fsMan = fsMan;
	this.fegMan = fegMan;
	this.themeMan = themeMan;
	this.outputPrefix = outputPrefix;
	this.nMaxDiffEvidence = nMaxDiffEvidence;
	this.nMaxSimEvidence = nMaxSimEvidence;
	this.nMaxDiffCEvidence = nMaxDiffCEvidence;
	this.nMaxSimCEvidence = nMaxSimCEvidence;
	this.reportEmptyCategories = reportEmptyCategories;

	this.excludedFeatures = excludedFeatures;
	this.includedFeatures = includedFeatures;

	// The whole template is read once, and every section below is sliced from this string.
	final String template = FileUtils.getFileAsString(latexTemplate);

	strHeaderTemplate = StringUtils.substringBetween(template, "%<header>", "%</header>");
	strOverviewTemplate = StringUtils.substringBetween(template, "%<overview>", "%</overview>");
	strHighlightsTemplate = StringUtils.substringBetween(template, "%<highlights>", "%</highlights>");
	strAllEvidenceTemplate = StringUtils.substringBetween(template, "%<all-evidence>", "%</all-evidence>");
	strLexClusterTemplate = StringUtils.substringBetween(template, "%<all-by-lex>", "%</all-by-lex>");
	strSpecTemplate = StringUtils.substringBetween(template, "%<spec>", "%</spec>");
	strFooterTemplate = StringUtils.substringBetween(template, "%<footer>", "%</footer>");

	// A trailing slash is forced so that plain concatenation with the prefix, e.g. "out" and
	// "run", gives "out/run_overview.tex" rather than "outrun_overview.tex".
	outputDir = StringUtils.forceSuffix(outputDir, "/");
	this.outputDir = outputDir;

	// output lexical clusters
	{
	    // The lexical-cluster file is written completely here from what fegMan reports at
	    // construction time; later addFEG calls do not change it.
	    final PrintWriter lexClusterOut = new PrintWriter(outputDir + outputPrefix + "_lex_clusters.tex");
	    try {
		// Every section follows the same layout: text before %<item> is the header, the text
		// between %<item> and %</item> is repeated per entry, and text after %</item> is the
		// footer.
		final String lexClusterHeader = StringUtils.substringBefore(strLexClusterTemplate, "%<item>", false);
		lexClusterOut.println(lexClusterHeader);

		final Iterable<LexicalCluster> clusters = fegMan.getLexicalClusters();
		String lexClusters = StringUtils.substringBetween(strLexClusterTemplate, "%<item>", "%</item>");
		lexClusters = replaceLexicalClusters(lexClusters, clusters, ReportContext.ALL_BY_LEX);
		lexClusterOut.println(lexClusters);

		final String lexClusterFooter = StringUtils.substringAfter(strLexClusterTemplate, "%</item>", false);
		lexClusterOut.println(lexClusterFooter);

		lexClusterOut.flush();
	    } finally {
		lexClusterOut.close();
	    }
	}

	// Only headers are written now; items come from addFEG and footers from close, so the order of
	// calls shapes each file.
	overviewOut = new PrintWriter(outputDir + outputPrefix + "_overview.tex");
	highlightsOut = new PrintWriter(outputDir + outputPrefix + "_highlights.tex");
	allEvidenceOut = new PrintWriter(outputDir + outputPrefix + "_all_evidence.tex");

	final String overviewHeader = StringUtils.substringBefore(strOverviewTemplate, "%<item>", false);
	final String highlightsHeader = StringUtils.substringBefore(strHighlightsTemplate, "%<item>", false);
	final String allEvidenceHeader = StringUtils.substringBefore(strAllEvidenceTemplate, "%<item>", false);

	overviewOut.println(overviewHeader);
	highlightsOut.println(highlightsHeader);
	allEvidenceOut.println(allEvidenceHeader);
    }

    /**
     * Writes the master document, whose header and footer receive the language names, and whose
     * \include lines must match the file names built in the constructor and in writeSpec.
     */
    private void writeHeader(final String outputPrefix) throws FileNotFoundException {
	final PrintWriter out = new PrintWriter(outputDir + outputPrefix + ".tex");

	String header = replaceGlobals(strHeaderTemplate);
	final String footer = replaceGlobals(strFooterTemplate);

	out.println(header);
	out.println("\\include{" + outputPrefix + "_overview}");
	out.println("\\include{" + outputPrefix + "_highlights}");
	out.println("\\include{" + outputPrefix + "_all_evidence}");
	out.println("\\include{" + outputPrefix + "_lex_clusters}");
	out.println("\\include{" + outputPrefix + "_spec}");
	out.println(footer);

	out.close();
    }

    /**
     * The spec file is produced at close time, so it reflects every feature context fegMan reports
     * as used by then.
     */
    private void writeSpec(final String outputPrefix) throws ParseException, TransformException,
    FileNotFoundException {
	String result = replaceFeatureNames(strSpecTemplate, ReportContext.SPEC);
	final PrintWriter specOut = new PrintWriter(outputDir + outputPrefix + "_spec.tex");
	specOut.println(result);
	specOut.close();
    }

    /**
     * Replaces each %<interaction> block with one filled copy for the given graph; highlights draw
     * on evidence clusters, the other contexts on feature-value clusters.
     */
    private String replaceFeatureInteractions(String template, final FeatureExpressionGraph feg,
	    final ReportContext context) throws ParseException, TransformException {

	return StringUtils.replaceBetweenMatching(template, "%<interaction>\n", "%</interaction>\n", false, false,
		new Transducer() {

		    @Override
		    public String transform(String in) throws TransformException {
			StringBuilder builder = new StringBuilder(LARGE_SIZE);

			final FeatureInteraction featureInteraction = feg.getFeatureInteraction();

			String replacement = in;
			replacement = StringUtils.replaceFast(replacement, "@interaction-name@", clean(featureInteraction
				.getName()));

			// Only the highlights section shows difference markings with theme probabilities; the
			// overview and all-evidence sections go through the cluster template instead.
			if (context == ReportContext.HIGHLIGHTS) {
			    replacement = replaceEvidenceClusters(replacement, feg, context);
			} else {
			    replacement = replaceFeatureClusters(replacement, feg, context);
			}

			// handle empty clusters
			if (!reportEmptyCategories && replacement == null) {
			    return "";
			} else {
			    builder.append(replacement + "\n");
			    return builder.toString();
			}
		    }
		});
    }

    /**
     * Repeats the %<feature-name> block once per feature spec that passes the include/exclude
     * filter, filling in name and notes; only the SPEC context is supported, any other one throws
     * an Error.
     */
    private String replaceFeatureNames(String template, final ReportContext reportContext) throws ParseException,
	    TransformException {

	return StringUtils.replaceBetweenMatching(template, "%<feature-name>\n", "%</feature-name>\n", false, false,
		new Transducer() {

		    @Override
		    public String transform(String in) throws TransformException {
			StringBuilder builder = new StringBuilder(LARGE_SIZE);

			for (final FeatureSpec featureSpec : fsMan.getFeatureSpecs()) {
			    if (!FeatureExpressionGraphManager.shouldUseFeature(excludedFeatures, includedFeatures, featureSpec)) {
				continue;
			    }

			    String replacement = in;
			    replacement = StringUtils.replaceFast(replacement, "@feature-name@", clean(featureSpec.name));
			    replacement = StringUtils.replaceFast(replacement, "@feature-notes@", clean(featureSpec.notes));

			    if (reportContext == ReportContext.SPEC) {
				final String[] featureName = { featureSpec.name };
				// The feature's values are expanded once per used feature context, each pass
				// working on the already partly replaced text.
				for (final FeatureContext featureContext : fegMan.getUsedFeatureContexts()) {
				    replacement = replaceFeatureValues(replacement, featureContext.name, featureName,
					    Arrays.asList(featureSpec.values), reportContext);
				}
				builder.append(replacement + "\n");
			    } else {
				throw new Error("Unexpected context: " + reportContext);
			    }
			}

			return builder.toString();
		    }
		});
    }

    /**
     * Emits one copy of the %<cluster> block per observed value cluster, up to nMaxDiffEvidence,
     * followed by a "+ N more" line; with 7 clusters and a cap of 5, five copies print and then "+
     * 2 more".
     */
    private String replaceFeatureClusters(String template, final FeatureExpressionGraph feg, final ReportContext context)
	    throws TransformException {

	return StringUtils.replaceBetweenMatching(template, "%<cluster>\n", "%</cluster>\n", false, false,
		new Transducer() {

		    @Override
		    public String transform(String in) throws TransformException {
			try {
			    StringBuilder builder = new StringBuilder(VERY_LARGE_SIZE);

			    // output found groups
			    final Collection<FeatureValueCluster> featureValueClusters = feg.getObservedValueClusters();
			    int nClusters = 0;
			    for (final FeatureValueCluster featureValueCluster : featureValueClusters) {
				// The check runs before the increment, so a cap of 0 prints no clusters while the
				// remainder line still counts all of them.
				if (nClusters >= nMaxDiffEvidence) {
				    break;
				}
				nClusters++;

				final String clusterSubstitution = getClusterSubstitution(context, feg, featureValueCluster);

				String replacement = in;
				replacement = StringUtils.replaceFast(replacement, "@cluster-data@", clusterSubstitution);
				replacement = StringUtils.replaceFast(replacement, "@cluster-name@", featureValueCluster
					.getShortName());
				replacement = StringUtils.replaceFast(replacement, "@cluster-id@", featureValueCluster.getId());

				// The nested %<feature-value> block inside each cluster copy lists that cluster's
				// own values under the interaction's context and feature names.
				replacement = replaceFeatureValues(replacement, feg.getFeatureInteraction().featureContext.name,
					feg.getFeatureInteraction().featureNames, featureValueCluster.getFeatureValues(), context);

				builder.append(replacement + "\n");
			    }
			    if (featureValueClusters.size() > nMaxDiffEvidence) {
				final int nRemaining = featureValueClusters.size() - nMaxDiffEvidence;
				builder.append(clean("+ " + nRemaining + " more") + " \\\\ \n");
			    }

			    // output dummy-clusters if no real ones exist
			    if (featureValueClusters.size() == 0) {
				if (!reportEmptyCategories) {
				    return null;
				} else {
				    try {

					// a dummy cluster that contains all of the feature values
					final ArrayList<FeatureValueSpec> featureValues = new ArrayList<FeatureValueSpec>();
					for (final String featureName : feg.getFeatureInteraction().featureNames) {
					    for (final FeatureValueSpec spec : fsMan.getSpecForFeature(featureName).values) {
						featureValues.add(spec);
					    }
					}

					String replacement = in;
					replacement = StringUtils.replaceFast(replacement, "@cluster-data@",
					"No minimal pairs could be formed for this feature.");
					replacement = StringUtils.replaceFast(replacement, "@cluster-name@", "none");
					replacement = StringUtils.replaceFast(replacement, "@cluster-id@", "none");

					replacement = replaceFeatureValues(replacement, feg.getFeatureInteraction().featureContext.name,
						feg.getFeatureInteraction().featureNames, featureValues, context);

					builder.append(replacement + "\n");
				    } catch (final FeatureStructureException e) {
					throw new TransformException(e);
				    }
				}
			    }

			    return builder.toString();
			} catch (SegmenterException e) {
			    throw new TransformException(e);
			} catch (CorpusException e) {
			    throw new TransformException(e);
			}
		    }
		});
    }

    /**
     * Repeats the %<feature-value> block once per value with its cleaned name and notes; in SPEC
     * the block also receives the cluster listing of the graph for this context and feature names.
     */
    private String replaceFeatureValues(String template, final String featureContext, final String[] featureNames,
	    final Iterable<FeatureValueSpec> featureValues, final ReportContext reportContext)
	    throws TransformException {

	return StringUtils.replaceBetweenMatching(template, "%<feature-value>\n", "%</feature-value>\n", false, false,
		new Transducer() {

		    @Override
		    public String transform(String in) throws TransformException {
			StringBuilder builder = new StringBuilder(LARGE_SIZE);

			for (final FeatureValueSpec valueSpec : featureValues) {

			    String replacement = in;
			    replacement = StringUtils.replaceFast(replacement, "@feature-value@", clean(valueSpec.getName()));
			    replacement = StringUtils.replaceFast(replacement, "@feature-value-notes@", clean(valueSpec
				    .getNotes()));

			    if (reportContext == ReportContext.SPEC) {
				// The graph lookup does not depend on the current value, so in SPEC every value
				// copy is given the same cluster listing.
				final FeatureExpressionGraph feg = fegMan.getFeatureExpressionGraphFor(featureContext,
					featureNames);
				replacement = replaceFeatureClusters(replacement, feg, reportContext);
			    }

			    builder.append(replacement + "\n");
			}

			return builder.toString();
		    }
		});
    }

    /**
     * Emits one %<cluster> copy per lexical cluster; the name is escaped with clean, while
     * toLatexString output is inserted as it is.
     */
    private String replaceLexicalClusters(String template, final Iterable<LexicalCluster> clusters,
	    final ReportContext context) throws TransformException {

	return StringUtils.replaceBetweenMatching(template, "%<cluster>\n", "%</cluster>\n", false, false,
		new Transducer() {

		    @Override
		    public String transform(String in) throws TransformException {
			try {
			    StringBuilder builder = new StringBuilder(LARGE_SIZE);

			    for (final LexicalCluster cluster : clusters) {

				String replacement = in;
				replacement = StringUtils.replaceFast(replacement, "@cluster-name@", clean(cluster.toString()));
				replacement = StringUtils.replaceFast(replacement, "@cluster-data@", cluster.toLatexString());

				builder.append(replacement + "\n");
			    }

			    return builder.toString();
			} catch (CorpusException e) {
			    throw new TransformException(e);
			}
		    }
		});
    }

    /**
     * For each observed cluster this writes its short name, the themes expressed for it with
     * percentages, and up to nMaxDiffEvidence difference markings, each marking filling one copy
     * of the %<cluster> block.
     */
    private String replaceEvidenceClusters(String template, final FeatureExpressionGraph feg,
	    final ReportContext context) throws TransformException {

	return StringUtils.replaceBetweenMatching(template, "%<cluster>\n", "%</cluster>\n", false, false,
		new Transducer() {

		    @Override
		    public String transform(String in) throws TransformException {

			StringBuilder builder = new StringBuilder(LARGE_SIZE);

			// output found groups
			Collection<FeatureValueCluster> valueClusters;
			try {
			    valueClusters = feg.getObservedValueClusters();
			} catch (SegmenterException e1) {
			    throw new TransformException(e1);
			} catch (CorpusException e1) {
			    throw new TransformException(e1);
			}

			for (final FeatureValueCluster valueCluster : valueClusters) {

			    builder.append(valueCluster.getShortName() + ": ");

			    // include where the theme appeared
			    try {
				// The cluster is registered with themeMan before its themes are queried, so the
				// lookup below can find it.
				themeMan.addFeatureValueCluster(valueCluster);

				final Collection<ExpressedTheme> themes = themeMan.getExpressedThemes(valueCluster);
				for (final ExpressedTheme theme : themes) {
				    // A theme probability of 0.1234 becomes 12.34 after scaling, formatted by
				    // formatDouble2 and followed by an escaped percent sign.
				    builder.append(clean(theme.getMorpheme().morpheme) + "("
					    + FormatUtils.formatDouble2(theme.getProbability() * 100.0) + "\\%), ");
				}
			    } catch (SegmenterException e) {
				throw new TransformException(e);
			    }
			    builder.append("\\\\\n");

			    int nDiffEvidence = 0;
			    final ArrayList<ArcEvidenceCluster<FeatureMarking>> markings = valueCluster
			    .getDifferenceEvidence();
			    for (final ArcEvidenceCluster<FeatureMarking> marking : markings) {
				if (nDiffEvidence >= nMaxDiffEvidence) {
				    break;
				}
				nDiffEvidence++;

				String replacement = in;
				try {
				    replacement = StringUtils.replaceFast(replacement, "@cluster-data@", marking
					    .toLatexString());
				} catch (CorpusException e) {
				    throw new TransformException(e);
				}

				builder.append(replacement + "\n");
			    }
			    // Past the cap, a "+ N more" line and a horizontal rule close this cluster's
			    // entries.
			    if (markings.size() > nMaxDiffEvidence) {
				final int nRemaining = markings.size() - nMaxDiffEvidence;
				builder.append(clean("+ " + nRemaining + " more") + " \\\\ \n \\hrule \n");
			    }
			}

			// handle empty clusters
			if (builder.length() == 0) {
			    return null;
			} else {
			    return builder.toString();
			}
		    }
		});
    }

    private String getClusterSubstitution(final ReportContext context, final FeatureExpressionGraph feg,
	    final FeatureValueCluster valueCluster) throws SegmenterException, CorpusException {

	String clusterSubstitution = "null";

	if (context == ReportContext.OVERVIEW) {
	    clusterSubstitution = feg.getExpressionMatrixAsStringTable().toLatexString() + " \\\\ \n"
	    + feg.getExpressionSummary().toLatexString();
	} else if (context == ReportContext.ALL_EVIDENCE) {
	    final StringBuilder allEvidence = new StringBuilder(LARGE_SIZE);

	    int nDiffEvidence = 0;
	    int nSimEvidence = 0;
	    int nDiffCEvidence = 0;
	    int nSimCEvidence = 0;

	    // The four evidence lists (difference, similarity, difference counter-evidence, similarity
	    // counter-evidence) are appended in that order, each under its own cap and counter.
	    for (final ArcEvidenceCluster<FeatureMarking> marking : valueCluster.getDifferenceEvidence()) {
		if (nDiffEvidence >= nMaxDiffEvidence) {
		    break;
		}
		nDiffEvidence++;
		allEvidence.append(marking.toLatexString() + "\n");
	    }
	    for (final ArcEvidenceCluster<FeatureSimilarity> sim : valueCluster.getSimilarityEvidence()) {
		if (nSimEvidence >= nMaxSimEvidence) {
		    break;
		}
		nSimEvidence++;
		allEvidence.append(sim.toLatexString() + "\n");
	    }
	    for (final ArcEvidenceCluster<FeatureSimilarity> sim : valueCluster.getDifferenceCounterEvidence()) {
		if (nDiffCEvidence >= nMaxDiffCEvidence) {
		    break;
		}
		nDiffCEvidence++;
		allEvidence.append(sim.toLatexString() + "\n");
	    }
	    for (final ArcEvidenceCluster<FeatureMarking> marking : valueCluster.getSimilarityCounterEvidence()) {
		if (nSimCEvidence >= nMaxSimCEvidence) {
		    break;
		}
		nSimCEvidence++;
		allEvidence.append(marking.toLatexString() + "\n");
	    }

	    // Characters that UtfUtils treats as Unicode are replaced by 'x' across the collected
	    // evidence before it enters the LaTeX text.
	    clusterSubstitution = UtfUtils.replaceUnicodeCharsWith(allEvidence.toString(), 'x');
	}

	return clusterSubstitution;
    }

    /**
     * Escapes characters that LaTeX treats specially; it is applied to plain names and notes but
     * not to text that is already LaTeX.
     */
    private static String clean(final String str) {
	return LatexUtils.replaceLatexKillers(str);
    }

    /**
     * Applied only to the master header and footer; section templates keep any language
     * placeholders unreplaced.
     */
    private String replaceGlobals(String template) {
	String result = template;
	result = StringUtils.replaceFast(result, "@sourceLanguage@", sourceLanguageName);
	result = StringUtils.replaceFast(result, "@targetLanguage@", targetLanguageName);
	return result;
    }

    /**
     * Appends this graph's item to the overview, highlights and all-evidence files, filling the
     * same graph three times under different contexts.
     */
    @Override
    public void addFEG(final FeatureExpressionGraph feg) throws ParseException, TransformException {

	String overview = StringUtils.substringBetween(strOverviewTemplate, "%<item>", "%</item>");
	overview = replaceFeatureInteractions(overview, feg, ReportContext.OVERVIEW);
	overviewOut.println(overview);

	String highlights = StringUtils.substringBetween(strHighlightsTemplate, "%<item>", "%</item>");
	highlights = replaceFeatureInteractions(highlights, feg, ReportContext.HIGHLIGHTS);
	highlightsOut.println(highlights);

	String allEvidence = StringUtils.substringBetween(strAllEvidenceTemplate, "%<item>", "%</item>");
	allEvidence = replaceFeatureInteractions(allEvidence, feg, ReportContext.ALL_EVIDENCE);
	allEvidenceOut.println(allEvidence);
    }

    /**
     * Footers go in before flushing and closing the three writers; the master and spec files are
     * written last, after every graph has been added.
     */
    @Override
    public void close() throws FileNotFoundException, ParseException, TransformException {

	final String overviewFooter = StringUtils.substringAfter(strOverviewTemplate, "%</item>", false);
	final String highlightsFooter = StringUtils.substringAfter(strHighlightsTemplate, "%</item>", false);
	final String allEvidenceFooter = StringUtils.substringAfter(strAllEvidenceTemplate, "%</item>", false);

	overviewOut.println(overviewFooter);
	highlightsOut.println(highlightsFooter);
	allEvidenceOut.println(allEvidenceFooter);

	overviewOut.flush();
	highlightsOut.flush();
	allEvidenceOut.flush();

	overviewOut.close();
	highlightsOut.close();
	allEvidenceOut.close();

	writeHeader(outputPrefix);
	writeSpec(outputPrefix);
    }
}
