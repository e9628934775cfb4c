/*
 * Loads a corpus, swaps each pair that has exactly one alternate for that alternate, and saves the
 * corpus to a new file. A pair with two or more alternates ends the run before anything is saved.
 * The promoted alternate loses its alternate flag and gets a comment recording the original and
 * new target sentences.
 */
package edu.cmu.cs.lti.avenue.navigation.tools;

import edu.cmu.cs.lti.avenue.corpus.Corpus;
import edu.cmu.cs.lti.avenue.corpus.SentencePair;
import edu.cmu.cs.lti.avenue.corpus.Serializer;

import java.io.File;

/**
 * Processes a bilingual corpus file and replaces all sentences with alternates
 * with their selected alternate.
 */
public class AlternatePruner
{
    public static void main(String args[]) throws Exception
    {
        if(args.length != 2)
        {
            System.err.println("Usage: program <in_file> <out_file>");
            System.exit(1);
        }
        
        //
        // load args and instantiate important stuff
        //
        final String encoding = "UTF-8";
        final File inFile = new File(args[0]);
        final File outFile = new File(args[1]);
        
        int nReplaced = 0;
        
        //
        // For each sentence...
        //
        final Corpus corpus = Serializer.loadSentencePairs(inFile, encoding);
        for(int i = 0; i < corpus.getSentences().size(); i++)
        {            
            // If there's only one alternate, replace that selected sentence with the alternate
            if(corpus.getSentences().get(i).getAlternates().size() > 0)
            {
                // Exiting here happens before saveSentencePairs, so no output file is written and
                // replacements made so far are lost.
                if(corpus.getSentences().get(i).getAlternates().size() > 1)
                {
                    System.err.println("WARNING: More than one alternate found: " + corpus.getSentences().get(i));
                    System.exit(1);
                }
                else
                {
                    // There was exactly one alternate to replace
                    final SentencePair orig = corpus.getSentences().get(i);
                    final SentencePair alt = corpus.getSentences().get(i).getAlternates().get(0);
                    String origComment = orig.getComment();
                    String altComment = alt.getComment();
                    
                    // The stripped comments are used both for the log line and for the comment
                    // stored on the promoted pair.
                    origComment = UtfUtils.removeUnicodeChars(origComment);
                    altComment = UtfUtils.removeUnicodeChars(altComment);
                    
                    System.err.println("Replacing original: " + origComment + "\t with: " + altComment);
                    
                    alt.setAlternate(false);
                    // E.g. an alternate comment "c2" with original target "x" and alternate target
                    // "y" becomes "c2 :: x ==> y".
                    alt.setComment(altComment + " :: " + orig.getDisplayTargetSentence() + " ==> " + alt.getDisplayTargetSentence());
                    
                    // The original pair is dropped from the corpus; only its target sentence
                    // survives, inside the new comment.
                    corpus.getSentences().set(i, alt);
                    
                    nReplaced++;
                }
            }
        }
        
        Serializer.saveSentencePairs(corpus, outFile);
        
        System.out.println(nReplaced + " alternates replaced.");
    }
}
