// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): Hypothesis is one recognition hypothesis, the words recognized plus a probability.
package edu.cmu.pocketsphinx;

/** The words a recognizer heard, spelled as the active grammar spells them. */
public class Hypothesis {

    private final String hypstr;
    private final int prob;

    /**
     * @param hypstr the recognized words, separated by single spaces
     * @param prob   a log-scale probability; 0 means certain (the stand-in only hears exact
     *               grammar phrases, so it always reports 0)
     */
    public Hypothesis(String hypstr, int prob) {
        this.hypstr = hypstr;
        this.prob = prob;
    }

    /** The recognized words. */
    public String getHypstr() {
        return hypstr;
    }

    /** The log-scale probability of the hypothesis. */
    public int getProb() {
        return prob;
    }

    @Override
    public String toString() {
        return "Hypothesis[" + hypstr + ", prob=" + prob + "]";
    }
}
