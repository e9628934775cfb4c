package edu.cmu.cs.lti.avenue.navigation.search.generation0;

import edu.cmu.cs.lti.avenue.corpus.Alignment;
import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.SentenceTest;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.Feature;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.featurebitmaps.FeatureGroup;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering.ImplicationFinder;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering.SentenceAnalyzer;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering.SentenceSelector;
import edu.cmu.cs.lti.avenue.navigation.search.generation0.filtering.TestFilter;

import info.jonclark.clientserver.ConnectionException;
import info.jonclark.clientserver.SimpleClient;
import info.jonclark.clientserver.SimpleServer;
import info.jonclark.log.LogUtils;
import info.jonclark.properties.PropertyUtils;
import info.jonclark.properties.SmartProperties;
import info.jonclark.util.ArrayUtils;
import info.jonclark.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.logging.Logger;

/**
 * Chooses sentences to elicit, learns features from each translation, and drops tests whose
 * features are already known, either over a socket server or on the console.
 */
public class ElicitationNavigator
{
	private final File elicitationCorpusFile;
	private final File universalsFile;
	private final File testsFile;
	private final double minProb;
	
	private final SentenceAnalyzer sentenceAnalyzer;
	private final ImplicationFinder implicationFinder;
	private final TestFilter testFilter;
	private final SentenceSelector sentenceSelector;
	
	private ArrayList<SentenceTest> remainingTests = new ArrayList<SentenceTest>();
	
	private static final Logger log = LogUtils.getLogger();
	
	// network parameters
	private final SimpleServer server;
	private final int port;
	
	/**
	 * elicitationCorpusFile: the corpus of sentence pairs the tests refer to.
	 * 
	 * universalsFile: a file of implicational universal groups.
	 * 
	 * testsFile: a file of sentence tests.
	 * 
	 * @param props
	 * 
	 * @throws NumberFormatException
	 * @throws IOException
	 * @throws ParseException 
	 */
	public ElicitationNavigator(Properties props) throws NumberFormatException, IOException, ParseException
	{		
		// Encoding for the corpus file only; the server uses the separate serverEncoding property.
		final String encoding = "UTF-8";
		
		log.info("Initializing...");
		final SmartProperties smartProps = new SmartProperties(props);
		
		// A missing file property or minProb makes new File or parseDouble throw
		// NullPointerException.
		elicitationCorpusFile = new File(props.getProperty("elicitationCorpusFile"));
		universalsFile = new File(props.getProperty("universalsFile"));
		testsFile = new File(props.getProperty("testsFile"));
		minProb = Double.parseDouble(props.getProperty("minProb"));
		port = smartProps.getPropertyInt("port");
		final int nMaxConnections = smartProps.getPropertyInt("maxConnections");
		final String serverEncoding = props.getProperty("serverEncoding");
		
		// Initialize all of our modules
		Corpus corpus = Serializer.loadSentencePairs(elicitationCorpusFile, encoding);
		// Convert to hashset
		final HashSet<SentencePair> sentencePairsHash = new HashSet<SentencePair>(corpus.getSentences());
		 
		final ArrayList<FeatureGroup<Feature>> implicationalUniversals = Serializer.loadImplicationalUniversals(universalsFile, minProb);
		// As a HashSet, the pairs passed to the test loader keep one copy of any pairs that are
		// equal.
		final ArrayList<FeatureGroup<SentenceTest>> tests = Serializer.loadSentenceTests(testsFile, sentencePairsHash);
		
		// At first every loaded test is pending; submitElicitedSentencePair later replaces this
		// list with the filtered one.
		for (FeatureGroup<SentenceTest> group : tests)
		{
			remainingTests.add(group.getValue());
		}
		
		sentenceAnalyzer = new SentenceAnalyzer(tests);
		implicationFinder = new ImplicationFinder(implicationalUniversals);
			
		testFilter = new TestFilter(tests);
		sentenceSelector = new SentenceSelector();
		
		// Handler exceptions are logged here and do not leave handleClientRequest.
		server = new SimpleServer(port, nMaxConnections, serverEncoding)
		{
			@Override
			public void handleClientRequest(SimpleClient client)
			{
				try
				{
					provideElicitationSentences(client);	
				}
				catch (ConnectionException e)
				{
					log.severe("ConnectionException while communicating with client: " + StringUtils.getStackTrace(e));
				}
				catch (IOException e)
				{
					log.severe("IOException while communicating with client: " + StringUtils.getStackTrace(e));
				}
				catch (ParseException e)
				{
					log.severe("ParseException while communicating with client: " + StringUtils.getStackTrace(e));
				}
			}
		};
	}
	
