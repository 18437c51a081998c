// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): Hypothesis is one recognition hypothesis, the words recognized plus a probability.
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String hypstr;
    private final int prob;

    public Hypothesis(String hypstr, int prob) {
        this.hypstr = hypstr;
        this.prob = prob;
    }

    public String getHypstr() {
        return hypstr;
    }

    public int getProb() {
        return prob;
    }
}
