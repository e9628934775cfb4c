/*
 * Greedily picks sentence pairs from a corpus so that each pick adds the most new synchronous
 * grammar rules, weighted by a CFG language model score. The constructor projects a target
 * constituent structure onto every pair and wraps each pair in a hypothesis. search then loops
 * over two steps: scoreHypotheses counts and scores the rules of each remaining hypothesis that
 * are not yet in knownRules, and commitHypothesis moves the best one to the selected list and adds
 * its rules to knownRules. Because knownRules grows after each commit, every round rescores the
 * whole remaining pool. main loads the corpus, drops unaligned pairs, runs the search and writes
 * each selected pair with rule-level comments.
 */
package edu.cmu.cs.lti.avenue.navigation.search.oracle;

import edu.cmu.cs.lti.avenue.atavi.AtaviWrapper;
import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.CorpusException;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;
import edu.cmu.cs.lti.avenue.navigation.search.oracle.cfglm.CfgLanguageModel;
import edu.cmu.cs.lti.avenue.projection.ConstituentStructureProjector;
import edu.cmu.cs.lti.avenue.projection.ProjectionAnalyzer;
import edu.cmu.cs.lti.avenue.projection.ProjectionConstraints;
import edu.cmu.cs.lti.avenue.projection.ordering.EndpointOrderingModel;
import edu.cmu.cs.lti.avenue.projection.ordering.OrderingModel;
import edu.cmu.cs.lti.avenue.trees.cfg.SyncCfgRule;

