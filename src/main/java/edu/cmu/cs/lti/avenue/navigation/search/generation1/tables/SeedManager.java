/*
 * Reads a seed file line by line and groups the seeds by key into two maps, one for clauses and
 * one for participants. A "<seed>" line starts a new Seed. A "<value>" line inside a seed parses a
 * tree and takes the root's single value as the key. The matching "</seed>" files the seed under
 * that key in the map picked by the current type and counts it. Once the file is read, the
 * constructor records the longest list in each map. After construction no state changes, and
 * lookups return the stored list, or null for a key with no seeds.
 */
package edu.cmu.cs.lti.avenue.navigation.search.generation1.tables;

import edu.cmu.cs.lti.avenue.featurespecification.FeatureStructureManager;
import edu.cmu.cs.lti.avenue.trees.smart.SmartTree;

import info.jonclark.log.LogUtils;
import info.jonclark.util.HashUtils;
import info.jonclark.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class SeedManager {

	// do we need a different seed manager for each type of FS?

	private final HashMap<String, ArrayList<Seed>> clauseSeeds;
	private final HashMap<String, ArrayList<Seed>> participantSeeds;

	/**
	 * Counts seeds across all keys, incremented as each seed closes, so each equals the sum of its
	 * map's list sizes.
	 */
	private int nClauseSeeds = 0;
	private int nParticipantSeeds = 0;

	/**
	 * Size of the longest single-key list, computed once after reading; stays 0 when a map is
	 * empty.
	 */
	private int maxClauseSeeds = 0;
	private int maxParticipantSeeds = 0;

	private final static Logger log = LogUtils.getLogger();

	/**
	 * I/O errors propagate; a value line that fails to parse becomes a ConfigurationException
	 * naming the file and the line.
	 */
	public SeedManager(final File seedFile) throws IOException, ConfigurationException {
		this.clauseSeeds = new HashMap<String, ArrayList<Seed>>();
		this.participantSeeds = new HashMap<String, ArrayList<Seed>>();

		final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(seedFile)));

		// Value lines count only between "<seed>" and "</seed>"; any line that is none of the
		// three recognised forms is skipped.
		boolean inSeed = false;

		Seed seed = null;
		String key = null;
		FeatureStructureManager.Type type = null;

		int nLine = 0;

		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				// Counts every line read, blank ones included, so error messages give the 1-based
				// position in the file.
				nLine++;

				// Trimming lets tags and value lines be indented.
				line = line.trim();

				if (line.equals("<seed>")) {
					inSeed = true;
					seed = new Seed();
				} else if (line.equals("</seed>")) {
					inSeed = false;

					// These checks run only when assertions are enabled with -ea.
					assert key != null : "null key";
					assert seed != null : "null seed";
					assert type != null : "null type";

					// A type other than PARTICIPANTS or CLAUSES stores and counts nothing.
					if (type == FeatureStructureManager.Type.PARTICIPANTS) {
						HashUtils.append(this.participantSeeds, key, seed);
						this.nParticipantSeeds++;
					} else if (type == FeatureStructureManager.Type.CLAUSES) {
						HashUtils.append(this.clauseSeeds, key, seed);
						this.nClauseSeeds++;
					}

					// Clearing these ensures that a value from one seed cannot leak into the next.
					seed = null;
					key = null;
				} else if (inSeed && line.startsWith("<value>")) {
					try {
						// Everything after the "<value>" tag on the same line is handed to the
						// tree parser.
						final String strValue = StringUtils.substringAfter(line, "<value>");

						final SmartTree tree = SmartTree.parse(strValue, "n", SmartTree.LabelMode.LABEL_ODD_NODES);
						seed.value = tree.getRootNode();

						assert seed.value.getValues().size() == 1 : "Expected 1 value";

						// The root's one value becomes the key; for example, a root whose value
						// list is ["actor"] files the seed under "actor", which main looks up.
						key = seed.value.getValues().get(0);

						log.warning("TODO: get type from FS manager.");
						// Each value line sets the type to PARTICIPANTS, so closing tags file
						// seeds into the participant map.
						type = FeatureStructureManager.Type.PARTICIPANTS;

					} catch (final ParseException e) {
						// The message gives the file name, the 1-based line number and the trimmed
						// line.
						throw new ConfigurationException("Parse error at " + seedFile.getName() + ":" + nLine + " :: " + line);
					}
				}
			}
		} finally {
			// Runs even when a parse error is thrown, so the file is closed on every exit path.
			in.close();
		}

		// Takes the largest list size per map; lists of sizes 2 and 5 give a maximum of 5.
		for (final ArrayList<Seed> list : this.clauseSeeds.values()) {
			this.maxClauseSeeds = Math.max(this.maxClauseSeeds, list.size());
		}
		for (final ArrayList<Seed> list : this.participantSeeds.values()) {
			this.maxParticipantSeeds = Math.max(this.maxParticipantSeeds, list.size());
		}

		log.info("SEEDS: Loaded " + this.getNumClauseSeeds() + " clause seeds (" + this.getMaximumClauseSeeds() + " max)");
		log.info("SEEDS: Loaded " + this.getNumParticipantSeeds() + " participant seeds (" + this.getMaximumParticipantSeeds()
				+ " max)");
	}

	/**
	 * Dispatches on type; any other type, including null, fails both comparisons and throws
	 * RuntimeException.
	 */
	public ArrayList<Seed> getSeedsFor(final String node, final FeatureStructureManager.Type t) {
		if (t == FeatureStructureManager.Type.CLAUSES) {
			return this.getClauseSeeds(node);
		} else if (t == FeatureStructureManager.Type.PARTICIPANTS) {
			return this.getParticipantSeeds(node);
		} else {
			throw new RuntimeException("Unknown type: " + t);
		}
	}

	/**
	 * Returns the stored list itself, or null when the name has no seeds.
	 */
	public ArrayList<Seed> getClauseSeeds(final String clauseName) {
		return this.clauseSeeds.get(clauseName);
	}

	public ArrayList<Seed> getParticipantSeeds(final String participantName) {
		return this.participantSeeds.get(participantName);
	}

	public int getMaximumClauseSeeds() {
		return this.maxClauseSeeds;
	}

	public int getMaximumParticipantSeeds() {
		return this.maxParticipantSeeds;
	}

	public int getNumClauseSeeds() {
		return this.nClauseSeeds;
	}

	public int getNumParticipantSeeds() {
		return this.nParticipantSeeds;
	}

	/**
	 * Loads the file named by the first argument and prints the first "actor" participant seed; it
	 * fails if no such seed was loaded.
	 */
	public static void main(final String... args) throws Exception {
		final SeedManager man = new SeedManager(new File(args[0]));

		System.out.println(man.getParticipantSeeds("actor").get(0).value);
	}
}
