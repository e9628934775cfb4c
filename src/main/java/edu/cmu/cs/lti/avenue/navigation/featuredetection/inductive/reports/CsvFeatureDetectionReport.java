/*
 * Takes feature expression graphs one at a time and writes each feature value as a CSV row to a
 * UTF-8 file opened in the constructor, which writes the header at once. Each graph is filtered by
 * feature name and then by observation before any of its rows are written. Observed clusters also
 * feed the shared theme manager, whose themes fill each row's morpheme column, so the manager's
 * state afterwards depends on which graphs passed the filters. close must be called to flush and
 * release the file.
 */
package edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.reports;

import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.morphology.SegmenterException;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ExpressedTheme;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.ExpressedThemeManager;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureExpressionGraph;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureInteraction;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueCluster;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.FeatureValueInteraction;
import edu.cmu.cs.lti.avenue.navigation.featuredetection.inductive.InductiveResultRow;

import info.jonclark.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Writes one CSV row per feature value of each graph (format in InductiveResultRow). Every
 * observed cluster is handed to the theme manager, which keeps the morphemes that the analyzer
 * is later built from.
 */
public class CsvFeatureDetectionReport implements FeatureDetectionReport {

	private final PrintWriter out;
	private final boolean reportEmptyCategories;
	private final ExpressedThemeManager themeMan;
	private final HashSet<String> excludedFeatures;
	private final HashSet<String> includedFeatures;

	public CsvFeatureDetectionReport(File file, boolean reportEmptyCategories, ExpressedThemeManager themeMan,
			HashSet<String> excludedFeatures, HashSet<String> includedFeatures) throws FileNotFoundException,
			UnsupportedEncodingException {
		this.out = new PrintWriter(file, "UTF-8");
		this.reportEmptyCategories = reportEmptyCategories;
		this.themeMan = themeMan;
		this.excludedFeatures = excludedFeatures;
		this.includedFeatures = includedFeatures;
		out.println(InductiveResultRow.HEADER);
	}

	/**
	 * Graphs on an excluded (or not included) feature are skipped, and so are graphs with no
	 * observed cluster unless empty categories are reported.
	 */
	@Override
	public void addFEG(FeatureExpressionGraph feg) throws SegmenterException, CorpusException {
		final FeatureInteraction interaction = feg.getFeatureInteraction();
		for (String featureName : interaction.featureNames) {
			// One excluded feature skips the whole graph. An empty include set allows every
			// feature; otherwise every feature of the interaction must be listed.
			if (excludedFeatures.contains(featureName)
					|| (!includedFeatures.isEmpty() && !includedFeatures.contains(featureName))) {
				return;
			}
		}

		final Collection<FeatureValueCluster> observed = feg.getObservedValueClusters();
		// When empty categories are reported, a graph with no observed cluster still writes rows,
		// all of them unobserved.
		if (observed.isEmpty() && !reportEmptyCategories) {
			return;
		}

		// The features column is built from the interaction's feature names with X passed as the
		// separator, the same separator used in value names.
		final String features = StringUtils.untokenize(interaction.featureNames, "X");
		for (FeatureValueCluster cluster : feg.getAllValueClusters()) {
			String status = InductiveResultRow.UNOBSERVED;
			final ArrayList<String> morphemes = new ArrayList<String>();
			if (!cluster.isUnobserved()) {
				// Only observed clusters reach the theme manager, and each one is handed over
				// before its themes are asked for.
				themeMan.addFeatureValueCluster(cluster);
				for (ExpressedTheme theme : themeMan.getExpressedThemes(cluster)) {
					morphemes.add(theme.getMorpheme().morpheme);
				}
				// A cluster holding one value is expressed; when two or more values share a
				// cluster, every one of them is joint.
				status = (cluster.getFeatureInteractions().size() == 1) ? InductiveResultRow.EXPRESSED
						: InductiveResultRow.JOINT;
			}
			// Every value of the cluster gets its own row with the same status, cluster name and
			// morphemes. Unobserved clusters get empty cluster and themes columns.
			for (FeatureValueInteraction value : cluster.getFeatureInteractions()) {
				out.println(new InductiveResultRow(interaction.featureContext.name, features, value.getName(), status,
						cluster.isUnobserved() ? "" : cluster.getShortName(), morphemes.toArray(new String[0]))
						.toCsvLine());
			}
		}
	}

	@Override
	public void close() {
		out.close();
	}
}