	public void runServer() throws IOException
	{
		server.runServer();
		log.info("Server is now running on port " + port);
	}
	
	/**
	 * Reads translations from standard input until the selector has no sentence left or the
	 * input ends.
	 */
	public void runConsoleDemo() throws IOException, ParseException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true)
		{
			final SentencePair sentencePair = getNextSentencePair();
			
			if (sentencePair == null)
			{
				break;
			}
			
			System.err.println("Context: " + sentencePair.getContext());
			System.err.println("Please translate: " + sentencePair.getDisplaySourceSentence());
			System.err.print("Translation: ");
			
			final String line = in.readLine();
			if (line == null)
			{
				break;
			}
			
			sentencePair.setDisplayTargetSentence(line);
			
			submitElicitedSentencePair(sentencePair);
		}
	}
	
	/**
	 * A null result means nothing is left to elicit; it ends both the console demo and the client
	 * session.
	 */
	public SentencePair getNextSentencePair()
	{
		log.info("There are now " + remainingTests.size() + " tests remaining.");
		
		return sentenceSelector.getNextSentencePair(remainingTests);
	}
	
	/**
	 * Order matters: implications are computed from the newly discovered features, and tests are
	 * filtered only after both sets are known.
	 */
	public void submitElicitedSentencePair(SentencePair elicitedSentencePair)
	{
		// Analyze the new sentence for features
		sentenceAnalyzer.addElicitedSentencePair(elicitedSentencePair);
		final ArrayList<Feature> discoveredFeatures = sentenceAnalyzer.getDiscoveredFeatures();
		
		{
			final StringBuilder discoveredBuilder = new StringBuilder();
			int i = 0;
			for (Feature feature : discoveredFeatures)
			{
				discoveredBuilder.append((++i) + ". " + feature.getName() + "\n");
			}
			log.info("The following features were discovered:\n" + discoveredBuilder.toString());
		}
		
		// Find features implied by the implicational universals
		implicationFinder.addDiscoveredFeatures(discoveredFeatures);
		final ArrayList<Feature> impliedFeatures = implicationFinder.getImplications();
		
		{
			final StringBuilder impliedBuilder = new StringBuilder();
			int i = 0;
			for (Feature feature : impliedFeatures)
			{
				impliedBuilder.append((++i) + ". " + feature.getName() + "\n");
			}
			log.info("The following features were found in the implicational universals:\n" + impliedBuilder.toString());
		}
		
		// Keep only the tests covering features that are still unknown
		final ArrayList<Feature> allKnownFeatures = new ArrayList<Feature>();
		allKnownFeatures.addAll(discoveredFeatures);
		allKnownFeatures.addAll(impliedFeatures);
		// Tests are filtered against the complement of every feature discovered or implied.
		final FeatureGroup<Void> allKnownFeaturesGroup = new FeatureGroup<Void>(allKnownFeatures, null);
		final FeatureGroup<Void> unknownFeaturesGroup = allKnownFeaturesGroup.complement();
		
		// Replaces the pending list outright, so the next getNextSentencePair sees only the
		// filtered tests.
		remainingTests = testFilter.getRemainingTests(unknownFeaturesGroup);
	}
	
	/**
	 * Serves the elicitation tool connection, continuously providing it with sentences
	 * until no more remain.
	 * 
	 * @param client
	 * @throws ConnectionException 
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public void provideElicitationSentences(SimpleClient client) throws ConnectionException, IOException, ParseException
	{		
		// Each iteration sends at most one new pair and then reads one response record. The
		// session ends at the first iteration with nothing to send and no pair received, and then
		// the whole process exits.
		log.info("New incoming connection from " + client.getHost());
		
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		// Each record is a sequence of "tag: value" lines, started by "newpair"
		// and terminated by two blank lines.
		
		// Sentence pairs sent to the client and still waiting for a translation;
		// responses arrive in the order the pairs were sent, so they can be polled.
		SentencePair incomingSentencePair = null;
		SentencePair outgoingSentencePair;
		final Queue<SentencePair> outstandingSentences = new LinkedList<SentencePair>();
		
		// getNextSentencePair runs first each time and sees the tests filtered by the previous
		// submission. A received pair keeps the loop going after sending stops, so pending
		// responses are still collected.
		while ((outgoingSentencePair = getNextSentencePair()) != null || (incomingSentencePair != null))
		{
			if (outgoingSentencePair != null)
			{
				log.info("Requesting translation of sentence: '" + outgoingSentencePair.getDisplaySourceSentence()
						+ "' " + "With context: '" + outgoingSentencePair.getContext() + "'");
				
				client.sendMessage("newpair");
				client.sendMessage("srcsent: " + outgoingSentencePair.getDisplaySourceSentence());
				client.sendMessage("tgtsent: " + outgoingSentencePair.getDisplayTargetSentence());
				client.sendMessage("aligned: " + outgoingSentencePair.getDisplayAlignment());
				client.sendMessage("context: " + outgoingSentencePair.getContext());
				client.sendMessage("comment: " + outgoingSentencePair.getComment());
				client.sendMessage(""); // signal EOL
				
				client.sendMessage(""); // second blank line ends the record
				
				outstandingSentences.add(outgoingSentencePair);
			}
			
			// Reset for each record, so the loop condition reflects only the record just read.
			incomingSentencePair = null;
			// An empty alignment is used when the record has no aligned line.
			String alignment = "";
			
			String clientLine;
			while ((clientLine = client.getMessage()) != null)
			{
				// A single blank line ends the fields of a record.
				if (clientLine.equals(""))
				{
					break;
				}
				
				// everything after the first ':'
				String value = StringUtils.substringAfter(clientLine, ":");
				value = value.trim(); // ignore whitespace
				
				// Tags are matched by prefix, so the branch order decides which tag a line counts
				// as. A second newpair in one record takes the next queued pair, and the earlier
				// one is never submitted.
				if (clientLine.startsWith("newpair"))
				{
					incomingSentencePair = outstandingSentences.poll();
					if (incomingSentencePair == null)
					{
						log.warning("Response from elicitation tool does not match any outstanding sentence: " + clientLine);
					}
				}
				else if (incomingSentencePair == null)
				{
					log.warning("Line outside of a sentence pair in response from elicitation tool: " + clientLine);
				}
				else if (clientLine.startsWith("srcsent"))
				{
					incomingSentencePair.setDisplaySourceSentence(value);
				}
				else if (clientLine.startsWith("tgtsent"))
				{
					incomingSentencePair.setDisplayTargetSentence(value);
				}
				else if (clientLine.startsWith("aligned"))
				{
					// Parsed only after the whole record is read, since it needs the final source
					// and target token counts.
					alignment = value;
				}
				else if (clientLine.startsWith("context"))
				{
					incomingSentencePair.setContext(value);
				}
				else if (clientLine.startsWith("comment"))
				{
					incomingSentencePair.setComment(value);
				}
				else
				{
					log.warning("Unknown tag in response from elicitation tool: " + clientLine);
				}
			}
			
			// Consumes the second blank line that terminates each record.
			final String extraNewline = client.getMessage();
			assert extraNewline.equals("");
			
			if (incomingSentencePair != null) // client doesn't always send back a sentence
			{
				// Token counts come from the sentences as updated by the srcsent and tgtsent
				// lines.
				incomingSentencePair.setAlignments(new Alignment(alignment, incomingSentencePair.getDisplaySourceTokens().length, incomingSentencePair.getDisplayTargetTokens().length));
				
				log.info("For sentence '"
						+ incomingSentencePair.getDisplaySourceSentence() + "' got translation '"
						+ incomingSentencePair.getDisplayTargetSentence()
						+ "'");
				
				submitElicitedSentencePair(incomingSentencePair);
			}
			else
			{
				log.info("No sentence received this iteration.");
			}
		}
		
		in.close();
		
		// Sent after the loop to tell the client that no more pairs follow.
		client.sendMessage("endcorpus");
		
		log.info("Done. Terminating ElicitationNavigator.");
		// Exits the whole JVM, so the server handles no further clients once one session finishes.
		System.exit(0);
	}
	
	/**
	 * usage: program <navigator_properties_file> [--console]
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception
	{
		// args = filename of Properties file
		if (args.length < 1 || args.length > 2)
		{
			System.err.println("Usage: program <navigator_properties_file> [--console]");
			System.exit(1);
		}
		// args[0] names the properties file.
		final Properties props = PropertyUtils.getProperties(args[0]);
		
		final ElicitationNavigator nav = new ElicitationNavigator(props);
		
		assert (nav != null);
		
		if (ArrayUtils.unsortedArrayContains(args, "--console"))
		{
			// if command line arguments contain "--console", then run a console demo
			nav.runConsoleDemo();
			return;
		}
		else
		{
			// running the server is the default operation
			nav.runServer();
		}
		
		// spin forever while the server and data collection procedure run
		while(true)
		{
			// Keeps the main thread alive while the server runs. The process ends through
			// System.exit in provideElicitationSentences, not by leaving this loop.
			Thread.sleep(java.lang.Long.MAX_VALUE);
		}
	}
}