import info.jonclark.util.ArrayUtils;
import info.jonclark.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class NavigatorOracle
{
    /**
     * Per-pair search state: rules is filled lazily and kept across rounds, while nNovelRules,
     * novelRules and score are rebuilt on each scoring round against the rules known at that
     * moment.
     */
    private static class OracleHypothesis
    {
        public SentencePair pair;
        public int nNovelRules;
        public double score;
        public ArrayList<SyncCfgRule> rules;
        public ArrayList<SyncCfgRule> novelRules = new ArrayList<SyncCfgRule>(15);

        public OracleHypothesis(SentencePair pair)
        {
            this.pair = pair;
        }
    };
    
    /**
     * Union of the rules of every committed hypothesis; being in this set is what makes a rule no
     * longer novel.
     */
    private final HashSet<SyncCfgRule> knownRules = new HashSet<SyncCfgRule>();
    private final ArrayList<OracleHypothesis> selectedHypotheses = new ArrayList<OracleHypothesis>();
    private final ArrayList<OracleHypothesis> remainingHypotheses;
    private final CfgLanguageModel cfgLanguageModel;
    
    public NavigatorOracle(ArrayList<SentencePair> sentences, File cfgLanguageModelData) throws CorpusException, IOException
    {
        // project all constituent structures
        OrderingModel orderingModel = new EndpointOrderingModel(true);
        ProjectionConstraints projectionConstraints = new ProjectionConstraints();
        ConstituentStructureProjector projector = new ConstituentStructureProjector(orderingModel, projectionConstraints);        
        remainingHypotheses = new ArrayList<OracleHypothesis>(sentences.size());
        for(int i = 0; i < sentences.size(); i++)
        {
            SentencePair pair = sentences.get(i);
            // Projection writes onto the caller's SentencePair objects and runs for every pair up
            // front, whereas rule extraction waits until the first scoring round.
            pair.setTargetConstituentStructure(projector.project(pair));
            remainingHypotheses.add(new OracleHypothesis(pair));
        }
                
        cfgLanguageModel = new CfgLanguageModel(cfgLanguageModelData);
    }
    
    private void commitHypothesis(OracleHypothesis hypothesis)
    {
        selectedHypotheses.add(hypothesis);
        // remove matches by equals, which here is object identity; the loop below relies on rules
        // having been set by an earlier scoreHypotheses call.
        remainingHypotheses.remove(hypothesis);
        
        for(SyncCfgRule rule : hypothesis.rules)
        {
            knownRules.add(rule);
        }
    }
    
    public void scoreHypotheses(ArrayList<OracleHypothesis> remainingHypotheses)
    {
        for(OracleHypothesis hypothesis : remainingHypotheses)
        {           
            // Rule extraction is done once per pair and cached; only the novelty counts depend on
            // knownRules.
            if(hypothesis.rules == null)
            {
                hypothesis.rules = ProjectionAnalyzer.getLearnedRules(hypothesis.pair, true);
            }
            
            // Tracks rules already seen in this pair so a rule occurring twice is counted and
            // scored once; e.g. rules [A, B, A] with A and B unknown give nNovelRules 2 and score
            // lm(A)+lm(B).
            HashSet<SyncCfgRule> alreadyInThisHypothesis = new HashSet<SyncCfgRule>();
            hypothesis.novelRules.clear();
            hypothesis.nNovelRules = 0;
            hypothesis.score = 0;
            for(SyncCfgRule rule : hypothesis.rules)
            {
                if(!knownRules.contains(rule) && !alreadyInThisHypothesis.contains(rule))
                {
                    hypothesis.nNovelRules++;
                    hypothesis.novelRules.add(rule);
                    // Only the source side of a rule is looked up in the language model.
                    hypothesis.score += cfgLanguageModel.getScore(rule.getSourceRule());
                    alreadyInThisHypothesis.add(rule);
                }
            }
        }
    }
    
    public ArrayList<OracleHypothesis> search(int nBest, int nThreshold)
    {
        boolean done = false;
        while(!done && !remainingHypotheses.isEmpty())
        {
            // Rescoring every round is needed because the last commit may have made some rules of
            // each remaining hypothesis known.
            scoreHypotheses(remainingHypotheses);
            
            int maxIndex = ArrayUtils.indexOfMax(remainingHypotheses, 1, new Comparator<OracleHypothesis>() {

                @Override
                public int compare(OracleHypothesis o1, OracleHypothesis o2)
                {
                    // The sign of the difference is returned instead of casting it to int, which
                    // would turn a difference such as 0.3 into 0 and call the two equal.
                    double val = o1.score - o2.score;
                    if(val < 0)
                        return -1;
                    else if(val > 0)
                        return 1;
                    else
                        return 0;
                }
                
            });
            
            OracleHypothesis max = remainingHypotheses.get(maxIndex);
            
            // Stopping is judged on the best-scoring hypothesis alone: if its novel-rule count is
            // under nThreshold, the search ends even when another remaining hypothesis has more
            // novel rules.
            if(max.nNovelRules < nThreshold)
            {
                done = true;
            }
            else
            {
                commitHypothesis(max);
                System.out.println("Selected sentence with " + max.nNovelRules + " novel rules with score " + max.score);
            }
            
            // This count check runs after a commit, so the loop ends once nBest pairs are
            // selected, or earlier if the pool empties.
            if(selectedHypotheses.size() == nBest)
            {
                done = true;
            }
        }
        
        return selectedHypotheses;
    }
    
    public static void removeUnalignedSentences(ArrayList<SentencePair> sentences)
    {
        for(int i = 0; i < sentences.size(); i++)
        {
            // Stepping i back after a removal makes the next iteration examine the element that
            // shifted into slot i; with [emptyA, emptyB, C], both empty ones go and C is kept.
            if(sentences.get(i).getDisplayAlignment().getRawAlignments().length == 0)
            {
                sentences.remove(i);
                i--;
            }
        }
    }
    
    public static void main(String args[]) throws Exception
    {
        if(args.length != 5)
        {
            System.err.println("Usage: program <in_file> <cfg_lm_data> <n_best> <n_threshold> <out_file>");
            System.exit(1);
        }
        
        final String encoding = "UTF-8";
        
        final File outDir = new File("/home/example/workspace/letras/ATAVI/Corpus/Sentences");
        
        final Corpus corpus = Serializer.loadSentencePairs(new File(args[0]), encoding);
        File cfgLanguageModelData = new File(args[1]);
        int nBest = Integer.parseInt(args[2]);
        int nThreshold = Integer.parseInt(args[3]);
        File outFile = new File(args[4]);
        
        // Unaligned pairs are dropped before the oracle is built, so they are never projected or
        // scored.
        removeUnalignedSentences(corpus.getSentences());
        
        final NavigatorOracle oracle = new NavigatorOracle(corpus.getSentences(), cfgLanguageModelData);        
        ArrayList<OracleHypothesis> selectedHypotheses = oracle.search(nBest, nThreshold);
        
        System.out.println("Selected " + selectedHypotheses.size() + " sentences out of " + corpus.getSentences().size());
        
        int i = 0;
        final PrintWriter out = new PrintWriter(outFile, encoding);
        try
        {
            for(OracleHypothesis hypothesis : selectedHypotheses)
            {
                out.println("newpair");
                out.println("srcsent: " + hypothesis.pair.getDisplaySourceSentence());
                out.println("tgtsent: " + hypothesis.pair.getDisplayTargetSentence());
                out.println("aligned: " + hypothesis.pair.getDisplayAlignment());
                out.println("context: " + hypothesis.pair.getContext());
                out.println("comment: " + hypothesis.pair.getComment());
                out.println();
            
                StringBuilder comments = new StringBuilder();
                comments.append(AtaviWrapper.getBasicSentenceComments(hypothesis.pair));
                comments.append("``PROBABILITY MASS'' (SCORE): " + FormatUtils.formatDoubleExp(hypothesis.score) + "\n");
                comments.append("NOVEL RULES: " + hypothesis.nNovelRules + "\n");
            
                // Orders novel rules by descending language model score, so the most probable
                // source-side rules are listed first.
                Collections.sort(hypothesis.novelRules, new Comparator<SyncCfgRule>() {
                    @Override
                    public int compare(SyncCfgRule o1, SyncCfgRule o2)
                    {
                        double score1 = oracle.cfgLanguageModel.getScore(o1.getSourceRule());
                        double score2 = oracle.cfgLanguageModel.getScore(o2.getSourceRule());
                    
                        if(score1 < score2)
                            return 1;
                        else if(score2 < score1)
                            return -1;
                        else
                            return 0;
                    }
                });
            
                for(SyncCfgRule novelRule : hypothesis.novelRules)
                {
                    comments.append("NOVEL RULE: " + novelRule.toString(false) + "(PennTreeProb: " + 
                            FormatUtils.formatDoubleExp(oracle.cfgLanguageModel.getScore(novelRule.getSourceRule())) + ")\n");
                }
            
                comments.append(AtaviWrapper.getProjectionFeaturesComments(hypothesis.pair));
            
                for(SyncCfgRule rule : hypothesis.rules)
                {
                    // novelRules was fixed in the scoring round in which this pair was committed,
                    // so OLD RULE lists the rules that earlier picks had already made known at
                    // that point.
                    if(!hypothesis.novelRules.contains(rule))
                    {
                        comments.append("OLD RULE:  " + rule.toString() + "\n");
                    }
                }
            
                for(String rule : ProjectionAnalyzer.getFailedRules(hypothesis.pair))
                {
                    comments.append("FAILED RULE:  " + rule + "\n");
                }

                comments.append("LINKS: ");
                for(String link : ProjectionAnalyzer.getLearnedLinks(hypothesis.pair))
                {
                    comments.append(link + ", ");
                }
                comments.append("\n");

                // i gives each written pair its selection rank, starting from 0.
                AtaviWrapper.writeAtaviSentence(outDir, i, hypothesis.pair, comments.toString());
                i++;
            }
        }
        finally
        {
            out.close();
        }
    }
}
