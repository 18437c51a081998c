// Stand-in for the edu.cmu.pocketsphinx Java API (whose native library no registry serves for
// this JVM): RecognitionListener receives a recognizer's events, on the main looper.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
